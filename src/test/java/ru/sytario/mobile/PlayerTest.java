/*
 * Runs the phone player end to end under Robolectric, always starting from the product screen's
 * Play button through open or play, then driving the player's views and keys and checking the
 * VideoView, seek bar, toasts, dialogs or the Cast remote player. Test time moves only through
 * idle, and Api.waitFor polls until the asynchronous loads and the player's timer make a condition
 * true. The fields screenOfPlayer, player and video are set by open and read by the helpers at,
 * key and play. Cast tests add a route through the nested MediaRouteProvider, select it, and
 * select the default route to leave it.
 */
package ru.sytario.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import ru.sytario.Api;
import ru.sytario.SytarioApplication;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.activity.MobileProductActivity;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.smartService.Player;
import ru.sytario.start.MediaHost;
import ru.sytario.start.Screen;
import ru.sytario.sytarioMobile.MainMobileActivity;

/**
 * The phone player as the product screen's Play opens it; Robolectric's MediaPlayer decodes.
 * The ad stand-in answers nothing it was not told: the pre-roll and pause-roll ads fail and the
 * video goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = MediaHost.Video.class)
public class PlayerTest {
    /**
     * Set by open; close destroys it so the player's timer does not outlive the test.
     */
    private ActivityController<PlayerActivity> screenOfPlayer;
    private PlayerActivity player;
    private VideoView video;

    /** The app's start: the launcher, off a TV, loads its data and opens the phone interface. */
    @Before
    public void setUp() {
        Screen.started(Screen.launch(), MainMobileActivity.class);
    }

    /** The player closed as the system closes it: its timer thread ends, no tick reaches a later test. */
    @After
    public void close() {
        // The controller steps through pause and stop before destroy, in the order the system
        // uses, so the activity's teardown runs as it would on a device.
        if (screenOfPlayer != null) screenOfPlayer.pause().stop().destroy();
    }

    @Test
    public void productPlayOpensThePlayerWhichPlaysTheVideoInTheChosenQuality() {
        // The quality preference makes the player ask for the 360 file registered next, while the
        // other tests register only 720 files.
        GlobalVar.GlobalVars().setPrefStr("qq", "360");
        // Registers the file with the decoder at 5520000 ms, which is 92 minutes; the bar's
        // maximum must equal this length.
        MediaHost.media("1002-360.mp4", 5520000);
        play(1002);
        assertEquals("Кот на крыше", player.getSupportActionBar().getTitle());
        assertTrue(player.getFragmentManager().findFragmentById(R.id.overlayTop) instanceof Player);
        SeekBar bar = player.findViewById(R.id.seek_fragment);
        // A minute of looper and decoder time; the wait then lets the timer carry the bar's
        // secondary progress to at least 60000.
        idle(60000);
        Api.waitFor(() -> bar.getSecondaryProgress() >= 60000);
        assertEquals(5520000, bar.getMax());
        // No toast means playback met no error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void paidVideoShowsItsAlertAndClosesThePlayer() {
        // Video 1005 never plays; play still returns because its wait also ends once any dialog
        // appears.
        play(1005);
        Api.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Этот контент временно не доступен", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Api.waitFor(player::isFinishing);
        assertFalse(video.isPlaying());
    }

    @Test
    public void controlsPauseSeekByTheBarAndJumpFiveMinutes() {
        MediaHost.media("1002-720.mp4", 5520000);
        play(1002);
        ImageButton play = player.findViewById(R.id.play);
        // Compared by ConstantState, because getDrawable returns a new Drawable on each call while
        // drawables of one resource share their constant state.
        Drawable.ConstantState paused = player.getDrawable(R.drawable.ic_play_arrow_white_24dp).getConstantState();
        play.performClick();
        Api.waitFor(() -> !video.isPlaying() && play.getDrawable().getConstantState() == paused);

        // the bar seeks and plays on
        SeekBar bar = player.findViewById(R.id.seek_fragment);
        // The bar's maximum is known only once the player has the video's length, so the touch
        // must wait for it.
        Api.waitFor(() -> bar.getMax() == 5520000);
        // A tap at half the width sets the progress near half of 5520000, 2760000; rounding down
        // to 100 ms gives, for instance, 2760043 to 2760000, which is within the 100000 tolerance.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        int middle = bar.getProgress() / 100 * 100;
        assertTrue(Math.abs(middle - 2760000) < 100000);
        // The bar's touch seeks and resumes; at accepts any position from middle up to 3000 ms
        // past it.
        at(middle);
        Api.waitFor(() -> video.isPlaying() && play.getDrawable().getConstantState() != paused);

        player.findViewById(R.id.forward).performClick();
        // Forward goes to the next five-minute mark: with middle 2760000, 2760000 / 300000 is 9,
        // so the target is 10 * 300000 = 3000000.
        at((middle / 300000 + 1) * 300000);
        player.findViewById(R.id.backward).performClick();
        // Backward from just past 3000000 goes one mark back, to 9 * 300000 = 2700000.
        at(middle / 300000 * 300000);

        // D-pad steps on the bar while the video plays on: the bar keeps where they led, and the
        // centre key plays from there
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        player.findViewById(R.id.video_fragment).performClick();
        // The tap shows the controls; 400 ms of looper time lets them appear before focus is asked
        // for.
        idle(400);
        assertTrue(bar.requestFocus());
        // Ten right presses move only the bar's progress, not the playing position.
        for (int i = 0; i < 10; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        int target = bar.getProgress();
        idle(1000);
        // After a second of playback the timer has not overwritten the progress the keys chose.
        assertEquals(target, bar.getProgress());
        play.performClick();
        Api.waitFor(() -> !video.isPlaying());
        // The centre key seeks to the chosen progress and plays, so the position lands within 3000
        // ms of target rounded down to 100.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        at(target / 100 * 100);
        Api.waitFor(() -> video.isPlaying() && play.getDrawable().getConstantState() != paused);
        play.performClick();
        Api.waitFor(() -> !video.isPlaying());
    }

    @Test
    public void bufferingShowsTheSpinnerAndAnErrorIsToldAndRetriedAfterASecond() {
        ShadowMediaPlayer.MediaInfo media = MediaHost.media("1002-720.mp4", 5520000);
        // Events at media offsets: rendering starts at 100 ms, buffering runs from 2000 to 4000
        // ms, and an error comes at 6000 ms.
        media.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        media.scheduleBufferUnderrunAtOffset(2000, 2000);
        media.scheduleErrorAtOffset(6000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(1002);
        View spinner = player.findViewById(R.id.pbLoading);
        idle(1000);
        // At 1000 ms the video renders and the spinner is hidden.
        assertEquals(View.GONE, spinner.getVisibility());
        idle(2000);
        // At 3000 ms the underrun is in progress and the spinner shows.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle(2500);
        // At 5500 ms buffering has ended, and the error at 6000 ms has not come yet, so no toast
        // has been shown.
        assertEquals(View.GONE, spinner.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        Api.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("не пошло", ShadowToast.getTextOfLatestToast());
        assertFalse(video.isPlaying());
        // One more second lets the retry start; while it reloads, the spinner shows again.
        idle(1000);
        Api.waitFor(video::isPlaying);
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void controlsHideAfterSevenSecondsAndShowOnATapOrAKey() {
        MediaHost.media("1002-720.mp4", 5520000);
        play(1002);
        View controls = player.findViewById(R.id.play_controls_fragment);
        // Controls start hidden once playback has begun.
        assertEquals(View.GONE, controls.getVisibility());
        player.findViewById(R.id.video_fragment).performClick();
        idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(7000);
        // Seven seconds without input hide the controls again.
        assertEquals(View.GONE, controls.getVisibility());
        // A single key-down, with no tap, brings back both the controls and the action bar.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(player.getSupportActionBar().isShowing());
    }

    @Test
    public void rewindKeyGoesBackAndPrevNextPlayTheCatalogsNeighbours() {
        MediaHost.media("1001-720.mp4", 5100000);
        MediaHost.media("1002-720.mp4", 5520000);
        play(1002);
        // 700000 ms of playback, 11 minutes 40 seconds, leaves room to rewind; the rewind key is
        // expected to land at 300000.
        idle(700000);
        // a remote's keys: the controls shown, the focus moved up to the video
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        player.findViewById(R.id.video_fragment).performClick();
        idle(400);
        assertTrue(video.requestFocus());
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        at(300000);

        // Prev opens video 1001, whose file was registered above, and waits until it plays under
        // its own title.
        player.findViewById(R.id.prev).performClick();
        Api.waitFor(() -> "Весёлый трамвай".equals(player.getSupportActionBar().getTitle()) && video.isPlaying());
        player.findViewById(R.id.next).performClick();
        Api.waitFor(() -> "Кот на крыше".equals(player.getSupportActionBar().getTitle()));
    }

    @Test
    public void castRouteTakesThePlaybackToTheDeviceAndLeavingItStopsThere() {
        MediaHost.media("1002-720.mp4", 5520000);
        play(1002);
        // The application holds the Cast session's remote player and API client, which the
        // assertions read.
        SytarioApplication app = (SytarioApplication) player.getApplication();
        MediaRouter router = MediaRouter.getInstance(player);
        // picked in the cast button's list
        castRoute(player).select();
        // The remote player exists once the session connects, and gets media info once the player
        // has loaded the video on it.
        Api.waitFor(() -> app.getRemoteMediaPlayer() != null && app.getRemoteMediaPlayer().getMediaInfo() != null);
        RemoteMediaPlayer remote = app.getRemoteMediaPlayer();
        // The device gets the same 720 file the local player used, and the local VideoView stops.
        assertTrue(remote.getMediaInfo().getContentId().endsWith("/media/1002-720.mp4"));
        assertEquals("Кот на крыше", remote.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertFalse(video.isPlaying());

        // the bar follows the device; pause, seek and jump there
        SeekBar bar = player.findViewById(R.id.seek_fragment);
        idle(60000);
        Api.waitFor(() -> bar.getSecondaryProgress() >= 60000);
        // the media key pauses there and plays on
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        player.findViewById(R.id.video_fragment).performClick();
        idle(400);
        assertTrue(video.requestFocus());
        // The first play-pause press holds the remote position for the second of idle that
        // follows.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        long held = remote.getApproximateStreamPosition();
        idle(1000);
        assertEquals(held, remote.getApproximateStreamPosition());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        ImageButton play = player.findViewById(R.id.play);
        Drawable.ConstantState pause = player.getDrawable(R.drawable.ic_pause_white_24dp).getConstantState();
        // The second press resumes: the position moves past held and the button shows the pause
        // icon again.
        Api.waitFor(() -> remote.getApproximateStreamPosition() > held && play.getDrawable().getConstantState() == pause);
        play.performClick();
        idle(1000);
        long paused = remote.getApproximateStreamPosition();
        idle(5000);
        assertEquals(paused, remote.getApproximateStreamPosition());
        // the button plays on there too
        play.performClick();
        Api.waitFor(() -> remote.getApproximateStreamPosition() > paused);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        int middle = bar.getProgress() / 100 * 100;
        // The touch seeks the device, and the bar follows its position past middle.
        Api.waitFor(() -> remote.getApproximateStreamPosition() > middle && bar.getSecondaryProgress() > middle);
        player.findViewById(R.id.forward).performClick();
        Api.waitFor(() -> remote.getApproximateStreamPosition() >= (middle / 300000 + 1) * 300000);

        // Selecting the default route ends the session: the app drops its client and the remote
        // player's media info is cleared.
        router.getDefaultRoute().select();
        Api.waitFor(() -> app.getGoogleApiClient() == null);
        assertNull(remote.getMediaInfo());
    }

    @Test
    public void castPickedBeforePlayJumpsFiveMinutesOnTheDevice() {
        SytarioApplication app = (SytarioApplication) RuntimeEnvironment.getApplication();
        // picked before Play: the video never plays here, so no local player gives its length
        castRoute(app).select();
        Api.waitFor(() -> app.getRemoteMediaPlayer() != null);
        open(1002);
        Api.waitFor(() -> app.getRemoteMediaPlayer().getMediaInfo() != null);
        player.findViewById(R.id.forward).performClick();
        // Forward from about 0 reaches the first mark at 300000, though no local length was ever
        // known.
        Api.waitFor(() -> app.getRemoteMediaPlayer().getApproximateStreamPosition() >= 300000);
        MediaRouter.getInstance(app).getDefaultRoute().select();
        Api.waitFor(() -> app.getGoogleApiClient() == null);
    }

    /** The Cast device's route, once the media router lists it. */
    private static MediaRouter.RouteInfo castRoute(Context context) {
        // The application supplies the selector a route must match to count as a Cast route.
        SytarioApplication app = (SytarioApplication) context.getApplicationContext();
        // Robolectric resets the system's media router between tests, MediaRouter's (static) routes
        // stay: the system service is brought up again as at a start
        context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter router = MediaRouter.getInstance(context);
        // A new provider is added on each call, publishing the single route "tv".
        router.addProvider(new CastDevice(context));
        AtomicReference<MediaRouter.RouteInfo> route = new AtomicReference<>();
        // Polls, keeping the last non-default route that matches the app's selector, until one is
        // listed.
        Api.waitFor(() -> {
            for (MediaRouter.RouteInfo r : router.getRoutes())
                if (!r.isDefault() && r.matchesSelector(app.getMediaRouteSelector())) route.set(r);
            return route.get() != null;
        });
        return route.get();
    }

    /** The player opened, playing and its controls knowing it. */
    private void play(int id) {
        // Waits until the video plays and the button shows the pause icon, or until any dialog
        // appears; && binds tighter than ||.
        open(id);
        // playing, and the controls know it
        ImageButton button = player.findViewById(R.id.play);
        Drawable.ConstantState pause = player.getDrawable(R.drawable.ic_pause_white_24dp).getConstantState();
        Api.waitFor(() -> video.isPlaying() && button.getDrawable().getConstantState() == pause || ShadowDialog.getLatestDialog() != null);
    }

    /** From the product screen of the video: Play, then the player it starts. */
    private void open(int id) {
        // onLoad sets loaded before calling done, so after load returns, loaded holds the object;
        // an error calls neither, and the wait is never satisfied.
        AtomicReference<DataObject> loaded = new AtomicReference<>();
        load(done -> ApiVideo.load(id, new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) { loaded.set(obj); done.onLoad(obj); }
            public void onError(int code) { }
        }));
        // The product screen gets the loaded object's video as its "object" extra.
        Intent product = new Intent().putExtra("object", ((ApiPlay) loaded.get()).getVideo());
        MobileProductActivity screen = Robolectric.buildActivity(MobileProductActivity.class, product).setup().get();
        // The screen's own loads finish before Play is pressed.
        idle(500);
        screen.findViewById(R.id.btPlay).performClick();
        // Gets a controller for the PlayerActivity that the Play click started, then picks its
        // VideoView.
        screenOfPlayer = Screen.open(screen, PlayerActivity.class);
        player = screenOfPlayer.get();
        video = player.findViewById(R.id.Video);
    }

    /** The video gets to about that position. */
    private void at(long ms) {
        // Allows the position 3000 ms past the target, since playback moves on while the wait
        // polls.
        Api.waitFor(() -> video.getCurrentPosition() >= ms && video.getCurrentPosition() < ms + 3000);
    }

    /**
     * A press and its release, for handlers that act on either.
     */
    private void key(int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // One event at the view's vertical centre, with equal down and event times.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Runs the main looper for that long (the decoder's clock too), letting the player's timer tick. */
    private static void idle(long ms) {
        // Moves the looper's clock by ms, then sleeps 250 ms of real time so work on other threads
        // can post back, then runs whatever they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting it go on with time not advanced.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps a loader call so load can hand it its own completion callback.
     */
    private interface Load { void start(DataSource.LoaderOne done); }

    private static void load(Load load) {
        // Only onLoad sets the flag; load returns once it is set.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        load.start(new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) { done.set(true); }
            public void onError(int code) { }
        });
        Api.waitFor(done::get);
    }

    /** A Cast device on the network, as a MediaRouter provider reports it. */
    private static class CastDevice extends MediaRouteProvider {
        /**
         * Publishes one route with the remote playback category and remote playback type, so it
         * matches the app's selector in castRoute.
         */
        CastDevice(Context context) {
            super(context);
            IntentFilter remote = new IntentFilter();
            remote.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("tv", "Телевизор")
                    .addControlFilter(remote).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }
    }
}
