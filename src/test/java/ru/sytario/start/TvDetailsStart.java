package ru.sytario.start;

import android.app.Activity;

import org.robolectric.annotation.GraphicsMode;

import ru.sytario.atvlib.details.TvDetailsTest;

/**
 * The TV start through the channel page, the catalog grid and the details screens, drawing each
 * to target/screens/ (tv-3-channel, tv-4-detail, tv-5-video-details, tv-6-grid). Not part of the
 * test run; see the README for its command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvDetailsStart extends TvDetailsTest {

    @Override
    protected void show(Activity activity, String name) throws Exception {
        Screen.show(activity, name);
    }
}
