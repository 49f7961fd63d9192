/*
 * Base activity that keeps listeners in a map keyed by string and forwards each event to all of
 * them. Every resume records the activity as current with WinTools and GlobalVar, registers it
 * under its class name plus task id, and reapplies fullscreen UI flags. Destroy removes that same
 * key. collEvent and callMain deliver one event to every registered listener, including this
 * activity, whose onEvent ignores it. startPromo shows an advert once Access data is present.
 */
package ru.sytario.atvlib.View;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.model.AdvertInteractiveData;

public class BaseActivity extends FragmentActivity implements EventsManager {

    public static final String TAG = BaseActivity.class.getSimpleName();
    protected View draw;
    /**
     * Keys are chosen by callers. Putting an existing key replaces its listener, so repeated
     * resumes leave one entry per activity class and task.
     */
    HashMap<String, EventsListener> eventsFrames = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WinTools.setActivity(this);
    }

    /**
     * Hides the status and navigation bars. draw gets layout flags only when a subclass has set
     * it, and the status bar is made translucent on KitKat and later.
     */
    protected void restoreView() {
        if (draw != null)
            draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WinTools.setActivity(this);
        Log.i(TAG, "start");
        // This key must match the one built in onDestroy, or the entry would stay in the map after
        // the activity is gone.
        addFrame(this.getClass().getSimpleName() + getTaskId(), this);
        GlobalVar.GlobalVars().setActivity(this);
        restoreView();
    }

    @Override
    public void addFrame(String key, EventsListener eventsFrame) {

        eventsFrames.put(key, eventsFrame);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteFrame(this.getClass().getSimpleName() + getTaskId());
    }

    @Override
    public void deleteFrame(String key) {
        eventsFrames.remove(key);
    }

    @Override
    public void callMain(String action, long newVal, Intent obj) {

        // Iteration reaches every registered listener, but in no fixed order, since HashMap gives
        // none.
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

    /**
     * When Access.self is null this call only loads and stores it; the advert with bn 99 is shown
     * on a later call, once Access.self is set. A failed load leaves Access.self null.
     */
    protected void startPromo() {
        AdvertInteractiveData advData = new AdvertInteractiveData();
        advData.bn = 99;

        if (Access.self == null) {
            Access.load(new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    Access.self = (Access) obj;
                }

                @Override
                public void onError(int code) {
                }
            });
        } else {
            Manger.getInstance(Access.self.adriver).viewAdriver(advData, this);
        }
    }
}
