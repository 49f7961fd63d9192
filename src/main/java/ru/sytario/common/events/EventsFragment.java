/*
 * Fragment that joins its activity's event map when that activity is an EventsManager, and sends
 * events to it through callMain. It registers from both onAttach and onCreate under the same key,
 * so the second put only replaces the first entry. It leaves the map in onDetach.
 */
package ru.sytario.common.events;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class EventsFragment extends Fragment implements EventsListener {
    protected String key;

    @Override
    public void onEvent(String action, long newVal, Intent obj) {
    }

    @Override
    public void collEvent(String action, long newVal, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) getActivity();
            mg.callMain(action, newVal, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEvents();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initEvents();
    }


    protected void initEvents() {
        if (getActivity() instanceof EventsManager) {
            // The key is made once per instance from the fragment id and the shared counter, e.g.
            // id 7 with the counter raised to 4 gives "7_4"; later calls reuse it.
            if (key == null) {
                EventsListenerObject.nKey++;
                this.key = this.getId() + "_" + EventsListenerObject.nKey;
            }
            EventsManager mg = (EventsManager) getActivity();
            mg.addFrame(key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) getActivity();
            mg.deleteFrame(key);
        }
    }

    protected void action(String resEvent, long newVal) {
        // Sends a null Intent, so listeners must accept a missing one.
        action(resEvent, newVal, null);
    }

    public void action(String resEvent, long newVal, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) getActivity();
            mg.callMain(resEvent, newVal, intent);

        }
    }


}
