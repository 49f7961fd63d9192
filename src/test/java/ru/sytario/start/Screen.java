package ru.sytario.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ru.sytario.Api;
import ru.sytario.main.MainActivity;
import ru.sytario.main.SplashActivity;

/**
 * The app's start on the host and the screens it reaches: the launcher, the next screen started,
 * the clickable card around a text; what the start commands show of a screen: a PNG of its window
 * (target/screens/NAME.png) and the texts of its visible views.
 */
public class Screen {

    /**
     * The launcher (SplashActivity) as the device's home starts it: on a television (qualifier
     * "television") the TV's launcher, the host in television mode; else the phone's launcher.
     */
    public static SplashActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        boolean tv = (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
        if (tv) television(app);
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** The TV start: the launcher followed to the main screen it opens. */
    public static ActivityController<MainActivity> tvMain() {
        return open(launch(), MainActivity.class);
    }

    /** The next start of the screen by the activity, once it comes (other starts are passed over). */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        Api.waitFor(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** The screen, set up from its next start by the activity. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup();
    }

    /** The clickable view around the text view that holds the text, or null. */
    public static View card(View root, String text) {
        return clickable(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** Clicks the card around the text once it is there. */
    public static void click(View root, String text) {
        Api.waitFor(() -> card(root, text) != null);
        card(root, text).performClick();
    }

    /** The clickable view around the first view that is the target, or null. */
    public static View clickable(View view, Predicate<View> target) {
        if (target.test(view))
            for (View card = view; card.getParent() instanceof View; card = (View) card.getParent())
                if (card.hasOnClickListeners()) return card;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), target);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The host's part of a television: Robolectric's UiModeManager does not follow the
     * "television" qualifier, so its mode is set here; and a TV has no touch mode.
     */
    public static void television(Context context) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Writes the PNG and prints the screen's name, file and texts.
     */
    public static void show(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + file);
        for (String text : texts(decor)) System.out.println("   " + text);
    }
}
