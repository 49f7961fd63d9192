package ru.sytario.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import ru.sytario.Api;
import ru.sytario.mobile.Phone;
import ru.sytario.sytarioMobile.MainMobileActivity;

/**
 * The start of the phone interface on this machine: the replacement API server, the splash's
 * loads, then the phone screens one after another as a user reaches them. Each screen is written
 * to target/screens/phone-*.png and its texts are printed.
 * Run: mvn -B test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    private int shot;
    private ActivityController<MainMobileActivity> homeScreen;
    private Activity shown;

    @Test
    public void start() throws Exception {
        Phone.loadAsSplash();
        homeScreen = Robolectric.buildActivity(MainMobileActivity.class).setup();
        MainMobileActivity home = homeScreen.get();
        settle(3000);
        // the agreement opens over the home screen
        screen("agreement", follow(home));
        back();
        screen("home", home);

        DrawerLayout drawer = home.findViewById(ru.sytario.sytarioMobile.R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        screen("drawer", home);
        drawer.closeDrawer(GravityCompat.START, false);

        home.findViewById(ru.sytario.sytarioMobile.R.id.channelNameAll).performClick();
        screen("channel", follow(home));
        back();

        home.findViewById(ru.sytario.sytarioMobile.R.id.cardView).performClick();
        screen("product", follow(home));
        back();

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "сказ");
        screen("search", start(search.setClass(home, ru.sytario.mobilelib.activity.MobileSearchActivity.class)));
        back();

        screen("settings", start(new Intent(home, ru.sytario.mobilelib.activity.SettingsActivity.class)));
    }

    /** Opens the screen the activity started last. */
    private Activity follow(Activity from) {
        settle(500);
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(next);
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

    /** Runs the main looper and lets the loads and images arrive. */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        Api.waitFor(() -> System.currentTimeMillis() > end);
    }

    private void screen(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("phone-%d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + activity.getTitle() + ") -> " + file);
        for (String text : Phone.texts(root)) System.out.println("   " + text.replace('\n', ' '));
    }
}
