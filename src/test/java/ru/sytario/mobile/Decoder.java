package ru.sytario.mobile;

import android.view.SurfaceHolder;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import ru.sytario.common.R;

/**
 * Robolectric's MediaPlayer as the phone player's decoder: with this shadow VideoView runs its own
 * code on it (Robolectric's VideoView shadow plays nothing). Tests register each stream's media.
 */
@Implements(VideoView.class)
public class Decoder extends ShadowSurfaceView {

    /** The stream of the API server's media/NAME, DURATION ms long, ready 500 ms after opening. */
    public static ShadowMediaPlayer.MediaInfo media(String name, int duration) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.api_url) + "media/" + name;
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /** The video's surface is created, as when its window is shown. */
    public static void surface(VideoView video) {
        SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()))
            callback.surfaceCreated(holder);
    }
}
