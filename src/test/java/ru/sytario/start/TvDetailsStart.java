package ru.sytario.start;

import android.app.Activity;

import org.robolectric.annotation.GraphicsMode;

import ru.sytario.atvlib.details.TvDetailsTest;

/**
 * The TV start through the channel page, the details screens and the catalog grid, drawing each
 * to target/screens/ (tv-7-channel, tv-8-detail, tv-9-video-details, tv-10-grid). Not part of the
 * test run; see the README for its command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvDetailsStart extends TvDetailsTest {

    @Override
    protected void show(Activity activity, String name) throws Exception {
        Screen.show(activity, name);
    }
}
