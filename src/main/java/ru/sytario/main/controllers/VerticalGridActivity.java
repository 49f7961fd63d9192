/*
 * Catalog grid screen: after the base setup it inflates activity_vertical_grid and paints the
 * window background with colorPrimaryDark.
 */
package ru.sytario.main.controllers;

import android.os.Bundle;

import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.main.R;

/**
 * Grid of one catalog ("channel_id", "category_id" extras), shown by VerticalGridFragment.
 */
public class VerticalGridActivity extends LeanbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertical_grid);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
    }
}
