package ru.sytario.atvlib.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.VerticalGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import ru.sytario.Api;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.playback.SearchActivity;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.atvlib.View.rows.PageRowFragmentFactory;
import ru.sytario.atvlib.View.rows.ShelfFragmentRows;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.main.MainActivity;
import ru.sytario.main.MainFragment;
import ru.sytario.main.R;
import ru.sytario.main.controllers.ChannelActivity;
import ru.sytario.main.controllers.VerticalGridActivity;
import ru.sytario.start.Screen;

/**
 * The channel page, the catalog grid and the details screens, each reached from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvDetailsTest {
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void start() {
        main = (mainController = Screen.tvMain()).get();
        shown(main, "Кино");
    }

    @Test
    public void theChannelTileOpensTheChannelPage() throws Exception {
        click(main, "Кино");
        ActivityController<ChannelActivity> controller = Screen.open(main, ChannelActivity.class);
        ChannelActivity channel = controller.get();
        shown(channel, "Весёлый трамвай");
        show(channel, "tv-7-channel");
        BrowseFragment page = (BrowseFragment) channel.getFragmentManager().findFragmentById(R.id.channel_fragment);
        assertEquals("Кино", page.getTitle());
        // one header per root catalog but the tp 4 one
        assertEquals(List.of("Комедии", "Рекомендуем"), texts(channel, "Комедии", "Рекомендуем", "Архив"));
        // into the page: a row per child catalog
        page.startHeadersTransition(false);
        shown(channel, "Новые комедии");
        assertTrue(Screen.texts(channel.getWindow().getDecorView()).contains("Советские комедии"));
        // the page of the header chosen comes back when the screen is made again
        channel = controller.recreate().get();
        shown(channel, "Весёлый трамвай");
        page = (BrowseFragment) channel.getFragmentManager().findFragmentById(R.id.channel_fragment);
        // a catalog card selected: its parent's name becomes the title
        page.getOnItemViewSelectedListener().onItemSelected(null, ApiChannel.get(5).getCatalog(111), null, null);
        assertEquals("Комедии", page.getTitle());

        click(channel, "Весёлый трамвай");
        Intent details = Screen.started(channel, DetailActivity.class);
        assertEquals(1001, ((DataObject) details.getSerializableExtra("Catalog")).getId());
    }

    /**
     * Nothing in the app opens the grid (its only opener, ChannelFragment.FilterFragment, is never
     * made): it is started here with the extras it reads. Its video cards play in LBPlayerActivity
     * (TvPlayerTest.leanbackPlayerFromCatalogGrid).
     */
    @Test
    public void theCatalogGridOpensCatalogs() throws Exception {
        Intent intent = new Intent(main, VerticalGridActivity.class).putExtra("channel_id", 9).putExtra("category_id", 301);
        VerticalGridActivity grid = Robolectric.buildActivity(VerticalGridActivity.class, intent).setup().get();
        shown(grid, "Анна Смирнова: о себе");
        show(grid, "tv-10-grid");
        assertTrue(Screen.texts(grid.getWindow().getDecorView()).contains("Фильмы с Анной Смирновой"));

        click(grid, "Фильмы с Анной Смирновой");
        Intent details = Screen.started(grid, VideoDetailsActivity.class);
        assertEquals(311, ((ApiCatalog) details.getSerializableExtra("Catalog")).id);
    }

    @Test
    public void aProductOpensDetailsA() throws Exception {
        click(main, "Комедии");
        DetailActivity detail = Screen.open(main, DetailActivity.class).get();
        shown(detail, "Кот на крыше");
        show(detail, "tv-8-detail");
        List<String> texts = Screen.texts(detail.getWindow().getDecorView());
        for (String text : new String[]{"Комедии", "Смешные фильмы для всей семьи.",
                "Смотреть Смотреть сначала", "Все Серии", "Советские комедии"})
            assertTrue(text, texts.contains(text));
        // the background from array/bg is on the window
        assertTrue(BackgroundManager.getInstance(detail).isAttached());

        click(detail, "Смотреть\nСмотреть сначала");
        assertPlays(detail, 111, 0);
        click(detail, "Кот на крыше");
        assertPlays(detail, 111, 1002);
    }

    @Test
    public void aCatalogFoundBySearchOpensDetailsB() throws Exception {
        ((MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment))
                .getTitleViewAdapter().getSearchAffordanceView().performClick();
        SearchActivity search = Screen.open(main, SearchActivity.class).get();
        ((SearchFragment) search.getFragmentManager().findFragmentById(android.R.id.content)).setSearchQuery("Советские", true);
        shown(search, "Советские комедии");
        click(search, "Советские комедии");
        VideoDetailsActivity details = Screen.open(search, VideoDetailsActivity.class).get();
        shown(details, "Кот на крыше");
        show(details, "tv-9-video-details");
        List<String> texts = Screen.texts(details.getWindow().getDecorView());
        for (String text : new String[]{"Советские комедии", "Классика на все времена.", "16+",
                "Смотреть Смотреть сначала", "Все Серии", "Все серии"})
            assertTrue(text, texts.contains(text));

        click(details, "Смотреть\nСмотреть сначала");
        assertPlays(details, 111, 1001);
        click(details, "Кот на крыше");
        assertPlays(details, 111, 1002);
    }

    /**
     * Nothing in the app starts DetailsActivity; the video card of a channel page writes the
     * "OBJECT" it reads, so that intent is sent to it.
     */
    @Test
    public void detailsActivityShowsTheObject() {
        click(main, "Кино");
        ChannelActivity channel = Screen.open(main, ChannelActivity.class).get();
        shown(channel, "Весёлый трамвай");
        click(channel, "Весёлый трамвай");
        Intent intent = Screen.started(channel, DetailActivity.class).setClass(channel, DetailsActivity.class);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        shown(details, "Комедия о вагоновожатом.");
        assertTrue(Screen.texts(details.getWindow().getDecorView()).containsAll(List.of("Весёлый трамвай", "Советские комедии")));
        Api.waitFor(() -> BackgroundManager.getInstance(details).getDrawable() != null);
        // its image not found, the screen still comes in (the entrance transition ends)
        ApiVideo video = (ApiVideo) intent.getSerializableExtra(DetailsActivity.OBJECT);
        video.thumbnail += ".gone";
        DetailsActivity broken = Robolectric.buildActivity(DetailsActivity.class, intent.putExtra(DetailsActivity.OBJECT, video)).setup().get();
        VerticalGridView rows = ((DetailsFragment) broken.getFragmentManager().findFragmentById(R.id.product_details_fragment))
                .getRowsFragment().getVerticalGridView();
        Api.waitFor(() -> {
            broken.getWindow().getDecorView().requestLayout();
            return rows.isScrollEnabled();
        });
    }

    /**
     * Nothing in the app sends the system's global-search intent to the details screens: it is sent
     * to them here with a catalog's uid, by which they look the product up.
     */
    @Test
    public void detailsOfAGlobalSearchShowTheProduct() {
        Intent search = new Intent(main.getString(R.string.global_search), Uri.parse("content://ru.sytario.main/video/5111"));
        for (Class<? extends Activity> screen : List.of(DetailActivity.class, VideoDetailsActivity.class))
            shown(Robolectric.buildActivity(screen, new Intent(search).setClass(main, screen)).setup().get(), "Классика на все времена.");
    }

    /**
     * Closed before their entrance transition starts (500 ms), the details screens do not crash
     * (not made visible: the host's frames would move the clock on).
     */
    @Test
    public void detailsClosedAtOnce() {
        Intent intent = new Intent().putExtra("Catalog", ApiChannel.get(5).getCatalog(111));
        for (Class<? extends Activity> screen : List.of(DetailActivity.class, VideoDetailsActivity.class))
            Robolectric.buildActivity(screen, new Intent(intent).setClass(main, screen)).create().start().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Registered on the main screen's BrowseFragment, with the pages its caller would add.
     */
    @Test
    public void thePageFactoryBuildsShelvesAndGrids() {
        MainFragment browse = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        browse.getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());
        ArrayObjectAdapter pages = new ArrayObjectAdapter(new ListRowPresenter());
        pages.add(new PageRow(new HeaderItem(-1, "Профиль")));
        pages.add(new PageRow(new HeaderItem(0, "Новое")));
        pages.add(new PageRow(new HeaderItem(5, "Кино")));
        pages.add(new PageRow(new HeaderItem(9, "Персоны")));
        browse.setAdapter(pages);
        // profile icons, sliders, a shelf per catalog (with its count), the person grid
        String[][] shows = {{"Мой профиль"}, {"Весёлый трамвай"},
                {"Комедии", "5 клипов", "Советские комедии", "Рекомендуем", "Военные драмы"}, {"Фильмы с Анной Смирновой"}};
        for (int i = 0; i < shows.length; i++) {
            browse.setSelectedPosition(i);
            int page = i;
            Api.waitFor(() -> texts(browse.getMainFragment().getView()).containsAll(List.of(shows[page])));
            assertEquals(i < 3, browse.getMainFragment() instanceof ShelfFragmentRows);
        }
        // a person channel and another channel with no catalogs: an empty grid, an empty shelf
        ApiChannel persons = ApiChannel.get(9), cinema = ApiChannel.get(5);
        ApiCatalog[] catalogs = persons.catalogAll(), films = cinema.catalogAll();
        persons.set(new ApiCatalog[0]);
        cinema.set(new ApiCatalog[0]);
        try {
            browse.setSelectedPosition(2);
            Api.waitFor(() -> browse.getMainFragment() instanceof ShelfFragmentRows
                    && browse.getMainFragment().getView() != null);
            assertEquals(List.of(), texts(browse.getMainFragment().getView()));
            browse.setSelectedPosition(3);
            Api.waitFor(() -> browse.getMainFragment() instanceof PageRowFragmentFactory.ChannelGridFragment
                    && browse.getMainFragment().getView() != null);
            assertEquals(List.of(), texts(browse.getMainFragment().getView()));
        } finally {
            persons.set(catalogs);
            cinema.set(films);
        }
        // the grid recreated by the system (a configuration change)
        mainController.recreate();
        shown(mainController.get(), "Кино");
    }

    /**
     * PNG and texts of the screen: only in the start command (TvDetailsStart), which draws.
     */
    protected void show(Activity activity, String name) throws Exception {
    }

    private static void assertPlays(Activity from, int catalog, int video) {
        Intent play = Screen.started(from, LBPlaybackActivity.class);
        assertEquals(catalog, play.getIntExtra(LBPlaybackActivity.CATALOG, -1));
        assertEquals(video, play.getIntExtra(LBPlaybackActivity.VIDEO, -1));
    }

    /**
     * Waits until the text is shown; a layout pass a step stands in for the frames a TV draws
     * (leanback starts its entrance transitions on a frame).
     */
    private static void shown(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        Api.waitFor(() -> {
            decor.requestLayout();
            return Screen.texts(decor).contains(text);
        });
    }

    /**
     * Those of the texts the screen shows, in the order asked.
     */
    private static List<String> texts(Activity activity, String... texts) {
        List<String> shown = Screen.texts(activity.getWindow().getDecorView());
        List<String> found = new java.util.ArrayList<>();
        for (String text : texts) if (shown.contains(text)) found.add(text);
        return found;
    }

    /**
     * All texts of the views, shown or not (a card shows its title only when selected).
     */
    private static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static void click(Activity activity, String text) {
        Screen.click(activity.getWindow().getDecorView(), text);
    }
}
