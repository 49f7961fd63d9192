package ru.sytario.atvlib.View.profile;

import android.os.Bundle;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;

/**
 * The profile screen: favourites, history and watch-later rows of ProfileFragment.
 */
public class ProfileActivity extends LeanbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
    }
}
