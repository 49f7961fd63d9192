package ru.sytario.mobile;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.models.ApiChannel;

/**
 * The phone tests' start: the data the splash loads before it opens the phone interface.
 */
public class Phone {

    /** As SplashActivity.loadData: the app object, then every channel with its catalogs and sliders. */
    public static void loadAsSplash() {
        final AtomicBoolean done = new AtomicBoolean();
        ApiApp.load(new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) {
                ApiChannel.loadAll(new DataSource.LoaderAll() {
                    public void onLoad(DataObject[] all) { done.set(true); }
                    public void onError(int code) { }
                });
            }
            public void onError(int code) { }
        });
        Api.waitFor(done::get);
    }
}
