/*
 * Base for the TV screens: the search key opens SearchActivity, and returning true marks the press
 * as handled so no default search runs.
 */
package ru.sytario.atvlib.View.playback;

import android.content.Intent;

import ru.sytario.atvlib.common.EventsLeanbackActivity;

public abstract class LeanbackActivity extends EventsLeanbackActivity {

    /* (non-Javadoc)
     * @see android.app.Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }

}
