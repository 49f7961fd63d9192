package ru.sytario;

import android.app.Application;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

import ru.sytario.common.tools.GlobalVar;

/**
 * Base Application of the TV and phone interfaces.
 */
public class SytarioApplication extends Application {
    private MediaRouteSelector mediaRouteSelector;
    protected GoogleApiClient googleApiClient;
    protected RemoteMediaPlayer remoteMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalVar.init(this);
    }

    /**
     * Routes the cast button offers: devices that play media remotely.
     */
    public MediaRouteSelector getMediaRouteSelector() {
        if (mediaRouteSelector == null) {
            mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                    .build();
        }
        return mediaRouteSelector;
    }

    /**
     * The client of the connected Cast device; null while none is connected.
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return remoteMediaPlayer;
    }
}
