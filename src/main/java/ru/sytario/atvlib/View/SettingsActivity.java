/*
 * Hosts the settings screen and compares the stored quality ("qq") and interface ("androidTV")
 * preferences on leaving it. onCreate takes a snapshot of both values, and onBackPressed checks
 * them against the current ones. A changed interface flag asks the user to restart the app;
 * confirming relaunches it, while declining restores the old flag and checks again. A changed
 * quality flags the player for restart and returns result action 100.
 */
package ru.sytario.atvlib.View;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class SettingsActivity extends LeanbackActivity {
    /**
     * Quality value read right after the layout is inflated, used to spot a change on Back.
     */
    protected String playQQ;
    /**
     * Interface flag read in onCreate; declining the restart writes it back.
     */
    protected Boolean oldIntrface = false;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         WinTools.setActivity(this);
         // The settings fragment stores the "qq" default (720) as it inflates, before the snapshot.
         setContentView(R.layout.settings_fragment);
         playQQ = GlobalVar.GlobalVars().getPrefStr("qq");
         oldIntrface = GlobalVar.GlobalVars().getPrefBoolean("androidTV", false);
         // When the flag is read as false, it is written back as false, so the key is stored
         // explicitly.
         if (!oldIntrface) GlobalVar.GlobalVars().setPrefBoolean("androidTV", false);
     }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast.makeText(this,"result", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onBackPressed() {
        // A changed interface mode needs an application restart to take effect
        if (oldIntrface!=GlobalVar.GlobalVars().getPrefBoolean("androidTV")){
            WinTools.confirm("Чтобы иземенения интерфейса вошли в силу нужно перезапупустить приложение",
                    "Внимания",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The package's launch intent with CLEAR_TOP restarts from the app's
                            // entry activity, and finish closes settings.
                            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mStartActivity);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores the flag to its snapshot and re-checks, so Back now
                            // proceeds without a restart.
                            GlobalVar.GlobalVars().setPrefBoolean("androidTV", oldIntrface);
                            onBackPressed();
                        }
                    });
        }else{
            String currentPlayQQ= ru.sytario.common.tools.GlobalVar.GlobalVars().getPrefStr("qq");
            // A changed quality sets LBPlayerActivity's static restart flag and returns RESULT_OK
            // with action 100 before leaving.
            if (!currentPlayQQ.equals(playQQ)){
                LBPlayerActivity.bMustRestart=true;
                Intent resultIntent=new Intent();
                resultIntent.putExtra("action",100);
                setResult(RESULT_OK,resultIntent);
                action("restart",0,null);
            }
            super.onBackPressed();
            finish();
        }
    }
 }
