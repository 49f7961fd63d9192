package ru.sytario;

import android.app.Application;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastApiClient;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

import ru.sytario.common.tools.GlobalVar;

/**
 * Base Application of the TV and phone interfaces.
 */
public class SytarioApplication extends Application {
    private MediaRouteSelector mediaRouteSelector;
    /** Kept: MediaRouter holds its instances weakly, with their callbacks. */
    private MediaRouter mediaRouter;
    private GoogleApiClient googleApiClient;
    private RemoteMediaPlayer remoteMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalVar.init(this);
        mediaRouter = MediaRouter.getInstance(this);
        mediaRouter.addCallback(getMediaRouteSelector(), mediaRouterCallback);
    }

    /**
     * A route picked with the cast button (BaseActivity's menu) is connected: the player of its
     * device is opened and "connect" tells the screen's player to go on there. Leaving the route
     * stops the media on the device and ends the connection.
     */
    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            remoteMediaPlayer = new RemoteMediaPlayer();
            googleApiClient = new CastApiClient(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    GlobalVar.GlobalVars().action("connect", 0);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
            googleApiClient.connect();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (googleApiClient == null) return;
            remoteMediaPlayer.stop(googleApiClient);
            googleApiClient.disconnect();
            googleApiClient = null;
            remoteMediaPlayer = null;
        }
    };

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
