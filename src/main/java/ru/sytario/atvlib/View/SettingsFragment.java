package ru.sytario.atvlib.View;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ru.sytario.atvlib.R;

/**
 * The settings of SettingsActivity, kept in the default SharedPreferences: "qq" (video quality,
 * 360 or 720), "androidTV" (TV interface) and the entry to the parental control (AgeActivity).
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
