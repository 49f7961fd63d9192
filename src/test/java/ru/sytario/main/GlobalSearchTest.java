/*
 * Checks that the app's global-search hooks work on a TV. Suggestions are queried from the
 * manifest-declared provider through the ContentResolver. The launcher is then opened with the
 * global-search intent, and the test checks that it starts playback of the picked video and
 * finishes itself.
 */
package ru.sytario.main;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.start.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class GlobalSearchTest {

    /**
     * The system asks the provider (from the manifest) for suggestions; a picked one goes to the
     * launcher with the global-search action, which plays the video.
     */
    @Test
    public void suggestionsOfTheApiSearchOpenThePlayerThroughTheSplash() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Authority ru.sytario.main, then search/ and the platform's suggest-query path segment.
        Uri suggest = Uri.parse("content://ru.sytario.main/search/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The term is the only selection argument for the selection " ?". "весёл" matches titles
        // that start with a capital letter.
        Cursor cursor = resolver.query(suggest, null, " ?", new String[]{"весёл"}, null);
        List<String> found = new ArrayList<>();
        while (cursor.moveToNext())
            found.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))
                    + " " + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Each row is its intent data id, a space and its first text line; the four matches come
        // back in this order.
        assertEquals(List.of("1001 Весёлый трамвай", "1015 Весёлые истории. Встреча",
                "1016 Весёлые истории. Поход", "1017 Весёлые истории. Праздник"), found);
        cursor.close();
        // An empty term yields no suggestions at all.
        cursor = resolver.query(suggest, null, " ?", new String[]{""}, null);
        assertEquals(0, cursor.getCount());
        cursor.close();

        // the system's intent: the searchable's action and data with the picked row's id appended
        Intent picked = new Intent(RuntimeEnvironment.getApplication().getString(R.string.global_search),
                Uri.parse("content://ru.sytario.main/video/1016"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, picked).setup().get();
        Intent play = Screen.started(splash, LBPlaybackActivity.class);
        assertEquals(1016, play.getIntExtra(LBPlaybackActivity.VIDEO, 0));
        // The splash resolves video 1016 to catalog 221 and passes both ids to the player screen.
        assertEquals(221, play.getIntExtra(LBPlaybackActivity.CATALOG, 0));
        assertTrue(splash.isFinishing());
    }
}
