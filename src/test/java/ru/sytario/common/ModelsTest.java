package ru.sytario.common;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.ProfileItem;
import ru.sytario.common.tools.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** Records what a loader hears. */
    static class Got implements DataSource.LoaderOne, DataSource.LoaderAll {
        final AtomicReference<Object> value = new AtomicReference<>();
        public void onLoad(DataObject obj) { value.set(obj); }
        public void onLoad(DataObject[] list) { value.set(list); }
        public void onError(int code) { value.set(code); }
        Object await() { Api.waitFor(() -> value.get() != null); return value.get(); }
    }

    static final Presenter NO_VIEWS = new Presenter() {
        public ViewHolder onCreateViewHolder(ViewGroup parent) { return new ViewHolder(new View(parent.getContext())); }
        public void onBindViewHolder(ViewHolder viewHolder, Object item) { }
        public void onUnbindViewHolder(ViewHolder viewHolder) { }
    };

    @Test
    public void appInfoHoldsTheAgreement() {
        Got got = new Got();
        ApiApp.load(got);
        assertSame(got.await(), ApiApp.self);
        assertTrue(ApiApp.self.getMeta("agreement").length() > 0);
    }

    @Test
    public void accessHasAdPlaces() {
        Access.self = null;
        Got got = new Got();
        Access.load(got);
        assertSame(got.await(), Access.self);
        assertEquals(1, Access.self.adverts(1).length);
        assertEquals(1, Access.self.adverts(4).length);
        assertTrue(Access.self.adriver > 0);
    }

    @Test
    public void loadAllGivesChannelsWithTheirCatalogs() {
        Got got = new Got();
        ApiChannel.loadAll(got);
        ApiChannel[] channels = (ApiChannel[]) got.await();
        assertEquals(4, channels.length);
        for (ApiChannel channel : channels)
            assertEquals(channel.id != 18, channel.catalogAll() != null);
        assertEquals("Мультфильмы", ApiChannel.get(7).getCatalog(221).getChannel().name);
    }

    @Test
    public void catalogVideosFillItsAdapter() {
        ApiChannel.loadAll(null);
        Api.waitFor(() -> ApiChannel.get(5) != null && ApiChannel.get(5).catalogAll() != null);
        ApiCatalog catalog = ApiChannel.get(5).getCatalog(111);
        DataObjectAdapter adapter = catalog.getVideo(NO_VIEWS);
        catalog.load();
        Api.waitFor(() -> adapter.size() > 0);
        assertEquals(3, adapter.size());
        assertEquals(111, ((ApiVideo) adapter.get(0)).category_id);
    }

    @Test
    public void videoUrlFollowsTheQualityPreference() {
        Got got = new Got();
        ApiVideo.load(1001, got);
        ApiPlay play = (ApiPlay) got.await();
        assertEquals(1001, play.getId());
        assertTrue(play.url().endsWith("1001-720.mp4"));
        GlobalVar.GlobalVars().setPrefStr("qq", "360");
        assertTrue(play.url().endsWith("1001-360.mp4"));
    }

    @Test
    public void searchFindsVideosByName() {
        Got got = new Got();
        ApiVideo.Search("хроника", got);
        ApiVideo[] found = (ApiVideo[]) got.await();
        assertEquals(2, found.length);
        assertEquals(1008, found[0].id);
        assertEquals(0, ApiVideo.SearchDirect("").length);
    }

    @Test
    public void favouritesAreLoadedAsProfileRow() {
        GlobalVar vars = GlobalVar.GlobalVars();
        vars.toggleFav("fav", "1002");
        vars.toggleFav("fav", "1010");
        vars.toggleFav("fav", "1002");
        assertFalse(vars.isFav("fav", "1002"));
        assertEquals("1010", vars.getFavString("fav"));

        ProfileItem item = new ProfileItem(1, "Избранное видео", "fav", "пусто");
        item.adapter = new DataObjectAdapter(NO_VIEWS);
        item.load();
        Api.waitFor(() -> item.adapter.size() > 0);
        assertEquals(1010, ((ApiVideo) item.adapter.get(0)).id);

        ProfileItem empty = new ProfileItem(2, "История просмотров", "history", "пусто");
        empty.adapter = new DataObjectAdapter(NO_VIEWS);
        empty.load();
        Api.waitFor(() -> empty.adapter.size() > 0);
        assertTrue(empty.adapter.get(0) instanceof ProfileItem.ProfileItemEmpty);
    }

    @Test
    public void failedRequestReportsTheStatus() {
        AtomicInteger code = new AtomicInteger();
        DataSource.call(new String[]{"video", "999999"}, new ResponseObject.LoaderAll() {
            public void onLoad(String body) { code.set(1); }
            public void onError(int error) { code.set(error); }
        }, null);
        Api.waitFor(() -> code.get() != 0);
        assertEquals(404, code.get());
    }
}
