package ru.sytario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.sytario.common.R;
import ru.sytario.stubs.AdServer;
import ru.sytario.stubs.ApiServer;

/**
 * Test helper: the replacement API server at the app's api_url, and waiting on the main looper.
 */
public class Api {
    private static ApiServer server;
    private static AdServer ads;

    /**
     * The app's Application on the Robolectric host (robolectric.properties): the servers are up
     * before the app's own start loads Access, as the API is on a device.
     */
    public static class App extends ru.sytario.main.SytarioApplication {
        @Override
        public void onCreate() {
            start(this);
            super.onCreate();
        }
    }

    /** Starts the server again after stop(). */
    public static void start() {
        start(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the server on the port of the api_url setting, once per Robolectric sandbox: when the
     * server of another sandbox of this JVM holds the port, that one serves.
     */
    private static void start(Context context) {
        // the stand-in of the ad servers and counters: every ping gets an answer (README)
        if (ads == null) ads = new AdServer(80).start();
        if (server != null) return;
        String url = context.getString(R.string.api_url);
        ApiServer api = new ApiServer(Uri.parse(url).getPort(), new File("stubs/api-data.json"));
        try {
            server = api.start();
        } catch (UncheckedIOException portOfAnotherSandbox) {
        }
    }

    /**
     * Runs the main looper, its clock 10 ms a step, until the condition holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Stops the server (a test of the app without its API); start() brings it back.
     */
    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }
}
