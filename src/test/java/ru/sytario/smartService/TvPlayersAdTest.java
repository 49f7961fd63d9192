package ru.sytario.smartService;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import androidx.leanback.media.PlaybackGlue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import ru.sytario.Api;
import ru.sytario.atvlib.View.playback.PlaybackOverlayActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsManager;
import ru.sytario.main.MainActivity;
import ru.sytario.start.MediaHost;
import ru.sytario.start.Screen;

/**
 * The pre-roll in each TV player, as the app opens it: the ad plays over the player, then the
 * video. With the TV player tests' media shadows, and the texture the ad is drawn on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = {MediaHost.Session.class,
        MediaHost.Controller.class, MediaHost.Controls.class, MediaHost.Video.class, MediaHost.Texture.class})
public class TvPlayersAdTest {
    /** The ad chain's events the player heard, each marked when its video was playing then. */
    final List<String> heard = new ArrayList<>();
    boolean shown;

    @Before
    public void setUp() {
        AdvertTest.prepare();
        AdvertTest.ads.vast(AdvertTest.ADRIVER + "?pz=1", AdvertTest.ads.media("ad.mp4"), null);
        MediaHost.media(600000);
        // the launcher loads the channels
        Screen.started(Screen.launch(), MainActivity.class);
    }

    /** Leaves the stand-in answering nothing, and the API port to the server of another sandbox. */
    @AfterClass
    public static void stopServers() {
        AdvertTest.clearAds();
        Api.stop();
    }

    /**
     * Opens the player as the catalog screens do and waits until its video plays. It must have
     * heard the ad start, then the ad chain end, both before its video played.
     */
    <T extends Activity> T play(Class<T> screen, int video, Function<T, BooleanSupplier> plays) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(LBPlaybackActivity.CATALOG, 111).putExtra(LBPlaybackActivity.VIDEO, video);
        ActivityController<T> player = Robolectric.buildActivity(screen, intent).create();
        BooleanSupplier videoPlays = plays.apply(player.get());
        ((EventsManager) player.get()).addFrame("adProbe", new EventsListener() {
            public void onEvent(String action, long value, Intent i) {
                if (action.equals("adPlay") || action.equals("AdvDestroy"))
                    heard.add(action + (videoPlays.getAsBoolean() ? " over the video" : ""));
                // the ad on screen, its countdown and label over the player
                if (action.equals("progress") && screen == LBPlayerActivity.class && !shown
                        && Player.self.getView().isShown() && Player.self.mTextTime.getWidth() > 0
                        && !Player.self.mTextTime.isLayoutRequested())
                    try {
                        shown = true;
                        Screen.show(player.get(), "ad");
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
            }

            public void collEvent(String action, long value, Intent i) { }
        });
        player.start().postCreate(null).resume().visible();
        Api.waitFor(() -> heard.contains("AdvDestroy") && videoPlays.getAsBoolean());
        assertEquals(List.of("adPlay", "AdvDestroy"), heard);
        assertEquals(1, AdvertTest.ads.count(AdvertTest.ADRIVER + "?&target=top&bt=54&bn=1&"));
        assertEquals(View.GONE, Player.self.getView().getVisibility());
        return player.get();
    }

    @Test
    public void mainPlayer() {
        play(LBPlaybackActivity.class, 1001, p -> ((VideoView) p.findViewById(R.id.videoView))::isPlaying);
        // its channel's Gemius ping, the player's start counter and, past 5 s played, the next
        Api.waitFor(() -> AdvertTest.ads.count("gemius.example/redot.gif?id=ch5") == 1 && counted(1) && counted(11));
    }

    /** The counter got event e of the video (its source id) from this partner. */
    static boolean counted(int e) {
        return AdvertTest.ads.requests().stream().anyMatch(r -> r.startsWith("stats.example/counter/?")
                && r.contains("e=" + e + "&") && r.contains("partner_id=local") && r.contains("v=21001&"));
    }

    @Test
    public void leanbackPlayer() {
        play(LBPlayerActivity.class, 1002, p -> ReflectionHelpers.<PlaybackGlue>getField(p.getSupportFragmentManager()
                .findFragmentById(R.id.playback_controls_fragment), "mMediaPlayerGlue")::isPlaying);
    }

    @Test
    public void overlayPlayer() {
        play(PlaybackOverlayActivity.class, 1001, p -> () -> {
            Object content = ReflectionHelpers.getField(p.getFragmentManager().findFragmentById(R.id.playback_controls_fragment), "mPlayer");
            return content != null && ((MediaPlayer) ReflectionHelpers.getField(content, "mMediaPlayer")).isPlaying();
        });
    }
}
