/*
 * Base activity that keeps a map of event listeners keyed by string and fans each event out to all
 * of them. onResume publishes the activity through GlobalVar and WinTools and registers it under
 * its simple class name. onDestroy removes that entry again. Fragments and helper objects join and
 * leave the map through addFrame and deleteFrame.
 */
package ru.sytario.common.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class EventsActivity extends Activity implements ru.sytario.common.events.EventsManager {
    protected View draw;
    /**
     * Keys are unique, so putting an existing key replaces the older listener.
     */
    HashMap<String, ru.sytario.common.events.EventsListener> eventsFrames = new HashMap<>();

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
    }

    public void addFrame(String key, EventsListener eventsFrame) {
        eventsFrames.put(key, eventsFrame);

    }

    protected void restoreView() {

        View decorView = getWindow().getDecorView();
        // The two flags are distinct bits, so adding them gives the same value as OR-ing them:
        // fullscreen with the navigation bar hidden.
        int nOp = View.SYSTEM_UI_FLAG_FULLSCREEN;
        nOp = nOp + View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(nOp);

    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        addFrame(this.getClass().getSimpleName(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteFrame(this.getClass().getSimpleName());
    }

    public void deleteFrame(String key) {
        eventsFrames.remove(key);

    }

    public void callMain(final String action, final long newVal, final Intent obj) {
        for (final Map.Entry<String, EventsListener> iFrame : eventsFrames.entrySet()) {
            // Each delivery is posted to a Handler on the calling thread's Looper, one message per
            // listener, this activity included, so onEvent runs after callMain has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    iFrame.getValue().onEvent(action, newVal, obj);
                }
            });
        }

    }

    @Override
    public void onEvent(String action, long newVal, Intent intent) {

    }

    @Override
    public void collEvent(String action, long newVal, Intent intent) {
        callMain(action, newVal, intent);
    }
}
