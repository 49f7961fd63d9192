package ru.sytario.smartService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.leanback.widget.ListRow;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsActivity;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.controller.SurfaceActively;
import ru.sytario.smartService.controller.interactiveActivity;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.main.MainActivity;
import ru.sytario.main.MainFragment;
import ru.sytario.main.SplashActivity;
import ru.sytario.mobile.Phone;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.start.Screen;
import ru.sytario.stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {
    static final String ADRIVER = "ad.adriver.ru/cgi-bin/erle.cgi";
    static final String TV = "w960dp-h540dp-land-television-mdpi";
    static final String PHONE = "w411dp-h891dp-port-xxhdpi";
    static AdServer ads;

    /** A player as the players host the ad: the ad fragment over the video surface. */
    public static class Host extends EventsActivity implements SurfaceActively {
        SurfaceView surface;
        final List<String> heard = new ArrayList<>();
        AdvertResult started;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            surface = new SurfaceView(this);
            root.addView(surface);
            FrameLayout overlay = new FrameLayout(this);
            overlay.setId(R.id.overlayTop);
            root.addView(overlay);
            setContentView(root);
            getFragmentManager().beginTransaction().add(R.id.overlayTop, Player.newInstance(Access.self.adriver)).commitNow();
        }

        @Override
        public void onEvent(String action, long newVal, Intent intent) {
            heard.add(action);
        }

        public SurfaceView getSurfaceView() { return surface; }

        public Surface getSurface() { return surface.getHolder().getSurface(); }

        /** The pre-roll as the players start it; the video starts in its destroy. */
        void run(int bn) {
            new AdvertStarter().Run(bn, video, "77", result -> started = result);
        }
    }

    static ApiPlay play;
    static ApiVideo video;
    Host host;

    @Before
    public void setUp() {
        prepare();
    }

    /**
     * The ad stand-in (told the AdFox id), Access and the video loaded, a new Manger (no throttle
     * from an earlier test), the ad's media known to the decoder, and no touch mode (D-pad).
     */
    public static void prepare() {
        if (ads == null) ads = new AdServer(80).start();
        ads.clear();
        ads.adFoxId("ads.adfox.ru/226279/getid", "lpd7");
        Api.waitFor(() -> Access.self != null);
        if (video == null) ApiVideo.load(1001, new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) { play = (ApiPlay) obj; video = play.getVideo(); }
            public void onError(int code) { }
        });
        Api.waitFor(() -> video != null);
        Manger.mManager = null;
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(ads.media("ad.mp4")),
                new ShadowMediaPlayer.MediaInfo(4000, 50));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Leaves the stand-in answering nothing to the other tests. */
    @AfterClass
    public static void clearAds() {
        ads.clear();
    }

    Host host() {
        return host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** An interactive banner: window w1 with an image and a button opening w2, whose button closes. */
    static String interactive(String img) {
        return "<interactive click=\"http://ad.adriver.ru/seen?r=[!rnd]\">"
                + "<windows id=\"w1\"><actions><action id=\"more\" type=\"open\" data=\"w2\"/></actions>"
                + "<view><![CDATA[<img src=\"" + img + "\"/>]]></view><controls><button id=\"more\" width=\"200px\""
                + " height=\"60px\" left=\"40px\" top=\"200px\" active=\"active\"/></controls></windows>"
                + "<windows id=\"w2\"><actions><action id=\"close\" type=\"close\"/></actions><controls><container>"
                + "<button id=\"close\" width=\"100px\" height=\"60px\" left=\"300px\" top=\"10px\" active=\"active\"/>"
                + "</container></controls></windows></interactive>";
    }

    /** The TV start as the launcher runs it, followed to the main screen. */
    static MainActivity tvMain() {
        Screen.television(RuntimeEnvironment.getApplication());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        return Robolectric.buildActivity(MainActivity.class, started(splash, MainActivity.class)).setup().get();
    }

    /** The next start of the screen (other starts are passed over). */
    static Intent started(android.app.Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        Api.waitFor(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    String text(int id) {
        return ((TextView) Player.self.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void preRollFollowsWrappersPingsQuartilesThenTheVideoStarts() {
        ads.multibanner(ADRIVER + "?bn=1&pz=1", 3, "http://ad.adriver.ru/banner/", "vast.xml", "");
        ads.vast("ad.adriver.ru/banner/vast.xml", null, null, "wrap", "imho", "skipTime", "0:02");
        ads.vast("ads.adfox.ru/000000/getCode", ads.media("ad.mp4"), null);
        Manger.getInstance(Access.self.adriver);
        Api.waitFor(() -> GlobalVar.GlobalVars().getPrefStr("adFox").equals("lpd7"));
        host().run(1);
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить рекламу \n через"));
        assertEquals("Реклама", text(R.id.rkTitle));
        assertEquals(View.VISIBLE, Player.self.getView().getVisibility());
        Api.waitFor(() -> host.started != null && ads.count("ad.adriver.ru/track/complete") + ads.count("ads.adfox.ru/track/complete") == 2);
        assertEquals(1, ads.count("ads.adfox.ru/000000/getCode?pp=g"));
        assertTrue(ads.requests().toString(), ads.requests().stream().anyMatch(r -> r.contains("puid10=77") && r.endsWith("&lpdid=lpd7")));
        for (String t : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertEquals(t, 1, ads.count("ad.adriver.ru/track/" + t));
            assertEquals(t, 1, ads.count("ads.adfox.ru/track/" + t));
        }
        assertTrue(host.heard.contains("adPlay") && host.heard.contains("AdvDestroy"));
        assertEquals(View.GONE, Player.self.getView().getVisibility());
    }

    @Test
    public void noAdEmptyAnswerOrErrorStartsTheVideo() {
        ads.multibanner(ADRIVER + "?pz=1", 0, "", "", "");
        ads.answer(ADRIVER + "?pz=2", 500, "");
        ads.answer(ADRIVER + "?pz=3", 200, "");
        ads.answer(ADRIVER + "?pz=4", 200, "no xml");
        ads.vast(ADRIVER + "?pz=5", null, null);
        host().run(1);
        Api.waitFor(() -> host.started != null);
        assertEquals(5, ads.count(ADRIVER));
        assertFalse(host.heard.contains("adPlay"));
    }

    @Test
    public void backAsksToLeaveNoReplaysYesLeavesAndTheButtonSkipsAfterItsTime() {
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null, "skipTime", "0:01");
        host().run(1);
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить"));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Api.waitFor(() -> latestDialog() != null);
        AlertDialog ask = latestDialog();
        assertEquals("Выйти из плеера?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Api.waitFor(() -> ads.count("ad.adriver.ru/track/start") == 2);

        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Api.waitFor(() -> latestDialog() != ask);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Api.waitFor(() -> host.heard.contains("exitPlayer"));
        assertNull(host.started);

        ShadowDialog.reset();
        host.run(1);
        Api.waitFor(() -> text(R.id.rkTitle).equals("пропустить рекламу"));
        Player.self.getView().findViewById(R.id.rkTitle).performClick();
        Api.waitFor(() -> host.started != null);
        assertEquals(0, ads.count("ad.adriver.ru/track/complete"));
        assertNull(latestDialog());
    }

    @Test
    public void clickOnAnInteractiveAdOpensItsWindowsButtonsSwitchThemBackCloses() {
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null, "skipTime", "0:03", "isClickable", "1",
                "data", "http://ad.adriver.ru/interactive.xml");
        ads.answer("ad.adriver.ru/interactive.xml", 200, interactive(ads.image("bg")));
        host().run(1);
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить"));
        assertEquals("Интерактивная реклама", text(R.id.rkTitle));
        Player.self.getView().findViewById(R.id.rkTitle).performClick();
        ActivityController<interactiveActivity> screen = Robolectric.buildActivity(interactiveActivity.class,
                started(host, interactiveActivity.class)).setup();
        View buttons = screen.get().findViewById(R.id.buttons);
        Api.waitFor(() -> buttons.findViewWithTag("more") != null
                && ((ImageView) screen.get().findViewById(R.id.bgImage)).getDrawable() != null
                && ads.count("ad.adriver.ru/seen?r=") > 0);
        assertEquals(1, ads.count("ad.adriver.ru/seen?r="));
        buttons.findViewWithTag("more").performClick();
        assertNull(buttons.findViewWithTag("more"));
        assertTrue(buttons.findViewWithTag("close").isFocused());
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        assertNull(host.started);
        screen.pause().stop().destroy();
        Api.waitFor(() -> host.started != null);
    }

    @Test
    @Config(qualifiers = TV)
    public void interactiveSliderOnTheTvMainScreenOpensItsWindowsAndItsButtonClosesThem() {
        ads.answer("ad.adriver.ru/slider.xml", 200, interactive(ads.image("bg")));
        MainActivity main = tvMain();
        MainFragment browse = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        Api.waitFor(() -> browse.getAdapter() != null && browse.getAdapter().size() == 5
                && ((ListRow) browse.getAdapter().get(0)).getAdapter().size() > 0);
        ApiSlider slider = (ApiSlider) ((ListRow) browse.getAdapter().get(0)).getAdapter().get(0);
        // the server's slider, as if it came as an interactive one (the cached model is put back)
        slider.tp = 2;
        slider.link = "http://ad.adriver.ru/slider.xml";
        View card = browse.getRowsFragment().getView();
        try {
            Api.waitFor(() -> clickText(card, slider.name));
        } finally {
            slider.tp = 1;
            slider.link = "";
        }
        ActivityController<interactiveActivity> screen = Robolectric.buildActivity(interactiveActivity.class,
                started(main, interactiveActivity.class)).setup();
        View buttons = screen.get().findViewById(R.id.buttons);
        Api.waitFor(() -> buttons.findViewWithTag("more") != null);
        buttons.findViewWithTag("more").performClick();
        buttons.findViewWithTag("close").performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    @Config(qualifiers = TV)
    public void promoBannerOpensOverTheTvMainScreen() {
        ads.multibanner(ADRIVER + "?bn=99&pz=0", 9, "http://ad.adriver.ru/promo/", "view.xml", "http://ad.adriver.ru/promo/click");
        MainActivity main = tvMain();
        Intent promo = started(main, interactiveActivity.class);
        assertEquals("http://ad.adriver.ru/promo/view.xml", promo.getStringExtra("viewUrl"));
        assertEquals("http://ad.adriver.ru/promo/click", promo.getStringExtra("url"));
    }

    /** Clicks the clickable view around the text, if it is there. */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    static boolean shows(ImageButton button, int icon) {
        return button.getContext().getDrawable(icon).getConstantState() == button.getDrawable().getConstantState();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The phone player as the product screen opens it, after the splash's loads. */
    static PlayerActivity phonePlayer() {
        Phone.loadAsSplash();
        ads.vast(ADRIVER + "?pz=1", ads.media("ad.mp4"), null, "skipTime", "0:02");
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("object", video)).setup().get();
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phonePlayerRunsThePreRollBeforeTheVideoAndThePauseRollOnResume() {
        PlayerActivity player = phonePlayer();
        VideoView view = player.findViewById(R.id.Video);
        Api.waitFor(() -> text(R.id.rkTitle).equals("Реклама"));
        assertNull(shadowOf(view).getVideoURIString());
        Api.waitFor(() -> view.isPlaying());
        assertEquals(play.url(), shadowOf(view).getVideoURIString());
        assertEquals(1, ads.count(ADRIVER + "?&target=top&bt=54&bn=1&"));

        ImageButton button = player.findViewById(R.id.play);
        Api.waitFor(() -> shows(button, R.drawable.ic_pause_white_24dp));
        button.performClick();
        Api.waitFor(() -> shows(button, R.drawable.ic_play_arrow_white_24dp));
        assertFalse(view.isPlaying());
        button.performClick();
        Api.waitFor(() -> ads.count(ADRIVER + "?&target=top&bt=54&bn=2&") == 1 && Player.self.getView().getVisibility() == View.VISIBLE);
        assertFalse(view.isPlaying());
        Api.waitFor(() -> view.isPlaying());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void backDuringAnAdOnThePhoneAsksAndYesLeavesThePlayer() {
        PlayerActivity player = phonePlayer();
        Api.waitFor(() -> text(R.id.textTime).startsWith("пропустить"));
        // the first press shows the controls, the second reaches the ad
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Api.waitFor(() -> latestDialog() != null);
        assertEquals("Выйти из плеера?", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Api.waitFor(player::isFinishing);
    }

    @Test
    public void statEventsAndTheGemiusPingReachTheCountersThroughLoopj() {
        SytarioStat.setVideo(play);
        SytarioStat.call(1);
        SytarioStat.timeProgress(6000);
        SytarioStat.call(21);
        Access.self.callGemius(5);
        Api.waitFor(() -> ads.count("stats.example/counter/?") == 3 && ads.count("gemius.example/redot.gif?id=ch5") == 1);
        for (String e : new String[]{"1", "11", "21"}) {
            assertTrue(ads.requests().toString(), ads.requests().stream().anyMatch(r -> r.contains("e=" + e + "&")
                    && r.contains("partner_id=local") && r.contains("v=" + play.src_id + "&")));
        }
    }
}
