/*
 * Plays one video on a TV playback screen and inserts advertising around and during it. onCreate
 * wraps the layout's VideoView in a VideoViewPlayer and keeps the TextureView's SurfaceTexture so
 * getSurface can build a Surface from it. loadViews loads Access, adds the ad Player fragment and
 * registers the player callbacks. onEvent handles string-named events, the same names the
 * callbacks and timer pass to action. For "adv" it runs adv(), whose AdvertStarter callback comes
 * back as "advComplete" with the same type, so advComplete can start, resume or skip playback;
 * types 1, 2, 4 and 5 are used before play, after completion, on resume and during play.
 */
package ru.sytario.atvlib.playback;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.session.PlaybackState;
import android.os.Build;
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
import android.widget.Toast;
import android.widget.VideoView;

import es.dmoral.toasty.Toasty;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.player.AbstractPlayer;
import ru.sytario.player.VideoViewPlayer;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.controller.SurfaceActively;
import ru.sytario.smartService.model.AdvertResult;

public class LBPlaybackActivity extends LeanbackActivity implements SurfaceActively {
    private static final String TAG = LBPlayerActivity.class.getSimpleName();
    public static String CATALOG="ApiCatalog";
    public static String VIDEO="ApiVideo";
    public static String VIDEO_OBJECT = "ApiVideoObject";

    public static boolean bMustRestart = false;

    protected TextureView mMainView;
    protected SurfaceTexture surfaceTextureLocal;
    protected View pbLoader;
    protected Player mPlayer;
    protected ApiPlay currentApiPlay;
    protected int video_id;
    protected VideoView mVideoView;

    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    /**
     * Latch for the analog triggers, so holding one past the on threshold sends a single rewind or
     * fast-forward rather than one per motion event.
     */
    private boolean gamepadTriggerPressed = false;
    /**
     * When true, onResume resumes directly without a resume ad; onInit clears it for each new item
     * and the "blockAd" event sets it.
     */
    protected boolean blockAd = false;
    /**
     * Position at which the last mid-play ad was started; updateTimer measures dAdv from here.
     */
    protected long advPosition = 0;
    /**
     * Last position reported by "updateTimer", or 0 after the pre-roll finishes.
     */
    protected long currentPosition = 0;
    /**
     * Gap in position units that must be exceeded before another mid-play ad (type 5) runs.
     */
    protected long dAdv = 600000;

    protected VideoViewPlayer mPlaybackController;

    public AbstractPlayer getPlaybackController(){
        return mPlaybackController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Created before setContentView so the controller exists when the VideoView is attached
        // below.
        mPlaybackController = new VideoViewPlayer(this);
        setContentView(R.layout.activity_lbplayback);
        pbLoader = findViewById(R.id.pbLoading);
        // Read with LBPlayerActivity's key; onNewIntent compares against this id to decide whether
        // to relaunch.
        video_id = getIntent().getIntExtra(LBPlayerActivity.VIDEO, 0);
        mMainView = (TextureView)findViewById(R.id.texture_view_main);
        mMainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Kept for getSurface, which builds a new Surface from this texture each time it
                // is called.
                surfaceTextureLocal = surfaceTexture;
                action("updateSurface", 0, null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the view release the SurfaceTexture when it is destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        mVideoView =  (VideoView)findViewById(R.id.videoView);
        // Keeps the VideoView from taking D-pad or touch focus.
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);
        mPlaybackController.setVideoView(mVideoView);

        // Runs last, after the controller already has its VideoView, because the callbacks
        // registered there call into mPlaybackController.
        loadViews();
    }

