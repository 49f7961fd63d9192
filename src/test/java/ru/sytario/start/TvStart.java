package ru.sytario.start;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.sytario.Api;
import ru.sytario.main.MainActivity;
import ru.sytario.main.SplashActivity;

/**
 * The TV start: the launcher (SplashActivity) on a 1080p television, followed to the main screen.
 * Not part of the test run; see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvStart {

    @Test
    public void start() throws Exception {
        Activity splash = Screen.launch();
        Screen.show(splash, "tv-1-splash");
        Activity main = Screen.open(splash, MainActivity.class).get();
        View decor = main.getWindow().getDecorView();
        // rows filled and the visible card images loaded
        try {
            Api.waitFor(() -> Screen.texts(decor).contains("Профиль") && imagesLoaded(decor));
        } finally {
            Screen.show(main, "tv-2-main");
        }
    }

    private static boolean imagesLoaded(View view) {
        if (view instanceof ImageCardView && view.isShown()) {
            ImageView image = ((ImageCardView) view).getMainImageView();
            return image.getDrawable() != null;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!imagesLoaded(((ViewGroup) view).getChildAt(i))) return false;
        return true;
    }
}
