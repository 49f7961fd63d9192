package ru.sytario.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.models.ApiChannel;

/**
 * The phone tests' and the phone start's part of the host: the data the splash loads before it
 * opens the phone interface, and what a screen shows.
 */
public class Phone {

    /** As SplashActivity.loadData: the app object, then every channel with its catalogs and sliders. */
    public static void loadAsSplash() {
        Api.start();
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

    /** The texts of the shown text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
