/*
 * Hosts the details screen by inflating activity_details over LeanbackActivity; its constants are
 * the intent extra keys and shared-element name that ProductDetailsFragment reads.
 */
package ru.sytario.atvlib.details;

import android.os.Bundle;
import android.view.View;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;

public class DetailsActivity extends LeanbackActivity {
    public static final String NOTIFICATION_ID = "NotificationId";
    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String OBJECT = "OBJECT";

    protected View mMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
    }
}
