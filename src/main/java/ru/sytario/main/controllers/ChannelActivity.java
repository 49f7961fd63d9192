/*
 * Hosts the screen of a single channel. onCreate sets the layout and background and loads the
 * channel named by the "channel_id" extra. On each onResume, the activity registers itself with
 * GlobalVar and WinTools before restoring full-screen mode.
 */
package ru.sytario.main.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.main.R;

/**
 * Hosts the browse screen of a single channel.
 */
public class ChannelActivity extends LeanbackActivity {
    public static final String TAG = ChannelActivity.class.getSimpleName();
    protected  ApiChannel apiChannel;
    protected View draw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        // A missing extra gives 0, which is still passed to ApiChannel.get.
        int channel_id = getIntent().getIntExtra("channel_id", 0);
        apiChannel = ApiChannel.get(channel_id);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);

    }

    @Override
    protected void restoreView() {
        // draw is changed only when it has been set, while the decor view always gets both its
        // navigation bar and its status bar hidden.
        if(draw != null){
            draw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "start");
        // Registering on every resume keeps these shared holders pointing at the activity now in
        // front.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
    }

    @Override
    public void onEvent(String event, long newVal, Intent data) {

    }
}
