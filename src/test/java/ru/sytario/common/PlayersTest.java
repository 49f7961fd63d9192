/*
 * Drives the app's own player class (ru.sytario.player.MediaPlayer, not Android's) through the
 * media session it exposes on its activity, on top of Robolectric's shadow MediaPlayer. MediaHost
 * registers stream infos before anything starts; one of them schedules a playback error. The test
 * loads catalog 111, gives the player that playlist and its second video, and waits for PREPARED.
 * It then plays, switches videos by media id, and waits for the scheduled error to reset the
 * player.
 */
package ru.sytario.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.main.MainActivity;
import ru.sytario.start.MediaHost;
import ru.sytario.start.Screen;

/** The MediaPlayer-backed player through its media session; TvPlayerTest's sandbox (server stopped after each test). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = {MediaHost.Session.class,
        MediaHost.Controller.class, MediaHost.Controls.class, MediaHost.Video.class})
public class PlayersTest {

    @After
    public void stop() {
        Api.stop();
    }

    @Test
    public void playsTheMediaIdItPublishesAndStaysStoppedAfterAnError() {
        MediaHost.media(600000);
        // Video 1003's 720 stream fails with MEDIA_ERROR_UNKNOWN (extra 0) 1000 ms into its
        // playback.
        MediaHost.media("1003-720.mp4", 600000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Screen.started(Screen.launch(), MainActivity.class);
        ArrayList<ApiVideo> videos = new ArrayList<>();
        ApiChannel.getCatalogAll(111).load(new DataSource.LoaderAll() {
            public void onLoad(DataObject[] all) { videos.addAll(Arrays.asList((ApiVideo[]) all)); }
            public void onError(int code) { }
        });
        // Catalog 111 must come back with exactly three videos; the player is then given the
        // middle one, videos.get(1).
        Api.waitFor(() -> videos.size() == 3);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ru.sytario.player.MediaPlayer player = new ru.sytario.player.MediaPlayer(activity);
        player.setPlaylistID(1002, videos);
        player.setMovie(videos.get(1));
        // Reads the private field to reach the Android MediaPlayer the app player wraps, so its
        // shadow state can be polled.
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        Api.waitFor(() -> shadowOf(media).getState() == ShadowMediaPlayer.State.PREPARED);
        // The controller is taken from the activity the player was built with; the player's
        // session is reached only through it.
        MediaController controller = activity.getMediaController();
        controller.getTransportControls().play();
        Api.waitFor(media::isPlaying);

        // the id the session publishes for a video plays that video
        controller.getTransportControls().playFromMediaId("1003", null);
        // The switch is complete only when playback is running and the published metadata carries
        // media id "1003".
        Api.waitFor(() -> media.isPlaying() && controller.getMetadata() != null
                && "1003".equals(controller.getMetadata().getString(MediaMetadata.METADATA_KEY_MEDIA_ID)));

        // its stream fails after a second: the player is reset and not started again
        Api.waitFor(() -> player.getCurrentPlaybackState() == 0);
        // Advances the main looper three seconds past the failure, so any delayed restart would
        // have run; the state must still be IDLE.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(media).getState());
    }
}
