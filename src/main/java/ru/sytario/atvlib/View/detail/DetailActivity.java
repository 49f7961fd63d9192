/*
 * Hosts the details screen: on first creation it places a DetailFragment into the details_fragment
 * container, and it redraws that container when the event system sends it an "invalidate" event.
 * The string constants are intent extra keys and a shared-element name. DetailFragment reads the
 * CATALOG, SLIDER and NOTIFICATION_ID keys, and uses SHARED_ELEMENT_NAME for its launch
 * transition.
 */
package ru.sytario.atvlib.View.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;

/*
 * Details activity class that loads DetailFragment class
 */
public class DetailActivity extends LeanbackActivity {
    public static final String VIDEO = "ApiVideo";

    public static final String CATALOG = "Catalog";
    public static final String NOTIFICATION_ID = "NotificationId";
    public static final String SLIDER = "Slider";
    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String OBJECT = "OBJECT";

    protected static String TAG = DetailActivity.class.getSimpleName();

    protected View mMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        mMainView = findViewById(R.id.details_fragment);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding another here would place a second copy in the container.
        if (savedInstanceState == null) {
            DetailFragment fragment = new DetailFragment();
            getFragmentManager().beginTransaction().replace(R.id.details_fragment, fragment).commit();
        }


    }


    @Override
    public void onEvent(String event, long nValue, Intent intent) {
        // Only the "invalidate" event is handled; any other event name is ignored.
        switch (event) {
            case "invalidate":
                Log.i(TAG, "invalidate");
                mMainView.invalidate();
                break;
        }
    }

}
