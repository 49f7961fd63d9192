/*
 * Robolectric tests of the phone interface on a portrait phone configuration. setUp launches the
 * splash and keeps the MainMobileActivity intent it starts; the tests build the home, channel,
 * product, search, agreement and settings screens from that intent or from hand-made ones. Most
 * checks click views and read the intent a screen starts, or wait with Api.waitFor for loaded
 * rows, and drawUntil draws frames so animations advance. Childless and Productless are model
 * subclasses without children or products, used to check screens on empty data. Favourites, queue,
 * carousel position and preferences are kept in GlobalVar, so a screen opened a second time sees
 * what the first stored.
 */
package ru.sytario.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.JViewHolder;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.activity.AgreementActivity;
import ru.sytario.mobilelib.activity.MobileProductActivity;
import ru.sytario.mobilelib.activity.MobileSearchActivity;
import ru.sytario.mobilelib.activity.SettingsActivity;
import ru.sytario.mobilelib.holders.CategoryHolders;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.mobilelib.widgets.CarouselFragment;
import ru.sytario.mobilelib.widgets.PageView;
import ru.sytario.start.Screen;
import ru.sytario.sytarioMobile.ChannelMobileActivity;
import ru.sytario.sytarioMobile.MainMobileActivity;
import ru.sytario.sytarioMobile.holders.CatalogHolder;
import ru.sytario.sytarioMobile.view.MainFragment;
import ru.sytario.sytarioMobile.view.widget.CatalogFragment;
import ru.sytario.sytarioMobile.view.widget.SlidingTabLayout;

