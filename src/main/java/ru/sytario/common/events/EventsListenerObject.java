/*
 * Event listener tied to a fragment but registered with whichever activity WinTools currently
 * holds, provided it is an EventsManager. It is not a fragment, so callers must invoke onAttach
 * and onDetach themselves. The static nKey counter is shared with both events fragments, so keys
 * stay distinct across all three types.
 */
package ru.sytario.common.events;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import ru.sytario.common.tools.WinTools;

public class EventsListenerObject implements EventsListener {
    public static final String TAG = EventsListenerObject.class.getSimpleName();
    public static int nKey = 0;
    protected String key;

    protected String keyFrame;
    protected Fragment nFragment;

    public EventsListenerObject(Fragment nFrame) {
        super();
        // Increments first, then formats: fragment id 3 with the counter at 9 gives key "3_10".
        ++nKey;
        key = nFrame.getId() + "_" + nKey;
        nFragment = nFrame;
    }

    @Override
    public void onEvent(String action, long value, Intent intent) {
    }


    @Override
    public void collEvent(String action, long newVal, Intent intent) {
        if (WinTools.getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) WinTools.getActivity();
            // Goes through the manager's collEvent, which in EventsActivity ends in callMain.
            mg.collEvent(action, newVal, intent);

        }

    }

    public void onAttach(Context context) {

        if (WinTools.getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) WinTools.getActivity();
            mg.addFrame(key, this);
        }

    }

    public void onDetach() {

        if (WinTools.getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) WinTools.getActivity();
            mg.deleteFrame(key);
        }

    }

    protected void action(String resEvent, long newVal) {
        action(resEvent, newVal, null);
    }

    public void action(String resEvent, long newVal, Intent intent) {


        if (WinTools.getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) WinTools.getActivity();
            mg.callMain(resEvent, newVal, intent);

        }
    }

}