    public static boolean supportsPictureInPicture(Context context) {
        // Needs both API level N or newer and the device feature; either alone returns false.
        return BuildCompat.isAtLeastN() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void loadViews() {
        Access.load(new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) {

                // The advertising player fragment is added only after Access has loaded, because
                // it needs Access.self.adriver. A load error closes the player with a message.
                mPlayer = Player.newInstance(Access.self.adriver);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();

                fragmentTransaction.add(R.id.SmartService, mPlayer);
                fragmentTransaction.commit();
                // The ad player exists before any pre-roll that follows.
                fragmentManager.executePendingTransactions();
                // The playlist, and with it the pre-roll, starts once the ad player is there.
                action("newVideo", 0, null);


            }

            public void onError(int code) {
                Toasty.error(LBPlaybackActivity.this, "Не удалось загрузить видео", Toast.LENGTH_LONG).show();
                finish();
            }
        });


        // Registered right after the asynchronous Access load is started, so these callbacks are
        // in place independent of when Access finishes.
        mPlaybackController.setPlayerCallbacks(new AbstractPlayer.PlayerCallbacks() {

            @Override
            public void onMetadata(ApiVideo apiPlay) {
                // Provide any updates to the Activity's UI here.
                action("native_metadata", apiPlay.getId(), null);
            }

            @Override
            public void onPlaybackState(int playbackState) {
                // Update the media session and the Activity's UI here.
                action("native_playback_state", playbackState, null);
            }
            @Override
            public void onInit(ApiPlay apiPlay) {

                // Each newly initialised item starts with resume ads allowed again.
                blockAd = false;
                currentApiPlay = apiPlay;
                // Subscription-only content on either the catalog or the item shows an alert whose
                // button closes the activity; no stats are sent and no ad runs.
                if(apiPlay.getCatalog().svod == 1 || apiPlay.svod==1){
                    WinTools.AlertMessage(
                            "Этот контенти доступен только по подписке",
                            "Платный контент",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    SytarioStat.setVideo(apiPlay);
                    Access.self.callGemius(apiPlay.channel_id);
                    SytarioStat.call(1);
                    // Geo-blocked items report stat 2, show an alert that finishes the activity,
                    // and return before the pre-roll or history entry.
                    if(!apiPlay.isGeoAccess) {
                        // авторизация и подписка есть, сейчас доступ по гео
                        SytarioStat.call(2);
                        WinTools.AlertMessage(
                                "Нам очень жаль, но сейчас видео \""+apiPlay.name+"\" недоступно для просмотра в вашей стране. Мы понимаем, что вас огорчают такие ограничения. Мы прикладываем все усилия, чтобы наше видео стало доступным в любой точке мира.",
                                "Ограничение по территории",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        return;
                    } else {
                        // Playback is not resumed here; the type-1 pre-roll's advComplete starts
                        // it, so an ad always precedes the first play of an allowed item.
                        action("adv", 1, null);
                        GlobalVar.GlobalVars().addFav("history", String.valueOf(apiPlay.id));
                    }
                }

            }

            @Override
            public void onInitPlayer(ApiPlay apiPlay) {
                mPlaybackController.resume();
            }

            @Override
            public void onError(ApiPlay apiPlay, int errorCode) {

            }

            @Override
            public void onResume(ApiPlay apiPlay, boolean firstStart) {
                // The first start, or a blocked ad, resumes at once; otherwise a type-4 ad runs
                // first and advComplete case 4 resumes afterwards.
                if(firstStart || blockAd){
                    mPlaybackController.resume();
                } else {
                    // показать рекламу
                    action("adv", 4, null);
                }

            }

            @Override
            public void onProgress(ApiPlay apiPlay, int time) {
                // Progress is forwarded as "native_progress" only below Lollipop.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    action("native_progress", time, null);
                }
            }

            @Override
            public void onCompletion(ApiPlay apiPlay) {
                SytarioStat.call(21);
                // Post-roll; when it finishes, advComplete case 2 skips to the next item on
                // Lollipop and newer and does nothing below that.
                action("adv", 2, null);

            }

            @Override
            public void onStateChange(ApiPlay apiPlay, int playbackState) {
                action("native_playback_state", playbackState, null);
                // Only the buffering state shows the loader; every other state hides it.
                switch(playbackState) {
                    case PlaybackState.STATE_BUFFERING:
                        action("bufferingStart", 0, null);
                        break;
                    default:
                        action("bufferingEnd", 0, null);
                }
            }

            @Override
            public void onSeek(ApiPlay apiPlay) {
                SytarioStat.call(13);

            }

            @Override
            public void onPause(ApiPlay apiPlay) {
                SytarioStat.call(14);

            }

            @Override
            public void onVideoSize(ApiPlay apiPlay, int w, int h) {
                // Scales the frame to a height of 720 and centres it in a width of 1280: 1440x1080
                // gives viewWidth 960 and margin 160, 1920x1080 gives 1280 and margin 0, and
                // 2560x1080 gives 1707 and margin -213.
                int viewWidth = Math.round(w*720f/h);
                int margin = (1280 - viewWidth) / 2;
                Log.i(TAG, "margin:" + margin);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                lp.setMargins(margin, 0, margin, 0);
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is finished after the superclass teardown.
        mPlaybackController.finishPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Asks to keep playing while a translucent activity covers this one (Lollipop and
            // newer).
            requestVisibleBehind(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean change = true;
        Log.i(TAG, "onKeyDown action:" + event.getAction() + "  code: " + event.getKeyCode());
        // R1 and L1 skip tracks and return true without reaching the superclass; L2 and R2 send
        // rewind or fast-forward and still fall through to super, whose result is returned.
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
            change = super.onKeyDown(keyCode, event);
        }
        return  change;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Hysteresis: a trigger counts as pressed above 0.5 and is released only when both
        // triggers fall below 0.45, so values in between keep the current state. Example: 0.6
        // rewinds once, 0.47 does nothing, 0.4 re-arms.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON
                && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON
                && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER)
                < GAMEPAD_TRIGGER_INTENSITY_OFF
                && event.getAxisValue(MotionEvent.AXIS_RTRIGGER)
                < GAMEPAD_TRIGGER_INTENSITY_OFF) {
            gamepadTriggerPressed = false;
        }

        // The event always reaches the superclass, whether or not a trigger acted.
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onEvent(String action, long newVal, Intent intent) {
        switch (action) {
            case "native_play":
                mPlaybackController.resume();
                break;
            case "native_pause":
                mPlaybackController.pause();
                break;
            case "native_seek_to":
                mPlaybackController.seekTo((int)newVal);
                break;

            case "native_next":
                mPlaybackController.skipToNext();
                break;
            case "native_previous":
                mPlaybackController.skipToPrevious();
                break;
            case "native_fastForward":
                mPlaybackController.fastForward();
                break;
            case "native_rewind":
                mPlaybackController.rewind();
                break;
            // Stop is handled as a pause, so the position is kept.
            case "native_stop":
                mPlaybackController.pause();
                break;
            case "updateTimer":
                // currentPosition is the position played, used by the bMustRestart restart in
                // onActivityResult.
                currentPosition = newVal;
                SytarioStat.timeProgress(newVal);
                // Strictly greater than dAdv: with advPosition 0, a tick at 600000 does nothing
                // and one at 600001 pauses, records 600001 and runs a type-5 ad; the next needs a
                // position above 1200001. After a seek backwards the difference is negative and no
                // ad runs.
                if(dAdv < newVal - advPosition) {
                    advPosition = newVal;
                    mPlaybackController.pause();
                    Log.i(TAG, "updateTimer:" + newVal);
                    action("adv", 5, null);
                }
                break;
            case "bufferingStart":
            case "adBufferingStart":
                pbLoader.setVisibility(View.VISIBLE);
                break;
            case "blockAd":
                // Only 1 blocks; any other value re-enables resume ads.
                blockAd = newVal == 1;
                break;
            case "bufferingEnd":
            case "adBufferingEnd":
                pbLoader.setVisibility(View.GONE);
                break;
            case "adPlay":
                // While an ad plays the playback controls are hidden and the texture view, which
                // backs getSurface, is shown.
                findViewById(R.id.playback_controls_fragment).setVisibility(View.GONE);
                mMainView.setVisibility(View.VISIBLE);

                break;
            case "AdvDestroy":
                findViewById(R.id.playback_controls_fragment).setVisibility(View.VISIBLE);

                break;
            case "adComplete":
                pbLoader.setVisibility(View.GONE);
                break;
            case "exitPlayer":
                finish();
                break;
            case "adv":
                adv((int)newVal);
                break;
            case "advComplete":
                // Hides the texture view before advComplete starts, resumes or skips the video.
                mMainView.setVisibility(View.GONE);
                advComplete((int)newVal);
                break;
            case "settings":
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Request code 1 is matched in onActivityResult to restart playback after
                // settings.
                startActivityForResult(settingsIntent, 1);
                break;
            case "restart":
                // Pauses before restartPlayback, which takes the position in newVal.
                mPlaybackController.pause();
                mPlaybackController.restartPlayback((int) newVal);
                break;
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int new_video_id = intent.getIntExtra(LBPlayerActivity.VIDEO, 0);
        // Only a different video id stops the ad service, relaunches with the new intent and
        // closes this instance; the same id is ignored.
        if(new_video_id != video_id){
            action("stopSmartService", 0, null);
            startActivity(intent);
            finish();
        }
    }



    /**
     * Types not listed here, such as 3, do nothing.
     */
    protected void advComplete(int advType) {
        switch (advType){
            case 1:
                // Type 1 is the pre-roll, so playback starts from 0; on Lollipop and newer it goes
                // through the media controller, below that directly to the controller.
                currentPosition = 0;
                SytarioStat.call(9);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getMediaController().getTransportControls().play();
                } else {
                    mPlaybackController.resume();
                }
                break;
            case 2:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getMediaController().getTransportControls().skipToNext();
                }
                break;
            // Type 4 is the resume ad; playback continues where it was paused.
            case 4:
                SytarioStat.call(10);
                mPlaybackController.resume();
                break;
            // Type 5 is the mid-play ad started from "updateTimer", which paused playback first.
            case 5:
                mPlaybackController.resume();
                break;
        }
    }

    @Override
    public SurfaceView getSurfaceView() {
        // Returns null; the ad surface comes from getSurface and the TextureView instead.
        return null;
    }

    @Override
    public Surface getSurface() {
        Log.i(TAG, "getSurface:");
        // Valid only after onSurfaceTextureAvailable has stored the texture.
        return new Surface(surfaceTextureLocal);
    }

    protected void adv(final int advType) {
        AdvertStarter ad = new AdvertStarter();
        // The catalog id comes from the launching intent with LBPlayerActivity's key; 0 is passed
        // to getCatalogAll when the extra is absent.
        int catalog_id = getIntent().getIntExtra(LBPlayerActivity.CATALOG, 0);
        ApiCatalog mSelectedCatalog =ApiChannel.getCatalogAll(catalog_id);
        // Requires currentApiPlay, which onInit sets before any ad is requested.
        ad.Run(1,currentApiPlay.getVideo(), mSelectedCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
            @Override
            public void destroy(AdvertResult result) {
                // advType is final so this callback can report which ad ended; onEvent hides the
                // texture view and passes the type to advComplete.
                collEvent("advComplete", advType, null);


            }

        });
    }

    @Override
    public void  onActivityResult(int requestCode, int resultCode, Intent data){
        // bMustRestart is a static flag set outside this method; it restarts at the last timer
        // position and is cleared so it fires once.
        if(bMustRestart){
            action("restart", currentPosition, null);
            bMustRestart = false;
        }
        // Settings returned with action 100 restart at the controller's current position; both
        // this and the flag above may fire on the same result.
        if (requestCode == 1 && data!=null && data.getIntExtra("action", 0) == 100) {
            currentPosition = mPlaybackController.getCurrentPosition();
            action("restart", currentPosition, null);
        }
    }





}
