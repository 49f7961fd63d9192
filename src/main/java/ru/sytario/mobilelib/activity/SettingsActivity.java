/*
 * Shows two settings bound to the default preferences: radio buttons for "qq", whose tags are the
 * stored values, and a switch for "androidTV". Each change is written at once through GlobalVar,
 * while the starting value of "androidTV" is kept in oldInterface. On back or the home arrow, a
 * changed interface value brings up a restart prompt: yes relaunches the app in a fresh task, and
 * no writes the old value back. Both answers finish the activity.
 */
package ru.sytario.mobilelib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.mobilelib.R;

/**
 * Settings of the phone interface, kept in the default preferences as on the TV: "qq", the video
 * quality the player picks ("360" or "720"; 720 when unset), and "androidTV", the TV
 * interface, which takes effect after a restart.
 */
public class SettingsActivity extends BaseActivity {
    protected String playQQ;
    protected boolean oldInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_settings);
        setupActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Настройки");

        // oldInterface is read before any listener can change the preference; onBackPressed
        // compares against it.
        playQQ = GlobalVar.GlobalVars().getPrefStr("qq", "720");
        oldInterface = GlobalVar.GlobalVars().getPrefBoolean("androidTV", false);

        RadioGroup quality = (RadioGroup) findViewById(R.id.quality);
        for (int i = 0; i < quality.getChildCount(); i++) {
            RadioButton button = (RadioButton) quality.getChildAt(i);
            // Each child must be a RadioButton with a non-null String tag; a button is checked
            // only when its tag equals the stored quality.
            button.setChecked(button.getTag().equals(playQQ));
        }
        // The listener is attached after the initial marks, so restoring the saved state writes
        // nothing back.
        quality.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the button just checked; its tag becomes the stored quality.
                GlobalVar.GlobalVars().setPrefStr("qq", (String) group.findViewById(checkedId).getTag());
            }
        });

        CompoundButton androidTV = (CompoundButton) findViewById(R.id.androidTV);
        // Set before the listener exists, so showing the saved value does not rewrite it.
        androidTV.setChecked(oldInterface);
        androidTV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVar.GlobalVars().setPrefBoolean("androidTV", isChecked);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A changed interface takes effect only when the application starts again
        if (oldInterface != GlobalVar.GlobalVars().getPrefBoolean("androidTV")) {
            WinTools.confirm("Чтобы изменения интерфейса вошли в силу, нужно перезапустить приложение",
                    "Внимание",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // CLEAR_TASK together with NEW_TASK empties the current task, so the
                            // app starts again from its launcher screen and reads "androidTV"
                            // anew.
                            Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(start);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes the old value back, so the preference matches the interface
                            // still running.
                            GlobalVar.GlobalVars().setPrefBoolean("androidTV", oldInterface);
                            finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow takes the same path as back, so it also brings up the restart prompt.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
