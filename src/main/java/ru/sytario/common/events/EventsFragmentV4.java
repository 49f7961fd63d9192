/*
 * AndroidX counterpart of the events fragment. It registers with an EventsManager activity in
 * onAttach and unregisters in onDetach. collEvent and every action overload forward to the
 * activity's callMain. It also links itself to a FrameBaseLayout found under the main id of its
 * root view, and offers key and focus hooks that subclasses can override.
 */
package ru.sytario.common.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.widget.FrameBaseLayout;

public class EventsFragmentV4 extends Fragment implements EventsListener {
    protected String key;
    protected View mMainView;

    /**
     * Subclasses must set mMainView before calling this; when it is null, or the main view is
     * missing or is not a FrameBaseLayout, nothing changes.
     */
    protected void init() {
        if (mMainView != null) {
            if (mMainView.findViewById(R.id.main) != null) {
                if (mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
                    View mView = mMainView.findViewById(R.id.main);
                    if (mView instanceof FrameBaseLayout) {
                        FrameBaseLayout frmLayout = (FrameBaseLayout) mView;
                        frmLayout.owner2 = this;
                    }

                }
            }
        }
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    public boolean focus() {
        return false;
    }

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
        // onAttach runs before onCreate, so the key usually exists already; this covers the case
        // where the activity is not an EventsManager and onAttach made no key.
        if (key == null) {
            EventsListenerObject.nKey++;
            this.key = this.getId() + "_" + EventsListenerObject.nKey;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EventsManager) {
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
        // Passes an empty Intent, so listeners always receive a non-null one from this overload.
        action(resEvent, newVal, new Intent());
    }

    public void action(String resEvent, long newVal, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) getActivity();
            mg.callMain(resEvent, newVal, intent);

        }
    }

    public void action(String resEvent, long newVal, DataObject obj) {
        // The object travels as the extra named "object" in a new Intent.
        Intent intent = new Intent();
        intent.putExtra("object", obj);
        if (getActivity() instanceof EventsManager) {
            EventsManager mg = (EventsManager) getActivity();
            mg.callMain(resEvent, newVal, intent);

        }
    }

}
