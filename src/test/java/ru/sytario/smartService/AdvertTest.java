/*
 * Runs the ad chain against AdServer, a local HTTP server that each test programs per URL and
 * later asks for request counts by URL prefix to check tracking pings. prepare resets shared state
 * before every test, and phonePlayer starts the app and a PlayerActivity for video 1001, recording
 * its events in heard. Tests wait on texts in the ad overlay (Player.self), on the VideoView
 * getting a URI, and on dialogs. TV tests switch qualifiers and start from the main screen. Every
 * phone player opened is kept in players so close can destroy it.
 */
package ru.sytario.smartService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.sytario.Api;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.controller.interactiveActivity;
import ru.sytario.smartService.model.AdvertData;
import ru.sytario.main.MainActivity;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.sytarioMobile.MainMobileActivity;
import ru.sytario.start.Screen;
import ru.sytario.stubs.AdServer;

/**
 * The ad chain as the app's players run it: the phone player (PlayerActivity) and the TV main
 * screen's ads; TvPlayersAdTest has the TV players' pre-roll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AdvertTest.PHONE)
public class AdvertTest {
    /**
     * A URL prefix: ads.count matches requests by prefix, so count(ADRIVER) counts every request
     * to it, whatever its query.
     */
    static final String ADRIVER = "ad.adriver.ru/cgi-bin/erle.cgi";
    static final String TV = "w960dp-h540dp-land-television-mdpi";
    static final String PHONE = "w411dp-h891dp-port-xxhdpi";
    /**
     * Static, so the server on port 80 is started once and reused by every test; prepare clears
     * its answers each time.
     */
    static AdServer ads;
    /** The events the phone player heard. */
    final List<String> heard = new ArrayList<>();
    PlayerActivity player;
    VideoView video;
    /** The phone players opened, destroyed after the test (their timers run until then). */
    final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

    @Before
    public void setUp() {
        prepare();
    }

    @After
    public void close() {
        for (ActivityController<PlayerActivity> screen : players) screen.pause().stop().destroy();
    }

    /**
     * The ad stand-in (told the AdFox id), Access loaded, a new Manger (no throttle from an
     * earlier test), the ad's media known to the decoder, and no touch mode (D-pad).
     */
    public static void prepare() {
        if (ads == null) ads = new AdServer(80).start();
        ads.clear();
        // The id request is answered with lpd7, which the pre-roll test expects in the "adFox"
        // preference and in an lpdid parameter.
        ads.adFoxId("ads.adfox.ru/226279/getid", "lpd7");
        Api.waitFor(() -> Access.self != null);
        // Clearing the singleton makes the next Manger.getInstance build a new manager.
        Manger.mManager = null;
        // The ad file is 4000 ms long with a 50 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(ads.media("ad.mp4")),
                new ShadowMediaPlayer.MediaInfo(4000, 50));
        // Out of touch mode views take focus as with a D-pad, which the back and focus assertions
        // rely on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Leaves the stand-in answering nothing to the other tests. */
    @AfterClass
    public static void clearAds() {
        ads.clear();
    }

    /** An interactive banner: window w1 with an image and a button opening w2, whose button closes. */
    static String interactive(String img) {
        // The click URL is pinged when the interactive screen shows, counted by its prefix; w1's
        // image comes from img, and w2's close action is what lets its button finish the screen.
        return "<interactive click=\"http://ad.adriver.ru/seen?r=[!rnd]\">"
                + "<windows id=\"w1\"><actions><action id=\"more\" type=\"open\" data=\"w2\"/></actions>"
                + "<view><![CDATA[<img src=\"" + img + "\"/>]]></view><controls><button id=\"more\" width=\"200px\""
                + " height=\"60px\" left=\"40px\" top=\"200px\" active=\"active\"/></controls></windows>"
                + "<windows id=\"w2\"><actions><action id=\"close\" type=\"close\"/></actions><controls><container>"
                + "<button id=\"close\" width=\"100px\" height=\"60px\" left=\"300px\" top=\"10px\" active=\"active\"/>"
                + "</container></controls></windows></interactive>";
    }

    String text(int id) {
        // Reads a text view of the ad overlay fragment; Player.self must already be set.
        return ((TextView) Player.self.getView().findViewById(id)).getText().toString();
    }

    /** The phone player of video 1001 (its "video" extra), after the splash's loads. */
    void phonePlayer() {
        Screen.started(Screen.launch(), MainMobileActivity.class);
        // Only create runs first, so the listener is added before start and hears every event from
        // then on.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("video", 1001L)).create();
        screen.get().addFrame("heard", new EventsListener() {
            public void onEvent(String action, long value, Intent intent) {
                heard.add(action);
            }

            public void collEvent(String action, long value, Intent intent) { }
        });
        players.add(screen);
        // The remaining lifecycle runs in order, then the VideoView is picked for the assertions.
        player = screen.start().postCreate(null).resume().visible().get();
        video = player.findViewById(R.id.Video);
    }

    /** The video started: the ad chain has ended. */
    boolean videoStarted() {
        return shadowOf(video).getVideoURIString() != null;
    }

    @Test
    public void preRollFollowsWrappersPingsQuartilesThenTheVideoStarts() {
        // The multibanner answer points to vast.xml, whose VAST leads on to the one at getCode
        // that carries ad.mp4; each level's trackers are then expected exactly once.
        ads.multibanner(ADRIVER + "?bn=1&pz=1", 3, "http://ad.adriver.ru/banner/", "vast.xml", "");
        ads.vast("ad.adriver.ru/banner/vast.xml", null, null, "wrap", "imho", "skipTime", "0:02");
        ads.vast("ads.adfox.ru/000000/getCode", ads.media("ad.mp4"), null);
        // The manager is built before the player, so the id request has stored lpd7 before any ad
        // is asked for.
        Manger.getInstance(Access.self.adriver);
        Api.waitFor(() -> GlobalVar.GlobalVars().getPrefStr("adFox").equals("lpd7"));
        phonePlayer();
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить рекламу \n через"));
        assertEquals("Реклама", text(R.id.rkTitle));
        assertEquals(View.VISIBLE, Player.self.getView().getVisibility());
        assertFalse(videoStarted());
        // The video starts only after both complete pings.
        Api.waitFor(() -> videoStarted() && ads.count("ad.adriver.ru/track/complete") + ads.count("ads.adfox.ru/track/complete") == 2);
        assertEquals(player.obj.url(), shadowOf(video).getVideoURIString());
        assertEquals(1, ads.count(ADRIVER + "?&target=top&bt=54&bn=1&"));
        assertEquals(1, ads.count("ads.adfox.ru/000000/getCode?pp=g"));
        assertTrue(ads.requests().toString(), ads.requests().stream().anyMatch(r -> r.contains("puid10=kino") && r.endsWith("&lpdid=lpd7")));
        for (String t : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertEquals(t, 1, ads.count("ad.adriver.ru/track/" + t));
            assertEquals(t, 1, ads.count("ads.adfox.ru/track/" + t));
        }
        assertTrue(heard.contains("adPlay") && heard.contains("AdvDestroy"));
        assertEquals(View.GONE, Player.self.getView().getVisibility());
    }

    @Test
    public void noAdEmptyAnswerOrErrorStartsTheVideo() {
        // Five places, each answered in its own way: no banner, HTTP 500, an empty body, a body
        // that is not XML, and VAST with no media; each one is asked once, 5 requests in all.
        ads.multibanner(ADRIVER + "?pz=1", 0, "", "", "");
        ads.answer(ADRIVER + "?pz=2", 500, "");
        ads.answer(ADRIVER + "?pz=3", 200, "");
        ads.answer(ADRIVER + "?pz=4", 200, "no xml");
        ads.vast(ADRIVER + "?pz=5", null, null);
        phonePlayer();
        Api.waitFor(this::videoStarted);
        assertEquals(5, ads.count(ADRIVER));
        assertFalse(heard.contains("adPlay"));
        // a keyword goes whole into its parameter (a second ad within five minutes adds norkm)
        AdvertData data = new AdvertData();
        data.place = Access.self.adverts(1)[0];
        data.keyword = "кино & спорт";
        Manger.getInstance(Access.self.adriver).play(1, data, null, r -> { });
        Api.waitFor(() -> ads.count(ADRIVER) == 10);
        // The decoded keyword parameter must be the whole keyword after norkm, with its & kept and
        // not split into a new parameter.
        assertTrue(ads.requests().toString(), ads.requests().stream().anyMatch(
                r -> "norkm;кино & спорт".equals(Uri.parse("http://" + r).getQueryParameter("keyword"))));
    }

    /**
     * Ad media that cannot be opened, or whose length is not known: the ad ends and the video
     * starts.
     */
    @Test
    public void adMediaThatCannotBeOpenedOrHasNoLengthEndsTheAd() {
        // gone.mp4 throws on open, and live.mp4 reports a length of 0; each case gets a new player
        // and a cleared heard.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(ads.media("gone.mp4")), new IOException("gone"));
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(2000, 50);
        live.duration = 0;
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(ads.media("live.mp4")), live);
        for (String media : new String[]{"gone.mp4", "live.mp4"}) {
            heard.clear();
            ads.vast(ADRIVER + "?pz=1", ads.media(media), null);
            phonePlayer();
            Api.waitFor(this::videoStarted);
            assertTrue(heard.contains("adPlay") && heard.contains("AdvDestroy"));
        }
    }

    /** Back on the phone player: the first press shows its controls, the next reaches the ad. */
    void back() {
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить"));
        // Back is pressed again and again until a dialog other than the one shown before appears.
        AlertDialog shown = latestDialog();
        Api.waitFor(() -> {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return latestDialog() != shown;
        });
        assertEquals("Выйти из плеера?", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void backAsksToLeaveNoReplaysYesLeavesAndTheButtonSkipsAfterItsTime() throws Exception {
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null, "skipTime", "0:01");
        phonePlayer();
        back();
        // No replays the ad, so its start ping comes a second time.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Api.waitFor(() -> ads.count("ad.adriver.ru/track/start") == 2);
        back();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes closes the player before the video ever starts.
        Api.waitFor(player::isFinishing);
        assertFalse(videoStarted());

        // Clears the dialog record so the assertNull below sees no dialog from this player.
        ShadowDialog.reset();
        phonePlayer();
        // After the one-second skip time the title becomes the skip button, and tapping it starts
        // the video with no complete ping.
        Api.waitFor(() -> text(R.id.rkTitle).equals("пропустить рекламу"));
        Player.self.getView().findViewById(R.id.rkTitle).performClick();
        Api.waitFor(this::videoStarted);
        assertEquals(0, ads.count("ad.adriver.ru/track/complete"));
        assertNull(latestDialog());

        // the next ad has no skip time
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null);
        phonePlayer();
        // With no skip time the countdown is to the end of the ad.
        Api.waitFor(() -> text(R.id.textTime).equals("до конца рекламы 2 секунды"));
        assertEquals("Реклама", text(R.id.rkTitle));
        // leaving the player while its ad plays: the ad and its timer stop
        Player ad = Player.self;
        // Removed from players so close does not destroy it a second time; the 300 ms sleep lets
        // the teardown take effect.
        players.remove(players.size() - 1).pause().stop().destroy();
        Thread.sleep(300);
        assertFalse(ad.smartVideoPlayer.isPlaying());
        assertFalse(ad.monitorHandler.hasMessages(0));
    }

    @Test
    public void clickOnAnInteractiveAdOpensItsWindowsButtonsSwitchThemBackCloses() {
        // A clickable ad whose data points to interactive.xml; the replace strips w2's close
        // action.
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null, "skipTime", "0:03", "isClickable", "1",
                "data", "http://ad.adriver.ru/interactive.xml");
        // w2 without its actions: its button does nothing
        ads.answer("ad.adriver.ru/interactive.xml", 200, interactive(ads.image("bg"))
                .replace("<actions><action id=\"close\" type=\"close\"/></actions>", ""));
        phonePlayer();
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить"));
        assertEquals("Интерактивная реклама", text(R.id.rkTitle));
        // Tapping the title opens interactiveActivity; the wait is for the more button, the
        // background image and the seen ping.
        Player.self.getView().findViewById(R.id.rkTitle).performClick();
        ActivityController<interactiveActivity> screen = Screen.open(player, interactiveActivity.class);
        View buttons = screen.get().findViewById(R.id.buttons);
        Api.waitFor(() -> buttons.findViewWithTag("more") != null
                && ((ImageView) screen.get().findViewById(R.id.bgImage)).getDrawable() != null
                && ads.count("ad.adriver.ru/seen?r=") > 0);
        assertEquals(1, ads.count("ad.adriver.ru/seen?r="));
        // more swaps w1's buttons for w2's, and its close button takes focus.
        buttons.findViewWithTag("more").performClick();
        assertNull(buttons.findViewWithTag("more"));
        assertTrue(buttons.findViewWithTag("close").isFocused());
        // close has no action here, so only back finishes the screen.
        buttons.findViewWithTag("close").performClick();
        assertFalse(screen.get().isFinishing());
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        // The video starts only after the interactive screen is destroyed.
        assertFalse(videoStarted());
        screen.pause().stop().destroy();
        Api.waitFor(this::videoStarted);
    }

    /** The replacement server's interactive slider (tp 2, its link the banner) on the main screen. */
    @Test
    @Config(qualifiers = TV)
    public void interactiveSliderOnTheTvMainScreenOpensItsWindowsAndItsButtonClosesThem() {
        // Here w2 keeps its close action, so its button finishes the screen.
        ads.answer("ad.adriver.ru/slider.xml", 200, interactive(ads.image("bg")));
        MainActivity main = Screen.tvMain().get();
        Screen.click(main.getWindow().getDecorView(), "Игра со зрителем");
        ActivityController<interactiveActivity> screen = Screen.open(main, interactiveActivity.class);
        View buttons = screen.get().findViewById(R.id.buttons);
        Api.waitFor(() -> buttons.findViewWithTag("more") != null);
        buttons.findViewWithTag("more").performClick();
        buttons.findViewWithTag("close").performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    @Config(qualifiers = TV)
    public void promoBannerOpensOverTheTvMainScreen() {
        // The promo banner opens interactiveActivity with the view URL built from its base and
        // file, and with its click URL.
        ads.multibanner(ADRIVER + "?bn=99&pz=0", 9, "http://ad.adriver.ru/promo/", "view.xml", "http://ad.adriver.ru/promo/click");
        Intent promo = Screen.started(Screen.tvMain().get(), interactiveActivity.class);
        assertEquals("http://ad.adriver.ru/promo/view.xml", promo.getStringExtra("viewUrl"));
        assertEquals("http://ad.adriver.ru/promo/click", promo.getStringExtra("url"));
    }

    static boolean shows(ImageButton button, int icon) {
        // Compared by ConstantState, because each getDrawable call returns a new Drawable that
        // shares the resource's constant state.
        return button.getContext().getDrawable(icon).getConstantState() == button.getDrawable().getConstantState();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void phonePlayerRunsThePauseRollOnResume() {
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null, "skipTime", "0:02");
        phonePlayer();
        Api.waitFor(() -> video.isPlaying());
        ImageButton button = player.findViewById(R.id.play);
        Api.waitFor(() -> shows(button, R.drawable.ic_pause_white_24dp));
        // Pausing the video leaves the play icon showing.
        button.performClick();
        Api.waitFor(() -> shows(button, R.drawable.ic_play_arrow_white_24dp));
        assertFalse(video.isPlaying());
        button.performClick();
        // Resuming does not play the video at once: it asks for the second banner and shows the ad
        // overlay.
        Api.waitFor(() -> ads.count(ADRIVER + "?&target=top&bt=54&bn=2&") == 1 && Player.self.getView().getVisibility() == View.VISIBLE);
        assertFalse(video.isPlaying());
        // the second ad counts down afresh
        Api.waitFor(() -> text(R.id.textTime).equals("пропустить рекламу \n через 2 секунды"));
        Api.waitFor(() -> video.isPlaying());
    }
}
