/*
 * Runs the app's TV players under Robolectric with the MediaHost media shadows, against the API
 * server that Api starts for the sandbox. Each test first gives MediaHost 600000 and launches the
 * app through to MainActivity, and each ends by stopping the server. Players are driven through
 * their MediaSession transport controls and through views found by text or content description.
 * Their inner state is read by reflection on fields such as mPlayer, mMediaPlayer, mControlsRow
 * and mMediaPlayerGlue. Media files are named "<video>-<quality>.mp4" from the pref "qq", and
 * every test that changes it sets it back to 720.
 */
package ru.sytario.atvlib.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import ru.sytario.Api;
import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.PlaybackOverlayActivity;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.player.LBMediaPlayer;
import ru.sytario.atvlib.View.player.LBMediaPlayerGlue;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.atvlib.View.player.Playlist;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.main.MainActivity;
import ru.sytario.main.controllers.VerticalGridActivity;
import ru.sytario.start.MediaHost;
import ru.sytario.start.Screen;

/**
 * The TV players, opened as the app opens them, against the replacement API server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = {MediaHost.Session.class,
        MediaHost.Controller.class, MediaHost.Controls.class, MediaHost.Video.class})
public class TvPlayerTest {

    /**
     * The app's start: the launcher loads the channels. The media shadows make this class run in
     * a sandbox of its own, whose server is stopped after each test.
     */
    @Before
    public void start() {
        // The completion step of mainPlayerFromDetails seeks to 599900, 100 ms below this figure,
        // and then expects the next video.
        MediaHost.media(600000);
        Screen.started(Screen.launch(), MainActivity.class);
    }

    @After
    public void stop() {
        // stop() clears the static server, so the App's onCreate in the next test's sandbox starts
        // a fresh server on the same port.
        Api.stop();
    }

    @Test
    public void mainPlayerFromDetails() throws Exception {
        // the main screen's catalog card opens the details screen; its Play opens the player
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)
                .putExtra(LBPlaybackActivity.CATALOG, 111).putExtra("Catalog", ApiChannel.getCatalogAll(111));
        // setup() runs create, start, resume and visible, so the details rows begin loading at
        // once.
        Activity details = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        // The Play card exists only once the details rows have loaded, so it is awaited before the
        // click.
        await(() -> view(details, "Смотреть\nСмотреть сначала") != null);
        view(details, "Смотреть\nСмотреть сначала").performClick();
        LBPlaybackActivity player = Screen.open(details, LBPlaybackActivity.class).get();
        MediaController.TransportControls controls = player.getMediaController().getTransportControls();
        // Waits until the VideoView's mUri ends in 1001-720.mp4, the view is playing and the
        // session state is STATE_PLAYING.
        playing(player, 1001, "720");
        await(() -> Screen.texts(player.getWindow().getDecorView()).contains("Весёлый трамвай"));
        // a key shows the faded controls
        player.getFragmentManager().findFragmentById(R.id.playback_controls_fragment).getView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Moves the main looper clock 1 s so the controls that the key brought in are settled
        // before Screen.show draws them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Screen.show(player, "tv-player");
        // Starting playback records the video id under "history".
        assertTrue(GlobalVar.GlobalVars().isFav("history", "1001"));

        controls.seekTo(10000);
        await(() -> video(player).getCurrentPosition() >= 10000);
        controls.pause();
        await(() -> !video(player).isPlaying());
        controls.play();
        await(() -> video(player).isPlaying());
        int before = video(player).getCurrentPosition();
        // The video lasts 85 min, 5 100 000 ms, and 5 % of that is 255 000 ms, the least jump the
        // next wait accepts.
        controls.fastForward(); // 5 % of 85 min
        await(() -> video(player).getCurrentPosition() >= before + 255000);

        // next and previous wrap around the catalog's three videos; keys R1/L1 do the same
        controls.skipToPrevious();
        // Previous from 1001, the first of the three, wraps to the last, 1003.
        playing(player, 1003, "720");
        // R1 acts as next: 1003 wraps to 1001.
        player.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        playing(player, 1001, "720");
        controls.skipToNext();
        playing(player, 1002, "720");
        // completion plays the next
        controls.seekTo(599900);
        playing(player, 1003, "720");

        // the watch toggle keeps its state per video
        await(() -> button(player, "Отметить") != null);
        button(player, "Отметить").performClick();
        assertTrue(GlobalVar.GlobalVars().isFav("Watch", "1003"));
        // Leaving 1003 and coming back to it checks that the toggle label comes from the stored
        // Watch state and not from the button.
        controls.skipToNext();
        playing(player, 1001, "720");
        await(() -> button(player, "Отметить") != null);
        controls.skipToPrevious();
        playing(player, 1003, "720");
        await(() -> button(player, "Убрать отметку") != null);

        // a cancelled seek goes back to where the seek started
        controls.seekTo(30000);
        // The seek UI works from the controls row's position, so that is awaited rather than the
        // VideoView's.
        await(() -> row(player).getPlaybackControlsRow().getCurrentPosition() >= 30000);
        long from = row(player).getPlaybackControlsRow().getCurrentPosition();
        // mSeekUiClient is read directly, which works because this test is in the row's package.
        LBPlaybackControlsRow.SeekUiClient seek = row(player).mSeekUiClient;
        seek.onSeekStarted();
        seek.onSeekPositionChanged(200000);
        // true marks the seek as cancelled, so the 200000 preview must not be applied.
        seek.onSeekFinished(true);
        await(() -> video(player).isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // From about 30000, the position must lie between the seek start and 150000, well short of
        // the 200000 preview.
        assertTrue("at " + video(player).getCurrentPosition() + " from " + from, video(player).getCurrentPosition() >= from && video(player).getCurrentPosition() < 150000);
        // a seek finished while paused stays paused
        controls.pause();
        // Index 0 of leanback's play/pause action is INDEX_PLAY, the look it shows while paused.
        await(() -> !video(player).isPlaying() && ReflectionHelpers.<androidx.leanback.widget.PlaybackControlsRow.MultiAction>getField(row(player), "mPlayPauseAction").getIndex() == 0);
        seek.onSeekStarted();
        seek.onSeekPositionChanged(60000);
        // false commits the seek to 60000, which must not resume playback.
        seek.onSeekFinished(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(video(player).isPlaying());
        controls.play();

        // settings: a changed quality restarts the video at its position
        button(player, "Настройки").performClick();
        // The settings screen is started for a result, so its intent is taken from the
        // started-for-result queue.
        Intent toSettings = shadowOf(player).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // The quality changes while settings is open, as a user would change it there.
        GlobalVar.GlobalVars().setPrefStr("qq", "360");
        settings.onBackPressed();
        // The settings result is handed back by hand, because these activities are built
        // separately and are not linked.
        shadowOf(player).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        playing(player, 1003, "360");
        // The restart keeps the position that the seek to 30000 reached.
        assertTrue(video(player).getCurrentPosition() >= 30000);
        // Set back so later steps and tests use the 720 file names.
        GlobalVar.GlobalVars().setPrefStr("qq", "720");
    }

    @Test
    public void paidAndGeoBlockedVideosCloseWithTheirMessage() {
        // as the main screen's slider builds the player's intent
        for (int[] v : new int[][]{{112, 1005}, {121, 1007}}) {
            // Catalog and video pairs: 1005 is the paid case and 1007 the geo-blocked one, as the
            // titles checked below show.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                    .putExtra(LBPlaybackActivity.CATALOG, v[0]).putExtra(LBPlaybackActivity.VIDEO, v[1]);
            LBPlaybackActivity player = Robolectric.buildActivity(LBPlaybackActivity.class, intent).setup().get();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(v[1] == 1005 ? "Платный контент" : "Ограничение по территории",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // The positive button closes the player; the idle call below runs that close.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(player.isFinishing());
            // A blocked video is never recorded in history.
            assertFalse(GlobalVar.GlobalVars().isFav("history", String.valueOf(v[1])));
            // Resetting drops this dialog, so the next pass waits for a new one instead of finding
            // the old one.
            ShadowAlertDialog.reset();
        }
        // a video the server has not got: the overlay player closes with its message
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), PlaybackOverlayActivity.class)
                .putExtra(LBPlayerActivity.VIDEO, 9999);
        Activity overlay = Robolectric.buildActivity(PlaybackOverlayActivity.class, unknown).setup().get();
        // Video 9999 is unknown to the server, and the overlay player finishes by itself.
        await(overlay::isFinishing);
    }

    @Test
    public void newIntentForAnotherVideoRestartsThePlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                .putExtra(LBPlaybackActivity.CATALOG, 211).putExtra(LBPlaybackActivity.VIDEO, 1011);
        org.robolectric.android.controller.ActivityController<LBPlaybackActivity> c = Robolectric.buildActivity(LBPlaybackActivity.class, intent).setup();
        playing(c.get(), 1011, "720");
        Intent other = new Intent(intent).putExtra(LBPlaybackActivity.VIDEO, 1012);
        // A new intent for another video finishes this player and starts it again with that
        // intent, here carrying 1012.
        c.newIntent(other);
        assertTrue(c.get().isFinishing());
        assertEquals(1012, shadowOf(c.get()).getNextStartedActivity().getIntExtra(LBPlaybackActivity.VIDEO, 0));
    }

    @Test
    public void leanbackPlayerFromCatalogGrid() {
        // the catalog grid's video card
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerticalGridActivity.class)
                .putExtra("channel_id", 5).putExtra("category_id", 111);
        Activity grid = Robolectric.buildActivity(VerticalGridActivity.class, intent).setup().get();
        await(() -> view(grid, "Кот на крыше") != null);
        view(grid, "Кот на крыше").performClick();
        org.robolectric.android.controller.ActivityController<LBPlayerActivity> c = Screen.open(grid, LBPlayerActivity.class);
        LBPlayerActivity player = c.get();
        // The fragment keeps its glue in a private field, reached by reflection.
        LBMediaPlayerGlue glue = ReflectionHelpers.getField(player.getSupportFragmentManager()
                .findFragmentById(R.id.playback_controls_fragment), "mMediaPlayerGlue");
        // Both playback and the title are awaited, since the title is set only after the video's
        // data has loaded.
        await(() -> glue.isMediaPlaying() && "Кот на крыше".contentEquals(glue.getMediaTitle()));
        assertTrue(GlobalVar.GlobalVars().isFav("history", "1002"));
        Playlist playlist = ReflectionHelpers.getField(player.getSupportFragmentManager()
                .findFragmentById(R.id.playback_controls_fragment), "mPlaylist");
        // The playlist holds all three videos of catalog 111.
        assertEquals(3, playlist.getPlayList().length);

        // secondary actions: watch (R.bool.useHistory) and settings
        await(() -> button(player, "Отметить") != null);
        button(player, "Отметить").performClick();
        assertTrue(GlobalVar.GlobalVars().isFav("Watch", "1002"));
        // settings: a changed quality restarts the video at its position; back, the controls work
        MediaController.TransportControls controls = player.getMediaController().getTransportControls();
        controls.seekTo(30000);
        await(() -> glue.getCurrentPosition() >= 30000);
        button(player, "Настройки").performClick();
        qualityChangedInSettings(c);
        // The data source of the glue's MediaPlayer shows whether the 360 file replaced the 720
        // one.
        await(() -> source("1002-360.mp4").equals(shadowOf(ReflectionHelpers.<MediaPlayer>getField(glue, "mPlayer")).getDataSource()) && glue.isMediaPlaying());
        assertTrue("at " + glue.getCurrentPosition(), glue.getCurrentPosition() >= 30000);
        GlobalVar.GlobalVars().setPrefStr("qq", "720");
        controls.pause();
        await(() -> !glue.isMediaPlaying());

        // an aspect event resizes the view of the ad player (4:3: 160 of 1280 more on each side)
        player.callMain("AspectRation", 2, null);
        View texture = player.findViewById(R.id.texture_view_main);
        // The aspect event only requests a layout; the idle call runs that pass so the new width
        // can be measured.
        assertTrue(texture.isLayoutRequested());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1200, texture.getWidth());

        // closed, the glue's ticker stops
        c.pause().stop().destroy();
        // Destroying the player shuts down the glue's scheduled executor.
        assertTrue(ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(glue, "myScheduledExecutorService").isShutdown());
    }

    @Test
    public void overlayPlayerWithItsPlaylistAndRelatedRows() {
        // the intent LBPlaybackFragment's related card builds: catalog 111, its first video
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackOverlayActivity.class)
                .putExtra(LBPlayerActivity.CATALOG, 111).putExtra(LBPlayerActivity.VIDEO, 1001);
        org.robolectric.android.controller.ActivityController<PlaybackOverlayActivity> c = Robolectric.buildActivity(PlaybackOverlayActivity.class, intent).setup();
        PlaybackOverlayActivity player = c.get();
        android.app.Fragment fragment = player.getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        MediaController.TransportControls controls = player.getMediaController().getTransportControls();
        // native_ returns null until the fragment has a player with its MediaPlayer, so it is
        // checked first.
        await(() -> native_(fragment) != null && native_(fragment).isPlaying() && view(player, "Кот на крыше") != null);

        controls.pause();
        await(() -> !native_(fragment).isPlaying());
        controls.play();
        await(() -> native_(fragment).isPlaying());
        controls.seekTo(30000);
        await(() -> native_(fragment).getCurrentPosition() >= 30000);
        controls.seekTo(0);
        await(() -> native_(fragment).getCurrentPosition() < 30000);

        // from here a call out of the player's state fails the test (a start or seek before the new
        // video is prepared); next twice walks the playlist
        shadowOf(native_(fragment)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // A one-element array, because the anonymous listener can change only effectively final
        // locals through their contents.
        int[] ads = {0};
        // The probe counts "adFinish" events to show how many ad chains one skip started.
        player.addFrame("adProbe", new ru.sytario.common.events.EventsListener() {
            public void onEvent(String action, long value, Intent i) { if (action.equals("adFinish")) ads[0]++; }
            public void collEvent(String action, long value, Intent i) { }
        });
        controls.skipToNext();
        await(() -> "1002".equals(mediaId(player)) && native_(fragment).isPlaying()
                && source("1002-720.mp4").equals(shadowOf(native_(fragment)).getDataSource()));
        // Waits 2 s of wall time so that a second ad chain, if one started, would have finished
        // before the count is checked.
        long settled = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > settled);
        assertEquals("one ad chain, one start per skip", 1, ads[0]);
        controls.skipToNext();
        await(() -> "1003".equals(mediaId(player)) && native_(fragment).isPlaying()
                && source("1003-720.mp4").equals(shadowOf(native_(fragment)).getDataSource()));

        // a card of the related rows plays its video
        await(() -> view(player, "Весёлый трамвай") != null);
        view(player, "Весёлый трамвай").performClick();
        await(() -> "1001".equals(mediaId(player)) && native_(fragment).isPlaying());

        // the settings screen covers the player; back, a changed quality restarts the video at its
        // position, and the controls work
        controls.seekTo(30000);
        await(() -> native_(fragment).getCurrentPosition() >= 30000);
        // The "settings" event opens the settings screen for a result, which
        // qualityChangedInSettings then picks up.
        player.callMain("settings", 0, null);
        qualityChangedInSettings(c);
        await(() -> source("1001-360.mp4").equals(shadowOf(native_(fragment)).getDataSource()) && native_(fragment).isPlaying());
        assertTrue("at " + native_(fragment).getCurrentPosition(), native_(fragment).getCurrentPosition() >= 30000);
        GlobalVar.GlobalVars().setPrefStr("qq", "720");
        controls.pause();
        await(() -> !native_(fragment).isPlaying());

        // a 4:3 video keeps the full height, pillarboxed
        player.callMain("AspectRation", 1333, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // At mdpi, w960dp-h540dp is 960 by 540 px; a 4:3 picture at the full height of 540 is 540
        // × 4 / 3 = 720 px wide.
        assertEquals(720, player.findViewById(R.id.texture_view).getWidth());

        // a stream that fails closes its player with the message
        MediaHost.media("1002-720.mp4", 600000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        PlaybackOverlayActivity failing = Robolectric.buildActivity(PlaybackOverlayActivity.class,
                new Intent(intent).putExtra(LBPlayerActivity.VIDEO, 1002)).setup().get();
        await(failing::isFinishing);

        // a geo-blocked video shows its alert and closes
        Intent geo = new Intent(intent).putExtra(LBPlayerActivity.CATALOG, 121).putExtra(LBPlayerActivity.VIDEO, 1007);
        PlaybackOverlayActivity blocked = Robolectric.buildActivity(PlaybackOverlayActivity.class, geo).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ограничение по территории", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void mediaPlayerBackedPlayers() {
        // A bare Activity hosts the players without any of the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ApiVideo> videos = new ArrayList<>();
        // The catalog's videos load asynchronously, so the callback fills the list and the next
        // line waits for all three.
        ApiChannel.getCatalogAll(111).load(new DataSource.LoaderAll() {
            public void onLoad(DataObject[] all) { videos.addAll(Arrays.asList((ApiVideo[]) all)); }
            public void onError(int code) { }
        });
        await(() -> videos.size() == 3);

        // the MediaPlayer-backed AbstractPlayer, driven as LBPlaybackActivity drives its player
        ru.sytario.player.MediaPlayer player = new ru.sytario.player.MediaPlayer(activity);
        // Selects 1002 within the list; getCurrentItem then gives its index for setMovie.
        player.setPlaylistID(1002, new ArrayList<>(videos));
        player.setMovie(videos.get(player.getCurrentItem()));
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // play() is sent only after PREPARED, since starting earlier is a wrong-state call.
        await(() -> shadowOf(media).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED);
        activity.getMediaController().getTransportControls().play();
        await(() -> media.isPlaying() && player.getCurrentPlaybackState() == PlaybackState.STATE_PLAYING);
        // Media URLs are the api_url setting followed by "media/".
        String media_ = RuntimeEnvironment.getApplication().getString(ru.sytario.common.R.string.api_url) + "media/";
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(media_ + "1002-720.mp4"), shadowOf(media).getDataSource());

        // the MediaPlayerGlue of LBMediaPlayer
        LBMediaPlayer glue = new LBMediaPlayer(activity);
        glue.setVideoUrl(media_ + "1003-720.mp4");
        await(glue::isPrepared);
        glue.play();
        glue.seek(30000L);
        await(() -> glue.isPlaying() && glue.getCurrentPosition() >= 30000);
    }

    /** Api.waitFor with 30 s: a player's step runs the ad chain and counters first, which a busy host slows down. */
    /**
     * The settings screen the player opened covers it (the player stays), the quality is changed
     * there, and Back returns its result to the player.
     */
    private static void qualityChangedInSettings(org.robolectric.android.controller.ActivityController<? extends Activity> c) {
        // The started intent must target SettingsActivity, or the result below would go to the
        // wrong screen.
        Intent toSettings = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        c.pause().stop();
        // The covered player is stopped but not finishing, as on a device when another screen
        // covers it.
        assertFalse(c.get().isFinishing());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        GlobalVar.GlobalVars().setPrefStr("qq", "360");
        settings.onBackPressed();
        c.restart();
        // The result is delivered after restart and before resume, the order in which Android
        // calls onActivityResult.
        shadowOf(c.get()).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        c.resume();
    }

    // Calls Api.waitFor up to three times and rethrows only the third timeout, so a condition gets
    // about three 10 s windows.
    private static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 1; ; i++) {
            try {
                Api.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
    }

    // Builds the data source that ShadowMediaPlayer records for a media file under api_url +
    // "media/".
    private static org.robolectric.shadows.util.DataSource source(String name) {
        return org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication().getString(ru.sytario.common.R.string.api_url) + "media/" + name);
    }

    // Reads the id of the current video from the session metadata that the player publishes.
    private static String mediaId(Activity player) {
        return player.getMediaController().getMetadata().getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
    }

    // Goes two levels deep: the fragment's mPlayer, then that player's mMediaPlayer; null when the
    // fragment has no player yet.
    private static MediaPlayer native_(android.app.Fragment fragment) {
        Object player = ReflectionHelpers.getField(fragment, "mPlayer");
        return player == null ? null : ReflectionHelpers.getField(player, "mMediaPlayer");
    }

    // Reads the fragment's private controls row by reflection.
    private static LBPlaybackControlsRow row(Activity player) {
        return ReflectionHelpers.getField(player.getFragmentManager().findFragmentById(R.id.playback_controls_fragment), "mControlsRow");
    }

    private static void playing(LBPlaybackActivity player, int id, String quality) {
        // mUri is read by reflection and passed through String.valueOf, so a missing URI becomes
        // "null" and does not match.
        await(() -> String.valueOf(ReflectionHelpers.<Object>getField(video(player), "mUri")).endsWith(id + "-" + quality + ".mp4")
                && video(player).isPlaying()
                && player.getPlaybackController().getCurrentPlaybackState() == PlaybackState.STATE_PLAYING);
    }

    private static VideoView video(Activity player) {
        // The player screens of this test that are found this way show their video in a VideoView
        // with this id.
        return player.findViewById(R.id.videoView);
    }

    private static View view(Activity activity, String text) {
        // Finds the card view that shows the text, or null, under the activity's decor view.
        return Screen.card(activity.getWindow().getDecorView(), text);
    }

    private static View button(Activity activity, String description) {
        // String.valueOf turns a missing description into "null" before the comparison, so such
        // views are compared against that text.
        return Screen.clickable(activity.getWindow().getDecorView(), v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }
}
