/*
 * A full-screen player screen. It loads the video named in its intent, places a Player fragment in
 * overlayTop, and hides the action bar and the controls fragment shortly after start. When the
 * video loads, it sets the title, reports the channel through Access.self.callGemius and runs an
 * advert; after the advert it broadcasts "init" with the video URL. Showing and hiding work in two
 * stages on one Handler: hide() and show() flip mVisible at once, and runnables finish the change
 * 300 ms later. delayedHide restarts a 7 s auto-hide countdown, which key presses and the
 * "startShowPlayerControls" event refresh.
 */
package ru.sytario.mobilelib.player;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.activity.BaseActivity;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.model.AdvertResult;

public class PlayerActivity extends BaseActivity implements DataSource.LoaderOne {
    /**
     * Turns on the auto-hide countdown after a touch or key press.
     */
    private static final boolean AUTO_HIDE = true;
    /**
     * Idle time, after the last interaction, before the controls hide themselves.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 7000;
    /**
     * Gap between the first and the second stage of a show or a hide.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Id from the "video" extra, narrowed from long to int; 0 means the extra is absent.
     */
    protected int video_id;
    protected Toolbar toolbar;
    /**
     * All three runnables post to this one Handler, so removeCallbacks on it cancels whichever
     * stage is still pending.
     */
    private final Handler mHideHandler = new Handler();
    private View mContentView;
    /**
     * Second hide stage: sets the layout flags on video_fragment and sets the controls to GONE.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            View decorView = findViewById(R.id.video_fragment);
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            getResources().getDisplayMetrics();
            findViewById(R.id.play_controls_fragment).setVisibility(View.GONE);
        }
    };
    /**
     * Second show stage: makes the controls and action bar visible, then broadcasts
     * "showPlayerButtons" so ButtonFragment moves focus to play/pause.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            if (mControlsView != null) {
                mControlsView.setVisibility(View.VISIBLE);
            }
            View decorView = findViewById(R.id.video_fragment);
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            GlobalVar.GlobalVars().action("showPlayerButtons", 0);
        }
    };
    private View mControlsView;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();

        }
    };
    /**
     * Restarts the auto-hide countdown on every touch and returns false, so the touch still goes
     * on to normal handling.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };
    /**
     * True while the controls are meant to be visible. It starts as true so that the first delayed
     * hide takes the hide path.
     */
    private boolean mVisible;
    protected Player mPlayer;
    /**
     * The loaded video. It is null until onLoad runs, and "next"/"prev" read its ids.
     */
    public ApiPlay obj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared helpers before the layout is set.
        WinTools.setActivity(this);
        GlobalVar.GlobalVars().setActivity(PlayerActivity.this);
        setContentView(R.layout.activity_player);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mVisible = true;
        // Both fields point to the same controls view, and a click on it toggles visibility.
        mControlsView = findViewById(R.id.play_controls_fragment);
        mContentView = findViewById(R.id.play_controls_fragment);
        // Set up the user interaction to manually show or hide the system UI.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        Intent intent = getIntent();
        // With no "video" extra, the id comes from the serialized "object" extra. If that extra is
        // missing too, apiVideo is null and reading its id throws.
        video_id = (int) intent.getLongExtra("video", 0);
        if (video_id == 0) {
            ApiVideo apiVideo = (ApiVideo) intent.getSerializableExtra("object");
            // The result arrives in onLoad, because this activity is the loader callback.
            ApiVideo.load(apiVideo.id, this);
        } else {
            ApiVideo.load(video_id, this);
        }
        mPlayer = Player.newInstance(Access.self.adriver);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Places the Player fragment, built with the Access.self.adriver setting, into overlayTop,
        // then shows it in a second transaction.
        fragmentTransaction.replace(R.id.overlayTop, mPlayer);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.beginTransaction().show(mPlayer).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the controls 100 ms after creation, through the same path as the auto-hide.
        delayedHide(100);
    }

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * System keys (unknown, volume and menu) and every non-down event pass straight through. While
     * the controls are visible, a key-down restarts the countdown and dispatches normally. While
     * they are hidden, the first key-down only shows the controls and is consumed, so pressing a
     * key on a bare video does not also trigger a button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        int[] system = {
                KeyEvent.KEYCODE_UNKNOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_MUTE,
                KeyEvent.KEYCODE_MENU
        };

        for (int item : system) {
            if (item == event.getKeyCode()) {
                return super.dispatchKeyEvent(event);
            }
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        if (mVisible) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            return super.dispatchKeyEvent(event);
        }

        show();
        if (AUTO_HIDE) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }

        return true;
    }

    /**
     * Hides the action bar and controls at once, cancels a pending show stage, and schedules the
     * second hide stage 300 ms later.
     */
    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (mControlsView != null) {
            mControlsView.setVisibility(View.GONE);
        }
        mVisible = false;

        // Schedule a runnable to finish hiding after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Removing the pending hide first means only the latest deadline counts. For example, key
     * presses at 0 s and at 5 s hide the controls at 12 s.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Each load, including one made by next or prev, replaces obj, runs the advert again and, when
     * the advert ends, sends "init" again.
     */
    @Override
    public void onLoad(DataObject data) {
        obj = (ApiPlay) data;
        setTitle(obj.name);
        // The action bar exists because onCreate installed the toolbar as the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Intent intent = new Intent();
        intent.putExtra("videoUrl", obj.url());
        Access.self.callGemius(obj.channel_id);
        AdvertStarter ad = new AdvertStarter();
        // Looks up the video's channel and then its category, and passes the category's advert
        // value to the advert as a string.
        ApiChannel cnl = ApiChannel.get(obj.channel_id);
        ApiCatalog cat = cnl.getCatalog(obj.category_id);
        ad.Run(1, obj.getVideo(), String.valueOf(cat.adv_сat), new AdvertStarter.AdvertEvent() {
            @Override
            public void destroy(AdvertResult result) {
                // The player gets its URL only after the advert ends, through the "init" action
                // and this intent.
                GlobalVar.GlobalVars().action("init", 0, intent);
            }
        });

    }

    /**
     * A failed load leaves the screen as it is.
     */
    @Override
    public void onError(int code) {

    }

    @Override
    public void onEvent(String action, long value, Intent intent) {
        switch (action) {
            // Shows the controls and starts the auto-hide countdown.
            case "startShowPlayerControls": {
                show();
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
                break;
            }
            case "exitPlayer":
                finish();
                break;
            case "next":
            case "prev": {
                // The neighbour in the video's catalog is loaded and played as this one was.
                final int step = action.equals("next") ? 1 : -1;
                // Needs obj to be loaded first, because the catalog lookup reads its channel and
                // category ids.
                ApiChannel.get(obj.channel_id).getCatalog(obj.category_id).load(new DataSource.LoaderAll() {
                    @Override
                    public void onLoad(DataObject[] all) {
                        // Finds the current video in the catalog and loads its neighbour only when
                        // that neighbour is in range. For example, "prev" on index 0 checks -1,
                        // fails the bounds test and loads nothing.
                        for (int i = 0; i < all.length; i++)
                            if (all[i].getId() == obj.id && i + step >= 0 && i + step < all.length)
                                ApiVideo.load(all[i + step].getId(), PlayerActivity.this);
                    }

                    @Override
                    public void onError(int code) {
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
