/*
 * Product details screen: it sets itself as the WinTools activity, inflates its layout and places
 * a ProductDetailFragment in it on first creation. It also defines the intent extra keys; the
 * playback screen reads NOTIFICATION_ID and SLIDER from its own intent using them.
 */
package ru.sytario.atvlib.View.playback;

import android.os.Bundle;
import android.view.View;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.detail.ProductDetailFragment;
import ru.sytario.common.tools.WinTools;

/**
 * Активность с деталями видео
 */
public class VideoDetailsActivity extends LeanbackActivity {
    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String VIDEO = "ApiVideo";
    public static final String VIDEO2 = "ApiVideo2";
    public static final String OBJECT = "OBJECT";
    public static final String CATALOG = "Catalog";
    public static final String NOTIFICATION_ID = "NotificationId";
    public static final String SLIDER = "Slider";

    protected View mMainView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so WinTools has this activity during the base class's
        // creation.
        WinTools.setActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_details);
        mMainView = findViewById(R.id.details_fragment);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would give a second instance.
        if (savedInstanceState == null) {
            ProductDetailFragment fragment = new ProductDetailFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.details_fragment, fragment)
                    .commit();
        }

    }

}
