/*
 * Playback screen: video is drawn into a TextureView whose surface is offered to player code
 * through SurfaceActively, and an advert Player fragment is added once Access loads. Gamepad keys
 * and triggers drive the media controller's transport controls. Events arriving through onEvent
 * resize the video frame for the aspect ratio, show the loader or hide the controls around
 * adverts, close the screen, or open settings for a result. Each start re-reads the intent to
 * launch a slider, and each stop finishes the activity unless the settings screen is open; its
 * result may send "restart".
 */
package ru.sytario.atvlib.View.playback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import androidx.core.os.BuildCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.controller.SurfaceActively;

/**
 * Основная активность с плеером
 */
public class PlaybackOverlayActivity extends LeanbackActivity implements SurfaceActively {
    protected static final String TAG = PlaybackOverlayActivity.class.getSimpleName();

    protected TextureView mMainView;
    protected ProgressBar mLoader;
    protected Player mPlayer;

    /**
     * Trigger hysteresis: a press counts above 0.5 and is released only when both triggers are
     * below 0.45, so an axis wavering near 0.5 does not repeat rewind or fast-forward.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    /**
     * One flag for both triggers: while either is held, neither trigger fires again.
     */
    private boolean gamepadTriggerPressed = false;

    /**
     * Checked and cleared only in onActivityResult: if it is true when settings closes, a
     * "restart" action is sent.
     */
    public static boolean bMustRestart=false;
    /** True while the settings screen, opened for its result, covers this one. */
    protected boolean bSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ru.sytario.atvlib.R.layout.activity_playback);
        mMainView = (TextureView)findViewById(ru.sytario.atvlib.R.id.texture_view);
        mLoader = (ProgressBar)findViewById(ru.sytario.atvlib.R.id.pbLoading);
        // The texture is the surface of the content player (and of the adverts): its fragment
        // gets it through "updateSurface" and getSurface, as in the other players.
        mMainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Stored before the action so that getSurface, called in response to
                // "updateSurface", already finds the texture.
                surfaceTextureLocal = surfaceTexture;
                action("updateSurface", 0, null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture itself after this
                // callback.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // The advert player, as in the other players, once Access (its adriver) has loaded.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                // Runs only on a successful load; on error mPlayer stays null and no advert
                // fragment is added.
                mPlayer = Player.newInstance(Access.self.adriver);
                getFragmentManager().beginTransaction().add(R.id.SmartService, mPlayer).commit();
                // Runs the add at once, so the fragment is attached before this callback returns.
                getFragmentManager().executePendingTransactions();
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * The last texture reported available; getSurface wraps it.
     */
    protected SurfaceTexture surfaceTextureLocal;

    @Override
    public SurfaceView getSurfaceView() {
        // Video goes to a TextureView here, so there is no SurfaceView; callers use getSurface
        // instead.
        return null;
    }

    @Override
    public Surface getSurface() {
        // Null until the texture is available; otherwise each call wraps the same texture in a new
        // Surface.
        return surfaceTextureLocal == null ? null : new Surface(surfaceTextureLocal);
    }

    MediaPlayer mVideo1;
    private void Test() {
        TextureView v1 = (TextureView)findViewById(ru.sytario.atvlib.R.id.texture_view);

        mVideo1 = new MediaPlayer();

        if(v1.isAvailable()) {
            SurfaceTexture mSurfaceTexture = v1.getSurfaceTexture();
            if(mSurfaceTexture != null) {
                Surface mSurface = new Surface(mSurfaceTexture);
                if(mSurface.isValid()){
                    mVideo1.setSurface(mSurface);
                }
            }
        }

        try {
            mVideo1.setDataSource("http://cache6.media.example/28/adv/2017/08/29/a76d4d8d-878f-4d18-a037-a9eefd54952b.mp4");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mVideo1.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mVideo1.start();

    }

    /**
     * Reads the slider id from the intent extras, using the keys defined in VideoDetailsActivity,
     * and starts the slider when it is non-zero.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Получить параметры
        long notificationId = intent.getExtras().getLong(VideoDetailsActivity.NOTIFICATION_ID);
        // getInt gives 0 when the extra is absent, so 0 means no slider.
        int sliderId = intent.getExtras().getInt(VideoDetailsActivity.SLIDER);
        Log.i(TAG,"sliderId:"+sliderId);
        // проверить параметры
        if (sliderId != 0){
            startSlider(sliderId);
        }

        // Stored so that getIntent, read again by onStart, returns this newest intent.
        setIntent(intent);
    }

    /**
     * Hands the slider id to GlobalVar.GlobalVars() as a "newPlay" action.
     */
    public void startSlider(int sliderId){
        // Запустить демо
        GlobalVar.GlobalVars().action("newPlay",sliderId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start re-reads the current intent, so a non-zero slider extra starts the slider
        // again, for example on return from settings.
        onNewIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaving the screen ends the player instead of keeping it stopped in the back stack; the
        // settings screen returns to it.
        if (!bSettings) finish();
    }

    @Override
    public void onVisibleBehindCanceled() {
        // The system no longer lets this screen play behind another activity, so playback is
        // paused.
        getMediaController().getTransportControls().pause();

        super.onVisibleBehindCanceled();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean pressBack = true;
        // R1 and L1 are consumed here and never reach super.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
        } else {
            // L2 and R2 start rewind or fast-forward and still go on to super, whose answer is
            // returned.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                getMediaController().getTransportControls().rewind();
            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                getMediaController().getTransportControls().fastForward();
            }
            pressBack = super.onKeyDown(keyCode, event);
        }
        return pressBack;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Example: the left trigger at 0.6 sends one rewind and sets the flag; at 0.48 nothing
        // happens; once both triggers drop below 0.45 the flag clears. The event always reaches
        // super as well.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON
                && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON
                && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF
                && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF) {
            gamepadTriggerPressed = false;
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * True only on Android N or later when the device reports the picture-in-picture feature.
     */
    public static boolean supportsPictureInPicture(Context context) {
        return BuildCompat.isAtLeastN()
                && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @Override
    public void onEvent(String action, long newVal, Intent data) {
        switch (action) {
            case "AspectRation":
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMainView.getLayoutParams();

                // newVal above 2 reads as width/height times 1000. Below 2000 the video keeps the
                // full height: 1333 gives a width w = 720*1333/1000 = 960 and side margins dw = 160;
                // 1778 gives w = 1280 and dw = 0.
                if(newVal>2&&newVal<2000) {
                    long w=Math.round((720 * newVal) / 1000f);

                    long dw=(1280 - w)  / 2;
                    lp.setMargins(GlobalVar.scaleVal(dw),0, GlobalVar.scaleVal(dw) , 0);
                }else if (newVal>=2000) {
                    long w=Math.round((1280*1000f) / newVal);

                    long dw=(720-w) / 2;
                    lp.setMargins(0, GlobalVar.scaleVal(dw), 0 , GlobalVar.scaleVal(dw));
                }else if(newVal==2){//4:3
                    lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                }
                // Margins are worked out on a 1280×720 grid and passed through GlobalVar.scaleVal
                // before being set.
                mMainView.setLayoutParams(lp);
                break;
            case "exitPlayer":
                finish();
                break;
            case "adBufferingStart":
                // Loader shown while an advert buffers and hidden when buffering ends.
                mLoader.setVisibility(View.VISIBLE);
                break;
            case "adBufferingEnd":
                mLoader.setVisibility(View.GONE);
                break;
            case "adPlay": // реклама началась
                // Playback controls are hidden for the length of an advert and shown again on
                // "adComplete".
                findViewById(ru.sytario.atvlib.R.id.playback_controls_fragment).setVisibility(View.GONE);
                break;
            case "adComplete": // реклама закончилась
                findViewById(ru.sytario.atvlib.R.id.playback_controls_fragment).setVisibility(View.VISIBLE);
                break;
            case "settings":
                // Открыть страничку настроек
                Intent settingsIntent=new Intent(this,SettingsActivity.class);
                // Set before the settings screen starts, so the onStop that follows keeps this
                // activity instead of finishing it.
                bSettings = true;
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(settingsIntent,1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, so the next stop finishes the screen again.
        bSettings = false;
        // This check and the result check below are independent, so both can send "restart".
        if(bMustRestart){
            action("restart", 0, null);
            bMustRestart =false;
        }
        if (requestCode == 1){
            if (data!=null) {
                // A missing "action" extra reads as 0; only the value 100 sends "restart".
                int action = data.getIntExtra("action", 0);
                if (action == 100) { // надо перезагрузить плеер
                    action("restart", 0, null);
                }
            }
        }

    }

}
