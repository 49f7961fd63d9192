package ru.sytario.start;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.sytario.Api;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.mobilelib.activity.AgreementActivity;
import ru.sytario.mobilelib.activity.MobileProductActivity;
import ru.sytario.mobilelib.activity.MobileSearchActivity;
import ru.sytario.mobilelib.activity.SettingsActivity;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.sytarioMobile.ChannelMobileActivity;
import ru.sytario.sytarioMobile.MainMobileActivity;
import ru.sytario.sytarioMobile.R;

/**
 * The phone start: the launcher (SplashActivity) on a phone, followed to the phone interface and
 * on through its screens as a user reaches them (phone-N-name.png). Not part of the test run; see
 * the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = MediaHost.Video.class)
public class PhoneStart {
    private int shot;
    private ActivityController<MainMobileActivity> homeScreen;
    private Activity shown;

    @Test
    public void start() throws Exception {
        Activity splash = Screen.launch();
        show(splash, "splash");
        homeScreen = Screen.open(splash, MainMobileActivity.class);
        MainMobileActivity home = homeScreen.get();
        settle(3000);
        // the agreement opens over the home screen
        show(follow(home, AgreementActivity.class), "agreement");
        back();
        show(home, "home");

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        show(home, "drawer");
        drawer.closeDrawer(GravityCompat.START, false);

        home.findViewById(R.id.channelNameAll).performClick();
        show(follow(home, ChannelMobileActivity.class), "channel");
        back();

        home.findViewById(R.id.cardView).performClick();
        show(follow(home, MobileProductActivity.class), "product");
        player();
        back();

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "сказ");
        show(start(MobileSearchActivity.class, search), "search");
        back();

        show(start(SettingsActivity.class, null), "settings");
    }

    /**
     * Play on the product screen shown: the player (phone-player.png), its controls shown by a tap.
     * Robolectric's MediaPlayer decodes (MediaHost.Video); the ad stand-in answers no ad.
     */
    private void player() throws Exception {
        shown.findViewById(R.id.btPlay).performClick();
        Intent play = Screen.started(shown, PlayerActivity.class);
        ApiVideo video = (ApiVideo) play.getSerializableExtra("object");
        MediaHost.media(video.id + "-720.mp4", video.duration_in_ms);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity player = screen.get();
        settle(3000);
        player.findViewById(R.id.video_fragment).performClick();
        settle(1000);
        Screen.show(player, "phone-player");
        // closed as the system closes it: its timer thread ends
        screen.pause().stop().destroy();
    }

    /** Opens the screen the activity starts next. */
    private Activity follow(Activity from, Class<? extends Activity> screen) {
        return start(screen, Screen.started(from, screen));
    }

    private Activity start(Class<? extends Activity> screen, Intent intent) {
        homeScreen.pause().stop();
        shown = Robolectric.buildActivity(screen, intent).setup().get();
        settle(3000);
        return shown;
    }

    /** Back from the screen shown to the home screen. */
    private void back() {
        shown.finish();
        homeScreen.restart().resume();
        settle(300);
    }

    /** Runs the main looper while the loads and images arrive. */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        Api.waitFor(() -> System.currentTimeMillis() > end);
    }

    private void show(Activity activity, String name) throws Exception {
        Screen.show(activity, "phone-" + ++shot + "-" + name);
    }
}
