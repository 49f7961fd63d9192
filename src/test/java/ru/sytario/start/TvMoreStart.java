/*
 * Drives the TV app from its launcher to the main browse screen, then through search, profile,
 * settings and the agreement, drawing each to a PNG. One favourite and one history entry are added
 * before the start. Each screen after the main one is opened from the next intent the main
 * activity starts. Between visits the main controller is paused and resumed to return to the
 * browse screen.
 */
package ru.sytario.start;

import android.app.Activity;
import android.view.View;

import androidx.leanback.app.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ru.sytario.Api;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.SearchActivity;
import ru.sytario.atvlib.View.profile.ProfileActivity;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.main.MainActivity;
import ru.sytario.main.MainFragment;
import ru.sytario.main.R;

/**
 * The TV start followed to the search (query "весёл"), the profile, the settings and the agreement.
 * Not part of the test run; see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvMoreStart {

    @Test
    public void start() throws Exception {
        GlobalVar.GlobalVars().addFav("fav", "1002");
        GlobalVar.GlobalVars().addFav("history", "1010");
        ActivityController<MainActivity> back = Screen.tvMain();
        MainActivity main = back.get();
        MainFragment browse = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Clicks wait until the rows hold "Профиль", so the browse rows are filled first.
        Api.waitFor(() -> Screen.texts(browse.getView()).contains("Профиль"));

        browse.getTitleViewAdapter().getSearchAffordanceView().performClick();
        Activity search = Screen.open(main, SearchActivity.class).get();
        SearchFragment results = (SearchFragment) search.getFragmentManager().findFragmentById(android.R.id.content);
        // Passing true submits the query at once, so results load without typing.
        results.setSearchQuery("весёл", true);
        show(search, "tv-3-search", "Весёлые истории");

        // Pausing and resuming the main screen stands for coming back from the screen just opened.
        back.pause().resume();
        browse.setSelectedPosition(4);
        Screen.click(browse.getView(), "Мой профиль");
        show(Screen.open(main, ProfileActivity.class).get(), "tv-4-profile", "Кот на крыше");
        back.pause().resume();
        Screen.click(browse.getView(), "Настройки");
        show(Screen.open(main, SettingsActivity.class).get(), "tv-5-settings", "Родительский контроль");
        back.pause().resume();
        Screen.click(browse.getView(), "Соглашение");
        // No new activity is opened here: the agreement is drawn over the main screen itself.
        show(main, "tv-6-agreement", "Пользовательское соглашение");
    }

    /** Shows the screen once it holds the text and its images had time to load. */
    private static void show(Activity activity, String name, String text) throws Exception {
        View decor = activity.getWindow().getDecorView();
        try {
            Api.waitFor(() -> Screen.texts(decor).stream().anyMatch(t -> t.startsWith(text)));
            long end = System.currentTimeMillis() + 1500;
            // Api.waitFor keeps running the main looper, so this 1500 ms pause lets the images
            // arrive.
            Api.waitFor(() -> System.currentTimeMillis() > end);
        } finally {
            // Drawing in finally writes the PNG even when the text never appears, showing what was
            // on screen instead.
            Screen.show(activity, name);
        }
    }
}
