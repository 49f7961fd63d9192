/*
 * Fragment that plays an ad video in a MediaPlayer and reports playback to one PlayerEvent
 * listener. A scheduled task ticks every 100 ms and, through monitorHandler, calls updateTimer,
 * which sends duration and progress while the video plays. Playback starts through PlayUrl or a
 * playUrl event and draws on a surface taken from the host activity when that activity implements
 * SurfaceActively. It ends in stopPlayback on a button click, on completion or on destruction, and
 * playerState and bInitSurface let repeated stop calls do nothing. Back and Enter keys are turned
 * into advStop and buttonClick events.
 */
package ru.sytario.smartService;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.smartService.controller.SurfaceActively;

public class Player extends BaseFragment implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Set to the fragment whose view was created last.
     */
    public static Player self;
    private static final String ARG_PARAM1 = "AdRiverSID";
    /**
     * Last instance made by newInstance; each call replaces it.
     */
    protected static Player mPlayer = null;
    public interface PlayerEvent {
        public void onPlayEvent(String eName, long value);
    }
    /**
     * Holds a single listener, and addOnPlayerEvent replaces any earlier one. Most calls check it
     * for null, but stopSmartService and the key handler call it directly, so it must be set
     * before those run.
     */
    protected PlayerEvent listener;
    public void addOnPlayerEvent(PlayerEvent playerEvent) {
        listener = playerEvent;
    }
    MediaPlayer smartVideoPlayer = new MediaPlayer();
    public static final String TAG = Player.class.getSimpleName();
    protected Surface mSurface;
    private int sid;
    protected TextView mTextTime;
    protected Button mRkTitle;
    protected ScheduledExecutorService myScheduledExecutorService;

    /**
     * Stores sid in the arguments so that onCreate can read it back, also when the system
     * recreates the fragment.
     */
    public static Player newInstance(int sid) {

            mPlayer = new Player();

        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, sid);
        mPlayer.setArguments(args);
        return mPlayer;
    }

    /**
     * Landscape switches the window to full screen; any other orientation forces it out of full
     * screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {

                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sid = getArguments().getInt(ARG_PARAM1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view starts hidden and is shown only when a video is played.
        mMainView = inflater.inflate(R.layout.fragment_manage, container, false);
        init();
        mMainView.setVisibility(View.GONE);
        mTextTime = (TextView) mMainView.findViewById(R.id.textTime);
        mRkTitle = (Button) mMainView.findViewById(R.id.rkTitle);
        // The executor thread must not touch the player views, so each 100 ms tick only posts a
        // message, and updateTimer runs on the thread of monitorHandler.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 100, TimeUnit.MILLISECONDS);

        // Registers this fragment for errors, completion and info before any play.
        initPlay();
        self = this;
        // A click ends the ad at once: the button hides, playback stops and buttonClick is
        // reported.
        mRkTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRkTitle.setVisibility(View.GONE);
                stopPlayback();
                if (listener!=null) listener.onPlayEvent("buttonClick",0);
            }
        });
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks and drops queued messages, so updateTimer does not run after the view is
        // gone.
        myScheduledExecutorService.shutdownNow();
        monitorHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The ad stops with its screen. The player is reset, not released: the ad chain may still call
     * it (stop, AdvDestroy) when a late answer of the ad server comes in.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
    }

    public void setLabelText(String txt) {
        mRkTitle.setText(txt);
    }
    public void setTextTime(String txt) {
        mTextTime.setText(txt);
    }
    /**
     * Same text target as setLabelText, but it also moves focus to the button.
     */
    public void setRkTime(String txt) {
        mRkTitle.setText(txt);
        mRkTitle.requestFocus();
    }
/**
 * The Handler is built with no Looper argument, so it uses the Looper of the thread that
 * constructs the Player.
 */
Handler monitorHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        updateTimer(false);
    }
};
/**
 * The state is init before the first play, play from play() on, pause after pause() and stop after
 * stopPlayback. Only stop makes stopPlayback and the error report skip their work.
 */
