/*
 * Checks how the data layer and the models react when a request fails or comes back empty, and
 * that the watch history still works after its own request failed. Each test starts an
 * asynchronous load whose callbacks write into atomics, then blocks in Api.waitFor until a
 * callback has changed that value, and only then asserts. Two tests change global state and put it
 * back in a finally block: one replaces the JVM-wide ResponseCache, and the other stops the Api
 * and starts it again.
 */
package ru.sytario.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.HistoryManager;

/**
 * The data source's error path, which no screen test takes (the screens' loads are tested through
 * the screens), and the models' answers to failed or empty requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void failedRequestReportsTheStatus() {
        // The value starts at 0, so the wait's "!= 0" means some callback has run; onLoad writes
        // 1, which then fails the 404 assertion.
        AtomicInteger code = new AtomicInteger();
        DataSource.call(new String[]{"video", "999999"}, new ResponseObject.LoaderAll() {
            public void onLoad(String body) { code.set(1); }
            public void onError(int error) { code.set(error); }
        }, null);
        Api.waitFor(() -> code.get() != 0);
        assertEquals(404, code.get());

        // a catalog's video list that the server does not have: its product list reports the error
        code.set(0);
        // The catalog is built straight from JSON, so it has an id the server does not know; the
        // loader's onLoad writes 1 and its onError passes the status into code.
        new Gson().fromJson("{\"id\":99999,\"channel_id\":5}", ApiCatalog.class).getProductList(loader(all -> code.set(1), code));
        Api.waitFor(() -> code.get() != 0);
        assertEquals(404, code.get());
    }

    @Test
    public void emptyAnswerForAVideoIsAnErrorOnly() {
        // the server answers the video with an empty body (served to this request from the JVM's cache)
        ResponseCache before = ResponseCache.getDefault();
        // HttpURLConnection asks the default ResponseCache before it goes to the network. Only a
        // path ending in /video/1001 gets a cached answer: a 200 status line under the null header
        // key, as URLConnection header maps keep it, and a body of zero bytes. Every other URI
        // gets null and goes to the server.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return !uri.getPath().endsWith("/video/1001") ? null : new CacheResponse() {
                    public Map<String, List<String>> getHeaders() {
                        return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
                    }
                    public InputStream getBody() { return new ByteArrayInputStream(new byte[0]); }
                };
            }
            // Returning null from put means nothing is stored in this cache.
            public CacheRequest put(URI uri, URLConnection connection) { return null; }
        });
        try {
            AtomicInteger error = new AtomicInteger();
            AtomicInteger loads = new AtomicInteger();
            ApiVideo.load(1001, new DataSource.LoaderOne() {
                public void onLoad(DataObject obj) { loads.incrementAndGet(); }
                public void onError(int code) { error.set(code); }
            });
            Api.waitFor(() -> error.get() != 0);
            // An empty body is reported as error -1, and the check below confirms onLoad never ran
            // as well.
            assertEquals(-1, error.get());
            assertEquals(0, loads.get());
        } finally {
            // Restores the previous cache so later tests in the same JVM reach the server
            // normally.
            ResponseCache.setDefault(before);
        }
    }

    @Test
    public void historyWorksAfterItsRequestFailedAndKeepsTheVideoStates() throws InterruptedException {
        AtomicReference<ApiVideo[]> videos = new AtomicReference<>();
        ApiApp.load(null);
        // Channels load first, and in their callback catalog 111's videos are loaded into videos.
        // Both loaders have a null error sink, so a failure leaves videos null and the wait below
        // keeps polling.
        ApiChannel.loadAll(loader(all -> ApiChannel.getCatalogAll(111).load(loader(list -> videos.set((ApiVideo[]) list), null)), null));
        Api.waitFor(() -> videos.get() != null && ApiApp.self != null);
        // The history request below is made while the Api is stopped, so it fails; Api.start in
        // the finally block restores it for later tests.
        Api.stop();
        try {
            HistoryManager.loadServer();
            // A real-time pause so the failed background request can finish, then the main looper
            // is idled to run any callbacks it posted.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            ApiVideo video = videos.get()[0];
            HistoryManager.setSee(video.getCatalog().uid);
            // A fresh HistoryManager still sees the uid, so the seen state is not held per
            // instance.
            assertTrue(new HistoryManager().isSee(video.getCatalog().uid));
            // The video's state is "all" after only its catalog was marked seen, and "finish" once
            // the video itself is marked seen.
            assertEquals("all", new HistoryManager().videoState(video));
            HistoryManager.setSeeVideo(video);
            assertEquals("finish", new HistoryManager().videoState(video));
        } finally {
            Api.start();
        }
    }

    /**
     * Adapts a lambda to LoaderAll. When error is null, failures are ignored, and a wait on data
     * that never comes keeps polling.
     */
    private static DataSource.LoaderAll loader(Consumer<DataObject[]> onLoad, AtomicInteger error) {
        return new DataSource.LoaderAll() {
            public void onLoad(DataObject[] list) { onLoad.accept(list); }
            public void onError(int code) { if (error != null) error.set(code); }
        };
    }
}
