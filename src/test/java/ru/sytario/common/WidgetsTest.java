/*
 * Checks that the phone's RecyclerView widgets (Grid, ListVertical, ListHorizontal) handle D-pad
 * keys and early focus requests. Each test builds a real activity with Robolectric, waits with
 * Api.waitFor for server data to fill the views, then sends down-key events made by key() and
 * asserts that dispatchKeyEvent consumed them. idle() moves the main looper's clock forward, so
 * timing-dependent focus paths can be forced. One test switches on touch mode, and the @After
 * method switches it off again.
 */
package ru.sytario.common;

import static android.view.KeyEvent.*;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.widget.Grid;
import ru.sytario.common.widget.ListHorizontal;
import ru.sytario.common.widget.ListVertical;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.activity.MobileSearchActivity;
import ru.sytario.mobilelib.holders.VideoHolder;
import ru.sytario.start.Screen;
import ru.sytario.sytarioMobile.MainMobileActivity;

/** The phone's lists and grid driven by keys (a D-pad or a keyboard). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class WidgetsTest {

    @After
    public void hostDefault() {
        // Touch mode is instrumentation-wide, so leaving it on would change how focus behaves in
        // later tests.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void searchGridKeys() {
        // a phone in touch mode: a tap on the grid gives it focus, and its items take none
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // A SEARCH intent with the term "сказ" as the query; the activity fills its result grid
        // from the server.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "сказ");
        MobileSearchActivity search = Robolectric.buildActivity(MobileSearchActivity.class, query).setup().get();
        Grid grid = search.findViewById(R.id.searchResult);
        // Waits until at least two result views exist, so the grid has items to move between.
        Api.waitFor(() -> grid.getChildCount() > 1);
        assertTrue(grid.requestFocus());
        assertTrue(grid.dispatchKeyEvent(key(KEYCODE_DPAD_LEFT)));
        assertTrue(grid.dispatchKeyEvent(key(KEYCODE_DPAD_UP)));

        // the results in a grid whose layout manager comes from its attributes, as a layout sets it
        Grid xml = new Grid(search, Robolectric.buildAttributeSet()
                .addAttribute(androidx.recyclerview.R.attr.layoutManager, GridLayoutManager.class.getName())
                .addAttribute(androidx.recyclerview.R.attr.spanCount, "4").build());
        // The new grid shares the first grid's adapter, so it shows the same results; the original
        // grid is hidden and no longer shows.
        xml.setAdapter(grid.getAdapter());
        grid.setVisibility(View.GONE);
        ((ViewGroup) grid.getParent()).addView(xml, MATCH_PARENT, MATCH_PARENT);
        Api.waitFor(() -> xml.getChildCount() > 1);
        // A click on the item at position 1 puts it in focus; the wait lets the layout pass finish
        // before the key is sent.
        xml.findViewHolderForAdapterPosition(1).itemView.performClick();
        Api.waitFor(() -> !xml.isLayoutRequested());
        assertTrue(xml.dispatchKeyEvent(key(KEYCODE_DPAD_LEFT)));
    }

    @Test
    public void homeListsKeysAndFocus() {
        // The activity is built from the intent that Screen.started returns for MainMobileActivity
        // after the launch screen.
        MainMobileActivity home = Robolectric.buildActivity(MainMobileActivity.class,
                Screen.started(Screen.launch(), MainMobileActivity.class)).setup().get();
        ViewGroup content = home.findViewById(android.R.id.content);
        // A one-slot array, so the anonymous loader can store its result in a local that must stay
        // effectively final.
        DataObject[][] videos = new DataObject[1][];
        ApiChannel.getCatalogAll(111).load(new DataSource.LoaderAll() {
            public void onLoad(DataObject[] all) { videos[0] = all; }
            public void onError(int code) { }
        });
        ListVertical channels = home.findViewById(R.id.channelsList);
        Api.waitFor(() -> channels.getAdapter() != null && videos[0] != null);
        DataObject[] items = videos[0];

        // a left neighbour named that this screen does not have
        channels.setNextFocusLeftId(R.id.searchResult);
        assertTrue(channels.dispatchKeyEvent(key(KEYCODE_DPAD_LEFT)));

        // focus asked for over a second before the list has its adapter, and not laid out at first
        ListVertical list = new ListVertical(home);
        list.setLayoutManager(new LinearLayoutManager(home));
        list.focus();
        idle(1500);
        // The adapter gets items[1]'s id, and the wait below expects position 1 to take focus once
        // the list is attached.
        list.setAdapter(new ApiViewAdapter<>(items, null, VideoHolder.class, items[1].getId(), false));
        // A short extra idle, so the list receives its adapter and is laid out only later, when it
        // is added to the content view.
        idle(150);
        content.addView(list);
        Api.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null
                && list.findViewHolderForAdapterPosition(1).itemView.isFocused());

        // right on the next-to-last item of a row whose last item is not laid out
        content.removeView(list);
        ListHorizontal row = new ListHorizontal(home);
        LinearLayoutManager manager = new LinearLayoutManager(home, LinearLayoutManager.HORIZONTAL, false);
        row.setLayoutManager(manager);
        row.setAdapter(new ApiViewAdapter<>(items, null, VideoHolder.class, 0, false));
        // 100 dp in pixels. At this config's xxhdpi (density 3), item = 300 px, so the row below
        // is 450 px wide.
        int item = Math.round(100 * home.getResources().getDisplayMetrics().density); // a video, margins too
        content.addView(row, item * 3 / 2, WRAP_CONTENT);
        // Item 1 starts at 150 px and ends at 450 px, exactly the row's right edge, so item 2 gets
        // no layout, as the assertNull confirms.
        manager.scrollToPositionWithOffset(1, item / 2);
        Api.waitFor(() -> row.findViewHolderForAdapterPosition(1) != null);
        assertNull(row.findViewHolderForAdapterPosition(2));
        row.findViewHolderForAdapterPosition(1).itemView.performClick();
        Api.waitFor(() -> !row.isLayoutRequested());
        // RIGHT from item 1 must be consumed, and it must bring item 2 into layout.
        assertTrue(row.dispatchKeyEvent(key(KEYCODE_DPAD_RIGHT)));
        Api.waitFor(() -> row.findViewHolderForAdapterPosition(2) != null);
    }

    /**
     * Only the ACTION_DOWN half of a key press is built; no ACTION_UP is ever sent.
     */
    private static KeyEvent key(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    /**
     * Advances Robolectric's main-looper clock by ms, running each task that falls due within that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