enum PlayerState {
    init,
    stop,
    pause,
    play
}
protected PlayerState playerState = PlayerState.init;

    /**
     * A later stopPlayback still stops and resets the player, because pause is not stop.
     */
    public void pause() {
        playerState = PlayerState.pause;
        smartVideoPlayer.pause();

    }
    protected void initPlay() {
        if (smartVideoPlayer != null) {
            smartVideoPlayer.setOnErrorListener(this);
            smartVideoPlayer.setOnCompletionListener(this);
            smartVideoPlayer.setOnInfoListener(this);
        }
    }

    /**
     * Resets the player to idle so that a new data source can be set, and clears duration and
     * position so the next ticks report them again. The state is already play, so an I/O failure
     * is reported as error through onError.
     */
    public void play(String url) {
        playerState = PlayerState.play;
        mRkTitle.setVisibility(View.VISIBLE);
        smartVideoPlayer.reset();
        duration = 0;
        positionPlayback = 0;
        Log.i(TAG, "play:" + url);
        collEvent("adPlay", 0, null);
        try {


            smartVideoPlayer.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            onError(smartVideoPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            return;
        }
        // The surface is attached only once. bInitSurface stays true until stopPlayback or
        // AdvDestroy detaches it, so plays in between reuse it.
        if (getActivity() instanceof SurfaceActively && !bInitSurface) {
            bInitSurface = true;
            smartVideoPlayer.setSurface(((SurfaceActively) getActivity()).getSurface());
        }
        smartVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                smartVideoPlayer.start();
            }
        });
        // Preparation runs in the background, and playback begins in onPrepared.
        smartVideoPlayer.prepareAsync();
    }
    public void stop() {
        stopPlayback();

    }

    /**
     * Shows the view, starts the video and gives focus to the title button.
     */
    public void PlayUrl(String sUrl) {
        mMainView.setVisibility(View.VISIBLE);
        play(sUrl);
        mRkTitle.requestFocus();

    }
    /**
     * Detaches the surface and hides the view without changing playerState.
     */
    public void AdvDestroy() {
        smartVideoPlayer.setSurface(null);
        bInitSurface = false;
        mMainView.setVisibility(View.GONE);
    }

    @Override
    public void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "playUrl":
                mMainView.setVisibility(View.VISIBLE);
                // The URL comes from the intent's videoUrl extra, so the intent must not be null
                // for this action.
                String sUrl = intent.getStringExtra("videoUrl");

                play(sUrl);
                break;
            case "stopSmartService":
                // Only a playing ad is torn down, and advStop is then sent to the listener.
                if (playerState == PlayerState.play) {
                    AdvDestroy();
                    listener.onPlayEvent("advStop", 0);
                }

                break;
            case "adComplete":
            case "AdvDestroy":
                mMainView.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only key-down is handled. Back tears the ad down in any state, while Enter counts as a
        // click only while playing. Handled keys return true; all others go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                AdvDestroy();
                listener.onPlayEvent("advStop", 0);
                res = true;
            }
            if (GlobalVar.isEnter(event)) {
                if (playerState == PlayerState.play) {
                    listener.onPlayEvent("buttonClick", 0);
                    res = true;
                }

            }
        }

        return res || super.dispatchKeyEvent(event);
    }
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Last duration and progress sent to the listener; play resets both to 0.
     */
    protected int duration = 0;
    protected int startPlayback = 0;
    protected int positionPlayback = 0;

    /**
     * Does nothing unless the video is playing. Duration is sent only when it changes. Progress is
     * the position plus startPlayback and is sent only when it differs from the last value: for
     * example, position 1500 with startPlayback 0 sends 1500 once, and nothing more until the
     * position moves.
     */
    protected void updateTimer(boolean bMust) {
        if (smartVideoPlayer.isPlaying()) {
            if (duration != smartVideoPlayer.getDuration()) {
                duration = smartVideoPlayer.getDuration();
                if (listener!=null) listener.onPlayEvent("duration",duration);
            }
            int prg = smartVideoPlayer.getCurrentPosition() + startPlayback;
            if ((prg != positionPlayback) ) {
                if (listener!=null) listener.onPlayEvent("progress",prg);
                action("progress", prg);
                positionPlayback = prg;
            }
        }
    }
    public void byAd() {
        WinTools.Alert("купить отказ от рекламы", "реклама");
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors after stopPlayback are not reported. Returning true marks the error as handled,
        // so MediaPlayer does not go on to call onCompletion.
        if (listener!=null && playerState!= PlayerState.stop) listener.onPlayEvent("error",what);
        return true;
    }


    protected boolean bInitSurface = false;


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean res = true;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.i(TAG, "adBufferingStart");
                action("adBufferingStart", 0, null);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.i(TAG, "adBufferingEnd");
                action("adBufferingEnd", 0, null);
                break;
            // The first rendered frame is also reported as adBufferingEnd. Other info codes return
            // false, meaning not handled.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                action("adBufferingEnd", 0, null);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }
    /**
     * The surface is detached only if it is attached, and stop plus reset run only if the player
     * is not already stopped. Calls from a click, from completion and from onDestroy can therefore
     * follow each other safely.
     */
    protected void stopPlayback() {
        if (bInitSurface) {
            bInitSurface = false;
            smartVideoPlayer.setSurface(null);
        }
        if (playerState!= PlayerState.stop) {
            playerState= PlayerState.stop;
            smartVideoPlayer.stop();
            smartVideoPlayer.reset();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player stops first, and only then are adComplete and complete sent.
        stopPlayback();
        action("adComplete", 0, null);
        if (listener!=null) listener.onPlayEvent("complete",0);
    }
}