/**
 * The phone screens, started as the splash starts them: after its loads, MainMobileActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PhoneScreensTest {
    /**
     * The splash that started the app and the intent it started the home with; tests reuse
     * homeStart to build the home as the app would.
     */
    private Activity splash;
    private Intent homeStart;

    /** The app's start: the launcher, off a TV, loads its data and opens the phone interface. */
    @Before
    public void setUp() {
        splash = Screen.launch();
        // Every test depends on the splash having chosen the phone interface and started
        // MainMobileActivity.
        homeStart = Screen.started(splash, MainMobileActivity.class);
    }

    @Test
    public void splashOpensTheHomeWithCarouselAndChannelRowsThenTheAgreement() {
        assertTrue(splash.isFinishing());
        MainMobileActivity home = open(MainMobileActivity.class, homeStart);
        // Opening the home starts AgreementActivity; the tests that build the home check this
        // first.
        Screen.started(home, AgreementActivity.class);

        RecyclerView rows = home.findViewById(R.id.channelsList);
        // Three row views plus the title of a later row mean the channels have loaded.
        Api.waitFor(() -> rows.getChildCount() == 3 && Screen.texts(rows).contains("Тихая гавань"));
        List<String> texts = Screen.texts(rows);
        assertEquals(List.of("Кино", "Все", "Комедии", "Кот на крыше — новинка"), texts.subList(0, 4));
        // "Служебный" must not appear: that channel is left out of the rows.
        assertTrue(texts.contains("Мультфильмы") && texts.contains("Персоны") && !texts.contains("Служебный"));
        // The carousel has four pages.
        assertEquals(4, carousel(home).getAdapter().getCount());

        rows.getChildAt(1).findViewById(R.id.channelNameAll).performClick();
        // Row 1's "all" link opens channel 7, and the second product of row 0 opens product 602.
        assertEquals(7, Screen.started(home, ChannelMobileActivity.class).getIntExtra("channel_id", 0));
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.productList)).getChildAt(1).performClick();
        Intent product = Screen.started(home, MobileProductActivity.class);
        assertEquals(602, ((ApiProduct) product.getSerializableExtra("object")).id);
    }

    @Test
    public void drawerListsChannelsAndProfileEntriesAndBackClosesIt() {
        MainMobileActivity home = open(MainMobileActivity.class, homeStart);
        Screen.started(home, AgreementActivity.class);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Six menu items: channels with their ids, such as 9, and entries with negative ids, -2
        // for the agreement and -3 for settings.
        Api.waitFor(() -> nav.getMenu().size() == 6);
        assertEquals("Кино", nav.getMenu().getItem(0).getTitle());
        assertEquals("Пользовательское соглашение", nav.getMenu().findItem(-2).getTitle());

        home.onNavigationItemSelected(nav.getMenu().findItem(9));
        assertEquals(9, Screen.started(home, ChannelMobileActivity.class).getIntExtra("channel_id", 0));
        home.onNavigationItemSelected(nav.getMenu().findItem(-2));
        Screen.started(home, AgreementActivity.class);
        home.onNavigationItemSelected(nav.getMenu().findItem(-3));
        Screen.started(home, SettingsActivity.class);

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer opens without animation; back must then close it rather than finish the home,
        // and drawUntil draws frames until the close animation ends.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        drawUntil(home, () -> !drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
    }

    @Test
    public void channelShowsTabsOfRootCatalogsWithTheirRows() {
        // Channel 5's two root catalogs become the tabs "Комедии" and "Рекомендуем".
        Intent intent = new Intent().putExtra("channel_id", 5);
        ChannelMobileActivity channel = open(ChannelMobileActivity.class, intent);
        assertEquals("Кино", channel.getTitle());
        SlidingTabLayout tabs = channel.findViewById(R.id.sliding_tabs);
        assertEquals(List.of("Комедии", "Рекомендуем"), Screen.texts(tabs));

        View page = channel.findViewById(R.id.page_container);
        Api.waitFor(() -> Screen.texts(page).containsAll(List.of("Советские комедии", "Весёлый трамвай", "Новые комедии")));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // The second tab replaces the page with its catalog's rows, so the first tab's row is
        // gone.
        Api.waitFor(() -> Screen.texts(page).containsAll(List.of("Военные драмы", "Дорога домой")));
        assertFalse(Screen.texts(page).contains("Советские комедии"));

        ((ViewGroup) page.findViewById(R.id.productList)).getChildAt(0).performClick();
        // The first product on that page is video 1006.
        assertEquals(1006, ((ApiVideo) Screen.started(channel, MobileProductActivity.class).getSerializableExtra("object")).id);
    }

    @Test
    public void carouselCentresASidePageOpensTheCentredOneAndKeepsItsPlace() {
        MainMobileActivity home = open(MainMobileActivity.class, homeStart);
        Screen.started(home, AgreementActivity.class);
        HorizontalInfiniteCycleViewPager pager = carousel(home);
        // Pages are created as the pager lays out; waiting for slider position 3 makes sure the
        // left neighbour of page 0 exists.
        Api.waitFor(() -> page(pager, 3) != null);
        // The infinite pager's current item counts past the four slides, so it is reduced modulo
        // 4.
        assertEquals(0, pager.getCurrentItem() % 4);

        // the first page's left neighbour is the last one: the pages cycle
        page(pager, 3).performClick();
        // The first click on a side page only centres it and starts nothing.
        assertEquals(3, pager.getCurrentItem() % 4);
        assertNull(shadowOf(home).getNextStartedActivity());
        // The position is stored under "MainPager" only once the scroll settles, which needs drawn
        // frames; -1 is the fallback passed in.
        drawUntil(home, () -> GlobalVar.GlobalVars().getSaveVal("MainPager", -1) == 3);
        page(pager, 3).performClick();
        // A click on the page that is already centred opens its slider, id 504.
        assertEquals(504, ((ApiSlider) Screen.started(home, MobileProductActivity.class).getSerializableExtra("object")).id);

        MainMobileActivity again = open(MainMobileActivity.class, homeStart);
        HorizontalInfiniteCycleViewPager pager2 = carousel(again);
        // A new home restores the carousel to the stored position 3.
        Api.waitFor(() -> page(pager2, 3) != null && pager2.getCurrentItem() % 4 == 3);

        // a carousel without slides (a channel the API does not know): the D-pad moves nothing
        CarouselFragment none = CarouselFragment.newInstance(99);
        // commitNow adds the fragment synchronously and without a container.
        again.getSupportFragmentManager().beginTransaction().add(none, null).commitNow();
        // false means the key was not consumed: with no slides there is nothing to move to.
        assertFalse(none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

    @Test
    public void channelBackFromTheBackStackHasItsTabsOnceAndItsCarouselAndPageGoWithIt() {
        ChannelMobileActivity channel = open(ChannelMobileActivity.class, new Intent().putExtra("channel_id", 5));
        FragmentManager screens = channel.getSupportFragmentManager();
        Fragment other = new Fragment();
        screens.beginTransaction().replace(R.id.mainFragment, other).addToBackStack(null).commit();
        screens.executePendingTransactions();
        // Only other is left in the manager, so no carousel or page fragment stayed behind when
        // the channel fragment was replaced.
        assertEquals(List.of(other), screens.getFragments());
        screens.popBackStackImmediate();
        // After the pop each tab appears once and the page loads its rows again.
        assertEquals(List.of("Комедии", "Рекомендуем"), Screen.texts(channel.findViewById(R.id.sliding_tabs)));
        Api.waitFor(() -> Screen.texts(channel.findViewById(R.id.page_container)).contains("Советские комедии"));
    }

    @Test
    public void homeWithoutTheServiceChannelAndRowsWithoutProductsStayUp() {
        MainMobileActivity home = open(MainMobileActivity.class, homeStart);
        RecyclerView rows = home.findViewById(R.id.channelsList);
        ((MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.mainFragment)).onLoad(new ApiChannel[]{new Productless()});
        // Only the Productless channel is loaded, so there is one row, and its product list still
        // gets an adapter although loadProduct returns an empty array.
        Api.waitFor(() -> rows.getChildCount() == 1 && ((RecyclerView) rows.getChildAt(0).findViewById(R.id.productList)).getAdapter() != null);

        // the rows of a catalog without products: the product screen's and the channel page's
        for (Class<? extends JViewHolder> holder : List.of(CategoryHolders.class, CatalogHolder.class)) {
            // Each holder class is bound to a Childless catalog, whose getChildren returns null;
            // the row must still get a product adapter.
            ApiViewAdapter<ApiCatalog> catalogs = new ApiViewAdapter<>(new DataObject[]{new Childless()}, null, holder, 0, false);
            // rows serves only as the parent the holder's view is inflated for.
            JViewHolder row = catalogs.createViewHolder(rows, 0);
            catalogs.bindViewHolder(row, 0);
            Api.waitFor(() -> ((RecyclerView) row.itemView.findViewById(R.id.productList)).getAdapter() != null);
        }
        // a channel page of such a catalog (a tab without sub-catalogs)
        CatalogFragment page = CatalogFragment.newInstance(new Childless());
        home.getSupportFragmentManager().beginTransaction().add(page, null).commitNow();
        // The page of a catalog without sub-catalogs shows exactly one item.
        assertEquals(1, ((RecyclerView) page.getView()).getAdapter().getItemCount());
    }

    @Test
    public void productOfACatalogWithoutVideosShowsItsNameAndPlaysNothing() {
        // Childless has no videos, so the screen shows only its name; play, favourite and queue
        // start no activity.
        MobileProductActivity screen = open(MobileProductActivity.class, new Intent().putExtra("object", new Childless()));
        TextView name = screen.findViewById(R.id.name);
        Api.waitFor(() -> "Комедии".contentEquals(name.getText()));
        screen.findViewById(R.id.btPlay).performClick();
        screen.findViewById(R.id.btFavorite).performClick();
        screen.findViewById(R.id.btQueue).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void productShowsTheVideoPlaysItAndKeepsFavouriteAndQueue() {
        AtomicReference<DataObject[]> products = new AtomicReference<>();
        // The channel's products come through the API callback and the second one is opened;
        // onError does nothing, so a failure leaves the wait below unsatisfied.
        ApiChannel.get(5).loadProduct(new DataSource.LoaderAll() {
            public void onLoad(DataObject[] all) { products.set(all); }
            public void onError(int code) { }
        });
        Api.waitFor(() -> products.get() != null);
        Intent intent = new Intent().putExtra("object", products.get()[1]);
        MobileProductActivity screen = open(MobileProductActivity.class, intent);
        View root = screen.findViewById(R.id.catalogList).getRootView();
        // The title, age rating, length and the "Все серии" row show the product screen has loaded
        // its video and catalog.
        Api.waitFor(() -> Screen.texts(root).containsAll(List.of("Кот на крыше", "16+", "92 мин.", "Все серии", "Летний отпуск")));
        assertTrue(Screen.texts(root).contains("Кот на крыше — новинка"));
        // its catalog, shown as the one row "Все серии", keeps its name
        assertEquals("Советские комедии", ApiChannel.get(5).getCatalog(111).name);

        screen.findViewById(R.id.btPlay).performClick();
        // Play opens the player with video 1002; favourite is then clicked once and queue twice
        // before the screen is opened again.
        assertEquals(1002, ((ApiVideo) Screen.started(screen, PlayerActivity.class).getSerializableExtra("object")).id);
        screen.findViewById(R.id.btFavorite).performClick();
        screen.findViewById(R.id.btQueue).performClick();
        screen.findViewById(R.id.btQueue).performClick();

        MobileProductActivity again = open(MobileProductActivity.class, intent);
        ImageButton fav = again.findViewById(R.id.btFavorite);
        ImageButton queue = again.findViewById(R.id.btQueue);
        Api.waitFor(() -> fav.getDrawable() != null);
        // The new screen reads the stored state; drawables are separate instances, so they are
        // compared through their constant state.
        assertSame(again.getDrawable(R.drawable.ic_favorite_black_24dp).getConstantState(), fav.getDrawable().getConstantState());
        assertSame(again.getDrawable(R.drawable.ic_remove_from_queue_black_24dp).getConstantState(), queue.getDrawable().getConstantState());
    }

    @Test
    public void searchShowsResultsPlaysTheSelectedOneAndGlobalSearchOpensTheProduct() {
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "сказ");
        MainMobileActivity home = open(MainMobileActivity.class, query);
        // An ACTION_SEARCH intent sent to the home is forwarded to MobileSearchActivity rather
        // than handled there.
        Intent forwarded = Screen.started(home, MobileSearchActivity.class);

        MobileSearchActivity search = open(MobileSearchActivity.class, forwarded);
        assertEquals("Поиск: сказ", search.getTitle());
        RecyclerView grid = search.findViewById(R.id.searchResult);
        Api.waitFor(() -> grid.getChildCount() > 0);
        assertEquals("Колобок", Screen.texts(grid).get(0));
        grid.getChildAt(0).performClick();
        Intent play = Screen.started(search, PlayerActivity.class);
        // The first result is "Колобок", and clicking it plays video 1010.
        assertEquals(1010, ((ApiVideo) play.getSerializableExtra("object")).id);

        // The GLOBALSEARCH action with a content URI ending in a video id opens that video's
        // product screen, here 1019.
        Intent global = new Intent(search.getString(R.string.GLOBALSEARCH), Uri.parse("content://ru.sytario/video/1019"));
        Intent product = Screen.started(open(MobileSearchActivity.class, global), MobileProductActivity.class);
        assertEquals(1019, ((ApiVideo) product.getSerializableExtra("object")).id);
    }

    @Test
    public void agreementShowsItsTextAndSettingsKeepQualityAndInterface() {
        Activity agreement = open(AgreementActivity.class, null);
        String text = Screen.texts(agreement.findViewById(R.id.agreementText)).get(0);
        assertTrue(text.startsWith("Пользовательское соглашение") && text.contains("Все видео в каталоге вымышлены."));

        SettingsActivity settings = open(SettingsActivity.class, null);
        RadioGroup quality = settings.findViewById(R.id.quality);
        quality.getChildAt(0).performClick();
        // The first radio button stores "360" under "qq" at once, and the androidTV switch stores
        // true at once too.
        assertEquals("360", GlobalVar.GlobalVars().getPrefStr("qq"));
        settings.findViewById(R.id.androidTV).performClick();
        assertTrue(GlobalVar.GlobalVars().getPrefBoolean("androidTV"));
        settings.onBackPressed();
        // the interface changed: a restart is offered; "no" keeps the old interface
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button sets androidTV back to false and the screen finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Api.waitFor(settings::isFinishing);
        assertFalse(GlobalVar.GlobalVars().getPrefBoolean("androidTV"));
    }

    /** Channel 5's root "Комедии" without its sub-catalogs: the API has no videos of its own for it. */
    private static class Childless extends ApiCatalog {
        Childless() {
            // Id and channel match channel 5's catalog 101; only getChildren differs.
            id = 101;
            channel_id = 5;
            name = "Комедии";
        }

        @Override
        public ApiCatalog[] getChildren() {
            // Returning null rather than an empty array takes the screens down their no-children
            // path.
            return null;
        }
    }

    /** A channel with no products. */
    private static class Productless extends ApiChannel {
        Productless() {
            id = 7;
            name = "Мультфильмы";
        }

        @Override
        public void loadProduct(DataSource.LoaderAll loader) {
            // Answers synchronously with an empty array instead of asking the API.
            loader.onLoad(new ApiProduct[0]);
        }
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start, resume and visible, so the returned
        // activity is laid out.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Draws the screen's frames, as the display would, so its animations run, until the condition. */
    private static void drawUntil(Activity activity, BooleanSupplier condition) {
        // A 1×1 bitmap is enough: the drawing only drives animations, and its pixels are never
        // read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        Api.waitFor(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    private static HorizontalInfiniteCycleViewPager carousel(Activity home) {
        // The pager sits in a fragment that is added later, so first its view and then its adapter
        // are waited for.
        Api.waitFor(() -> home.findViewById(R.id.horizontalInfiniteCycleViewPager) != null);
        HorizontalInfiniteCycleViewPager pager = home.findViewById(R.id.horizontalInfiniteCycleViewPager);
        Api.waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    /** The shown page of the pager that holds slider position. */
    private static View page(ViewGroup pager, int position) {
        // Matches on PageView.idPosition, because child order does not follow slider positions;
        // every child must be a PageView or the cast throws.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((PageView) pager.getChildAt(i)).idPosition == position) return pager.getChildAt(i);
        return null;
    }
}
