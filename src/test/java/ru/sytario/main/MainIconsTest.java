/*
 * Robolectric tests drive the TV main screen built by Screen.tvMain. Each test first waits in
 * start until the browse fragment has its five rows. It then reaches another screen through the
 * search orb, a profile icon or the recommendations service, and checks the intents that screen
 * starts. The icon helper selects row position 4 before clicking a title, and item reads one card
 * out of a ListRow. The settings test shares static state with LBPlayerActivity.bMustRestart and
 * with the GlobalVar preferences, so it resets bMustRestart and the androidTV preference between
 * its cases.
 */
package ru.sytario.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.sytario.Api;
import ru.sytario.atvlib.View.AgreementActivity;
import ru.sytario.atvlib.View.AgreementFragment;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.SettingsFragment;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.playback.SearchActivity;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.atvlib.View.preference.AgeActivity;
import ru.sytario.atvlib.View.profile.ProfileActivity;
import ru.sytario.atvlib.View.profile.ProfileFragment;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.atvlib.recommendation.UpdateRecommendationsService;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.ProfileItem;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.start.Screen;

/**
 * The main screen's search orb, its profile icons and the recommendations it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MainIconsTest {
    /**
     * The activity and its browse fragment are rebuilt by start before every test.
     */
    private MainActivity main;
    private MainFragment fragment;

    @Before
    public void start() {
        main = Screen.tvMain().get();
        fragment = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Five rows means the adapter has been filled from the API; the tests index rows and click
        // icons, so they must not run before this.
        Api.waitFor(() -> fragment.getAdapter() != null && fragment.getAdapter().size() == 5);
    }

    /** Clicks the profile icon with the title, as the D-pad centre would. */
    private void icon(String title) {
        // Position 4 is the fifth and last row; selecting it first brings that row into the browse
        // list, where Screen.click looks for the title.
        fragment.setSelectedPosition(4);
        Screen.click(fragment.getView(), title);
    }

    /**
     * The row at index row is cast to ListRow, so any other row type at that position throws
     * ClassCastException.
     */
    private static Object item(ObjectAdapter rows, int row, int i) {
        return ((ListRow) rows.get(row)).getAdapter().get(i);
    }

    @Test
    public void searchOrbAndKeyOpenTheSearchWhoseResultsPlayOrOpenDetails() {
        fragment.getTitleViewAdapter().getSearchAffordanceView().performClick();
        // Clicking the orb must have started SearchActivity from main; Screen.open builds that
        // started activity.
        SearchActivity search = Screen.open(main, SearchActivity.class).get();
        SearchFragment results = (SearchFragment) search.getFragmentManager().findFragmentById(android.R.id.content);
        // The true argument submits the query at once instead of only filling the search box.
        results.setSearchQuery("весёл", true);
        ObjectAdapter rows = ((SearchFragment.SearchResultProvider) results).getResultsAdapter();
        // Two result rows are expected for this query; waiting for the catalog card as well makes
        // sure the rows are drawn before anything is clicked.
        Api.waitFor(() -> rows.size() == 2);
        Api.waitFor(() -> Screen.card(results.getView(), "Весёлые истории") != null);

        Screen.click(results.getView(), "Весёлый трамвай");
        // A video result starts playback with int extras: video 1001 in catalog 111.
        Intent play = Screen.started(search, LBPlaybackActivity.class);
        assertEquals(1001, play.getIntExtra(LBPlaybackActivity.VIDEO, 0));
        assertEquals(111, play.getIntExtra(LBPlaybackActivity.CATALOG, 0));

        Screen.click(results.getView(), "Весёлые истории");
        // A catalog result opens details instead and carries the whole ApiCatalog as the
        // serializable "Catalog" extra.
        Intent details = Screen.started(search, VideoDetailsActivity.class);
        assertEquals(221, ((ApiCatalog) details.getSerializableExtra("Catalog")).id);

        // the search key of the other TV screens (the framework calls onSearchRequested)
        assertTrue(search.onSearchRequested());
        // The search screen starts a new SearchActivity from itself.
        Screen.started(search, SearchActivity.class);
    }

    @Test
    public void profileShowsTheFavouriteSetsAndPlaysACard() {
        // One id goes into "fav" and two into "history" before the profile opens, so the rows can
        // be told apart by size and order.
        GlobalVar.GlobalVars().addFav("fav", "1002");
        GlobalVar.GlobalVars().addFav("history", "1010");
        GlobalVar.GlobalVars().addFav("history", "1019");
        icon("Мой профиль");
        ProfileActivity profile = Screen.open(main, ProfileActivity.class).get();
        ProfileFragment rows = (ProfileFragment) profile.getFragmentManager().findFragmentById(R.id.profile_fragment);
        // Row 2 holds one placeholder rather than nothing, and row 1 holds both history ids;
        // waiting on both sizes means every row has loaded.
        Api.waitFor(() -> ((ListRow) rows.getAdapter().get(2)).getAdapter().size() == 1
                && ((ListRow) rows.getAdapter().get(1)).getAdapter().size() == 2);
        assertEquals("Избранное видео", ((ListRow) rows.getAdapter().get(0)).getHeaderItem().getName());
        assertEquals(1002, ((ApiVideo) item(rows.getAdapter(), 0, 0)).id);
        // History keeps the order of addFav: 1010 at index 0, 1019 at index 1.
        assertEquals(1019, ((ApiVideo) item(rows.getAdapter(), 1, 1)).id);
        // Row 2's only item is the empty placeholder, keyed "next".
        assertEquals("next", ((ProfileItem.ProfileItemEmpty) item(rows.getAdapter(), 2, 0)).key);
        // the wide placeholder's card, given a video instead, is an ordinary card again
        String none = "Вы еще не отложили ни одно видео для дальнейшего просмотра.";
        // Waits until the placeholder's message is drawn, so that the swap below replaces a
        // rendered wide card.
        Api.waitFor(() -> Screen.texts(rows.getView()).contains(none));
        ((DataObjectAdapter) ((ListRow) rows.getAdapter().get(2)).getAdapter()).setData(new DataObject[]{(ApiVideo) item(rows.getAdapter(), 0, 0)});
        // The row's grid view holds the card views; its single child must lose the placeholder
        // text after the data is replaced.
        ViewGroup row = ((ListRowPresenter.ViewHolder) rows.getRowsFragment().findRowViewHolderByPosition(2)).getGridView();
        Api.waitFor(() -> row.getChildCount() == 1 && !Screen.texts(row).contains(none));
        // An ordinary card is R.dimen.global_width pixels wide, unlike the wide placeholder.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.global_width), row.getChildAt(0).getWidth());

        Screen.click(rows.getView(), "Кот на крыше");
        // The favourite card plays video 1002 in catalog 111.
        Intent play = Screen.started(profile, LBPlaybackActivity.class);
        assertEquals(1002, play.getIntExtra(LBPlaybackActivity.VIDEO, 0));
        assertEquals(111, play.getIntExtra(LBPlaybackActivity.CATALOG, 0));
    }

    @Test
    public void agreementShowsTheAppsTextScrollsAndCloses() {
        icon("Соглашение");
        // The icon commits a fragment transaction; executing it now makes AgreementFragment
        // findable in main_frame right away.
        main.getFragmentManager().executePendingTransactions();
        AgreementFragment agreement = (AgreementFragment) main.getFragmentManager().findFragmentById(R.id.main_frame);
        TextView text = agreement.getView().findViewById(R.id.agreementText);
        // The agreement text loads asynchronously, so the test waits for its heading.
        Api.waitFor(() -> text.getText().toString().startsWith("Пользовательское соглашение"));
        View ok = agreement.getView().findViewById(R.id.btOK);
        // a press and its release: one step
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // D-pad keys are dispatched to the OK button, yet the text view is what scrolls: one down
        // step leaves it at GlobalVar.scaleVal(36).
        assertEquals(GlobalVar.scaleVal(36), text.getScrollY());
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Only the up press was sent, without its release, and the text is already back at 0, so
        // up acts on ACTION_DOWN.
        assertEquals(0, text.getScrollY());
        ok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on the button pops the fragment; executing pending transactions applies the pop
        // before the check.
        main.getFragmentManager().executePendingTransactions();
        assertFalse(main.getFragmentManager().findFragmentById(R.id.main_frame) instanceof AgreementFragment);
        // the main screen is back with its rows
        assertTrue(fragment.isVisible());

        // AgreementActivity is also tested on its own: its OK button finishes it.
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        activity.findViewById(R.id.btOK).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAskToRestartTheAppOrThePlayerAndLeadToTheAgeLimit() {
        icon("Настройки");
        // The same intent builds a fresh SettingsActivity for each case below.
        Intent intent = Screen.started(main, SettingsActivity.class);

        // leaving unchanged restarts nothing
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.onBackPressed();
        assertNull(shadowOf(settings).getResultIntent());
        // Back without any change sets no result and leaves the player's restart flag false.
        assertFalse(LBPlayerActivity.bMustRestart);

        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment prefs = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_preferences);
        ((ListPreference) prefs.findPreference("qq")).setValue("360");
        settings.onBackPressed();
        // Changing the quality list to "360" makes back return a result with action 100 and sets
        // LBPlayerActivity.bMustRestart.
        assertEquals(100, shadowOf(settings).getResultIntent().getIntExtra("action", 0));
        assertTrue(LBPlayerActivity.bMustRestart);
        // bMustRestart is static, so it is reset here; otherwise it would carry into the next
        // cases and into other tests.
        LBPlayerActivity.bMustRestart = false;

        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        prefs = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_preferences);
        ListView list = prefs.getView().findViewById(android.R.id.list);
        // The preference list gets its adapter after layout; clicking before then would reach no
        // item.
        Api.waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 2, 2);
        // The AgeActivity start is read from the application's started activities, not from the
        // settings activity's.
        Intent age = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AgeActivity.class.getName(), age.getComponent().getClassName());
        ((CheckBoxPreference) prefs.findPreference("androidTV")).setChecked(true);
        settings.onBackPressed();
        // A changed androidTV box makes back ask for confirmation; the positive button starts
        // SplashActivity and finishes the settings.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.started(settings, SplashActivity.class);
        assertTrue(settings.isFinishing());

        // the restart refused: the flag goes back and the settings close
        GlobalVar.GlobalVars().setPrefBoolean("androidTV", false);
        // The stored value goes back to false so that ticking the box again counts as a change.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        prefs = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_preferences);
        ((CheckBoxPreference) prefs.findPreference("androidTV")).setChecked(true);
        settings.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the negative button posted before the preference
        // and finishing are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GlobalVar.GlobalVars().getPrefBoolean("androidTV"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void recommendationsOfTheSlidersOpenTheirVideo() {
        // Creating MainActivity started UpdateRecommendationsService; the test takes that intent
        // and runs the service synchronously with handleIntent.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(UpdateRecommendationsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(UpdateRecommendationsService.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(4, shadowOf(manager).size());
        // The notification id 501 is also the slider's id and the NOTIFICATION_ID extra of the
        // intent its content intent opens.
        Intent open = shadowOf(shadowOf(manager).getNotification(501).contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(501, ((ApiSlider) open.getSerializableExtra(DetailActivity.SLIDER)).id);
        assertEquals(501, open.getIntExtra(DetailActivity.NOTIFICATION_ID, 0));

        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        // DetailActivity built from that intent starts playback right away: video 1001 in catalog
        // 111.
        Intent play = Screen.started(details, LBPlaybackActivity.class);
        assertEquals(1001, play.getIntExtra(LBPlaybackActivity.VIDEO, 0));
        assertEquals(111, play.getIntExtra(LBPlaybackActivity.CATALOG, 0));
    }
}
