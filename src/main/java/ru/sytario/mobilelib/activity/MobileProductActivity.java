/*
 * Product screen: inflates its layout and turns on the toolbar's Up button, which BaseActivity
 * handles by finishing the activity.
 */
package ru.sytario.mobilelib.activity;

import android.os.Bundle;

import ru.sytario.mobilelib.R;

public class MobileProductActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_product);
        setupActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
