/*
 * Fans events out to listeners registered under string keys, and is itself one of them. Each
 * resume publishes the activity to GlobalVar and WinTools, registers it under its simple class
 * name and hides the system bars; destroy removes that entry. collEvent and action both end in
 * callMain, which reaches every registered listener, this activity included, whose own onEvent
 * does nothing unless overridden.
 */
package ru.sytario.atvlib.common;

import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class EventsLeanbackActivity extends FragmentActivity implements
        EventsManager {

    /**
     * Keyed by registration key; adding under an existing key replaces that listener rather than
     * adding a second one.
     */
    protected HashMap<String, EventsListener> eventsFrames = new HashMap<String, EventsListener>();

    @Override
    public void addFrame(String key, EventsListener eventsFrame) {
        eventsFrames.put(key, eventsFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalVar.GlobalVars(). setActivity(this);
        WinTools.setActivity(this);
        // Registering on every resume is harmless because the same key is overwritten each time.
        addFrame(getClass().getSimpleName(), this);
        // The bar-hiding flags are reapplied on each resume, not only once at creation.
        restoreView();
    }


    protected void restoreView() {

        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteFrame(getClass().getSimpleName());
    }

    @Override
    public void deleteFrame(String key) {
        eventsFrames.remove(key);
    }

    @Override
    public void callMain(String action, long newVal, Intent obj) {
        // Listeners are called in HashMap order, which has no defined sequence.
        for (Map.Entry<String, EventsListener> iFrame : eventsFrames.entrySet()) {
            iFrame.getValue().onEvent(action, newVal, obj);
        }
    }

    @Override
    public void onEvent(String action, long newVal, Intent obj) {
    }

    @Override
    public void collEvent(String action, long newVal, Intent obj) {
        callMain(action, newVal, obj);
    }

    public void action(String action, long value, Intent intent) {
        callMain(action, value, intent);
    }
}
