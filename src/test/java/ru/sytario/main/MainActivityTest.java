/*
 * Checks the TV main browse screen: its five rows, their contents, card clicks, and the exit
 * paths. The @Before method opens the main screen and waits until the fragment's adapter holds
 * five rows, rows 0 and 1 are filled and the "Комедии" card is drawn. The row(), items() and
 * cards() helpers look the fragment up again on each call, and click() finds a card by its text
 * only within the rows view.
 */
package ru.sytario.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.sytario.Api;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.TextModel;
import ru.sytario.main.controllers.ChannelActivity;
import ru.sytario.start.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MainActivityTest {
    private MainActivity main;
    private ArrayObjectAdapter rows;

    /**
     * The app's start: the launcher, followed to the main screen, until its rows are filled.
     */
    @Before
    public void start() {
        main = Screen.tvMain().get();
        MainFragment fragment = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Five rows, at least two items in the cinema row and at least one slider in row 0.
        Api.waitFor(() -> fragment.getAdapter() != null && fragment.getAdapter().size() == 5
                && row(1).getAdapter().size() > 1 && row(0).getAdapter().size() > 0);
        rows = (ArrayObjectAdapter) fragment.getAdapter();
        // The rows can be filled before their cards are drawn, so the test also waits for a card's
        // text to be on screen.
        Api.waitFor(() -> Screen.card(cards(), "Комедии") != null);
    }

    /**
     * The rows part of the browse screen (not its headers).
     */
    private View cards() {
        // Only the rows view, so header names such as "Кино" are never matched by click().
        return ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment)).getRowsFragment().getView();
    }

    private ListRow row(int i) {
        return (ListRow) ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment)).getAdapter().get(i);
    }

    private List<Object> items(int i) {
        List<Object> items = new ArrayList<>();
        // Copies row i's items in adapter order, so tests can index them directly.
        for (int n = 0; n < row(i).getAdapter().size(); n++) items.add(row(i).getAdapter().get(n));
        return items;
    }

    @Test
    public void rowsOfSlidersChannelsAndProfile() {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) headers.add(row(i).getHeaderItem().getName());
        assertEquals(List.of("Новое", "Кино", "Мультфильмы", "Служебный", "Профиль"), headers);

        List<Object> sliders = items(0);
        assertEquals(4, sliders.size());
        assertEquals("Весёлый трамвай", ((ApiSlider) sliders.get(0)).name);

        List<Object> cinema = items(1);
        assertTrue(cinema.get(0) instanceof ApiProduct);
        TextModel last = (TextModel) cinema.get(cinema.size() - 1);
        // The cinema row ends with a text item that opens ChannelActivity for channel 5.
        assertEquals(5, last.id);
        assertEquals(ChannelActivity.class, last.runClass);

        List<Object> profile = items(4);
        assertEquals(4, profile.size());
        // The profile row's fourth item is the action with id 3.
        assertEquals(3, ((IconAction) profile.get(3)).id);
        // the cards show the server's titles
        assertTrue(Screen.texts(cards()).contains("Комедии"));
    }

    /**
     * Channels as the server might send them, with no Person channel or with two.
     */
    @Test
    public void channelsWithNoOrTwoPersonsGetARowEach() {
        MainFragment fragment = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Calling onLoad directly replaces the channel rows. Channels 5 and 7 give two rows
        // between the fixed "Новое" and "Профиль", and "Служебный" is gone.
        fragment.onLoad(new ApiChannel[]{ApiChannel.get(5), ApiChannel.get(7)});
        assertEquals(List.of("Новое", "Кино", "Мультфильмы", "Профиль"), headers(fragment));
        // Channel 9 listed twice adds no header of its own; only channel 5's "Кино" appears
        // between the fixed rows.
        fragment.onLoad(new ApiChannel[]{ApiChannel.get(9), ApiChannel.get(5), ApiChannel.get(9)});
        assertEquals(List.of("Новое", "Кино", "Профиль"), headers(fragment));
    }

    private static List<String> headers(MainFragment fragment) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < fragment.getAdapter().size(); i++)
            headers.add(((ListRow) fragment.getAdapter().get(i)).getHeaderItem().getName());
        return headers;
    }

    @Test
    public void cardClicksOpenWhatTheItemNames() {
        click("Комедии");
        Intent details = Screen.started(main, DetailActivity.class);
        // A catalog card opens the details screen with the ApiProduct serialized under "Catalog".
        assertEquals(601, ((ApiProduct) details.getSerializableExtra("Catalog")).id);

        click("Весёлый трамвай");
        // A slider card opens playback of video 1001 in catalog 111.
        Intent play = Screen.started(main, LBPlaybackActivity.class);
        assertEquals(111, play.getIntExtra(LBPlaybackActivity.CATALOG, 0));
        assertEquals(1001, play.getIntExtra(LBPlaybackActivity.VIDEO, 0));

        click("Кино");
        // A channel card opens the channel screen with its id under "channel_id".
        Intent channel = Screen.started(main, ChannelActivity.class);
        assertEquals(5, channel.getIntExtra("channel_id", 0));
    }

    @Test
    public void backInTheHeadersAsksThenExits() {
        // focus in the headers (Robolectric's activity keeps its own current focus)
        ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment))
                .getHeadersFragment().getVerticalGridView().requestFocus();
        // Copies the window's real focused view into the shadow, so the activity's back handling
        // sees focus in the headers.
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first Back only shows the hint toast, and the activity stays open.
        assertEquals("Чтобы выйти\nнажмите еще раз кнопку назад", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theExitIconExits() {
        ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment)).setSelectedPosition(4);
        click("Выход");
        Api.waitFor(() -> main.isFinishing());
    }

    /**
     * Clicks the card that shows the text.
     */
    private void click(String text) {
        Screen.click(cards(), text);
    }
}
