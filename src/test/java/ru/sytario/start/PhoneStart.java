package ru.sytario.start;

import static org.robolectric.Shadows.shadowOf;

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
import ru.sytario.main.SplashActivity;
import ru.sytario.mobilelib.activity.MobileSearchActivity;
import ru.sytario.mobilelib.activity.SettingsActivity;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.mobile.Decoder;
import ru.sytario.sytarioMobile.MainMobileActivity;
import ru.sytario.sytarioMobile.R;

/**
 * The phone start: the launcher (SplashActivity) on a phone, followed to the phone interface and
 * on through its screens as a user reaches them (phone-N-name.png). Not part of the test run; see
 * the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = Decoder.class)
public class PhoneStart {
    private int shot;
    private ActivityController<MainMobileActivity> homeScreen;
    private Activity shown;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(splash, "splash");
        Api.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        homeScreen = Robolectric.buildActivity(MainMobileActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainMobileActivity home = homeScreen.get();
        settle(3000);
        // the agreement opens over the home screen
        show(follow(home), "agreement");
        back();
        show(home, "home");

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        show(home, "drawer");
        drawer.closeDrawer(GravityCompat.START, false);

        home.findViewById(R.id.channelNameAll).performClick();
        show(follow(home), "channel");
        back();

        home.findViewById(R.id.cardView).performClick();
        show(follow(home), "product");
        player();
        back();

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "сказ");
        show(start(search.setClass(home, MobileSearchActivity.class)), "search");
        back();

        show(start(new Intent(home, SettingsActivity.class)), "settings");
    }

    /**
     * Play on the product screen shown: the player (phone-player.png), its controls shown by a tap.
     * Robolectric's MediaPlayer decodes (Decoder); the ad stand-in answers no ad.
     */
    private void player() throws Exception {
        shown.findViewById(R.id.btPlay).performClick();
        settle(500);
        Intent play = shadowOf(shown).getNextStartedActivity();
        ApiVideo video = (ApiVideo) play.getSerializableExtra("object");
        Decoder.media(video.id + "-720.mp4", video.duration_in_ms);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        Decoder.surface(player.findViewById(R.id.Video));
        settle(3000);
        player.findViewById(R.id.video_fragment).performClick();
        settle(1000);
        Screen.show(player, "phone-player");
        player.finish();
    }

    /** Opens the screen the activity started last. */
    private Activity follow(Activity from) {
        settle(500);
        return start(shadowOf(from).getNextStartedActivity());
    }

    private Activity start(Intent intent) {
        homeScreen.pause().stop();
        shown = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        settle(3000);
        return shown;
    }

    /** Back from the screen shown to the home screen. */
    private void back() {
        shown.finish();
        homeScreen.restart().resume();
        settle(300);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
