/*
 * Hosts the video fragment and a TextureView whose surface the advert Player takes through
 * SurfaceActively, and turns remote and gamepad input into transport controls. onCreate sets the
 * layout and watches for the texture. It then loads Access, and only after that adds the Player
 * fragment and asks for the first video. The activity sends named events with action and handles
 * them in onEvent: buffering spinner, advert visibility, video scaling, settings and exit. A
 * settings result can trigger a "restart".
 */
package ru.sytario.atvlib.View.player;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.controller.SurfaceActively;

/**
 * Активити плеера
 */
 public class LBPlayerActivity  extends LeanbackActivity implements SurfaceActively {
    /**
     * Static, so it outlives this instance; onActivityResult checks it and clears it, and while it
     * is set any returning result triggers "restart".
     */
    public static boolean bMustRestart = false;
    /**
     * Trigger hysteresis: a press counts above 0.5, and a release only once both triggers are
     * below 0.45. A trigger held at 0.48 therefore neither repeats nor releases.
     */
    private boolean gamepadTriggerPressed = false;
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;

    /**
     * Intent extra keys shared with the fragment, which reads them in loadData and writes them in
     * play.
     */
    public static String CATALOG="ApiCatalog";
    public static String VIDEO="ApiVideo";
    private static final String TAG = LBPlayerActivity.class.getSimpleName();

    protected TextureView mMainView;
    protected Player mPlayer;
    protected ProgressBar pbLoader;
    /**
     * Set when the texture becomes available; getSurface wraps it.
     */
    protected SurfaceTexture surfaceTextureLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lbplayer);

        mMainView = (TextureView) findViewById(R.id.texture_view_main);
        pbLoader = (ProgressBar)findViewById(R.id.pbLoading);

        mMainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surfaceTextureLocal = surfaceTexture;
                // Announces the new texture so listeners can ask getSurface for a fresh Surface.
                action("updateSurface", 0, null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        // The Player fragment needs Access.self.adriver, so it is added only after Access loads.
        // On error the player closes with a message.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                mPlayer = Player.newInstance(Access.self.adriver);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // The Player fragment goes into the SmartService container and is created with
                // Access.self.adriver, which is only available after this load.
                fragmentTransaction.add(R.id.SmartService,mPlayer);
                fragmentTransaction.commit();

                initPlayFragment();
            }

            @Override
            public void onError(int code) {
                Toasty.error(LBPlayerActivity.this, "Не удалось загрузить видео", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the fragment's loadData read the new extras through
        // getIntent.
        setIntent(intent);
        action("newVideo",0,null);
    }

    /**
     * Обработка клавиш геймпада или ПДУ
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        Log.i(TAG, "onKeyDown action:" + event.getAction() + "  code: " + event.getKeyCode());
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();

        } else {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                getMediaController().getTransportControls().rewind();
            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                getMediaController().getTransportControls().fastForward();
            }
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only one action fires per press. When both triggers cross the threshold in one event,
        // the left trigger wins and rewinds.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF &&
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF) {
            gamepadTriggerPressed = false;
        }
        return super.onGenericMotionEvent(event);
    }

    protected void initPlayFragment(){
        // Playback starts once Access (statistics, adverts) and the advert player are there.
        action("newVideo", 0, null);
    };



    @Override
    public void onEvent(String action, long newVal, Intent intent) {
        switch (action) {
            case "AspectRation":
                findViewById(R.id.playback_controls_fragment);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mMainView.getLayoutParams();
                long dw;
                long w;

                // Values 0 to 2 choose fixed margins: 2 crops scaleVal(160) from each side, and 0
                // or 1 clear the margins.
                if(newVal<3){
                    if(newVal==2) lp.setMargins(-GlobalVar.scaleVal(160),0,-GlobalVar.scaleVal(160),0);
                    else lp.setMargins(0,0,0,0);
                }
                else if(newVal<2000){
                    // Derived width against 720: newVal 1600 gives w 800 and dw -40, so both
                    // horizontal margins are -scaleVal(-40).
                    w = Math.round(1280*1000/(float)newVal);
                    dw = (720l-w)/2l;
                    lp.setMargins(-GlobalVar.scaleVal(dw),0,-GlobalVar.scaleVal(dw),0);
                }
                else {
                    // From 2000 up, vertical margins are used instead: newVal 2560 gives w 500 and
                    // dw 110, so the top and bottom margins are -scaleVal(110).
                    w = Math.round(1280*1000/(float)newVal);
                    dw = (720l-w)/2l;
                    lp.setMargins(0,-GlobalVar.scaleVal(dw),0,-GlobalVar.scaleVal(dw));
                }
                mMainView.setLayoutParams(lp);
                break;
            case "bufferingStart":
            case "adBufferingStart":
                // Content and advert buffering share one spinner, shown on start and hidden on
                // end.
                pbLoader.setVisibility(View.VISIBLE);
                break;
            case "bufferingEnd":
            case "adBufferingEnd":
                pbLoader.setVisibility(View.GONE);
                break;
            case "adPlay":
                // The controls fragment is hidden during the advert and shown again on
                // "AdvDestroy".
                findViewById(R.id.playback_controls_fragment).setVisibility(View.GONE);
                break;
            case "AdvDestroy":
                pbLoader.setVisibility(View.GONE);
                findViewById(R.id.playback_controls_fragment).setVisibility(View.VISIBLE);
                break;
            case "adComplete":
                pbLoader.setVisibility(View.GONE);
                break;
            case "settings":
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Request code 1 is the one onActivityResult checks for the settings result.
                startActivityForResult(settingsIntent, 1);
                break;
            case "exitPlayer":
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The static flag is checked before the request code, so it triggers "restart" whatever
        // activity returned.
        if(bMustRestart){
            action("restart", 0, null);
            bMustRestart = false;
        } else if (requestCode == 1) {
            // Settings set bMustRestart together with action 100, so "restart" is sent once.
            if(data!=null && data.getIntExtra("action",0)==100)
                action("restart", 0, null);
        }
    }

    @Override
    public SurfaceView getSurfaceView() {
        return null;
    }

    @Override
    public Surface getSurface() {
        // Each call wraps the stored texture in a new Surface object.
        return new Surface(surfaceTextureLocal);
    }
}
