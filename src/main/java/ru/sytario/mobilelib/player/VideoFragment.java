/*
 * Plays one video URL, either locally in a VideoView or, while the app's Google API client is
 * connected, on a Cast device through the app's RemoteMediaPlayer. Commands arrive as named
 * actions in onEvent, which sends every action to onCastEvent while casting and handles it against
 * the local view otherwise. A one-thread scheduler started in init posts to monitorHandler, whose
 * updateTimer publishes "duration", "progress" and "playState" actions when their values change.
 * positionPlayback, duration and isPlaying are shared by the local and cast paths, and
 * dispatchKeyEvent turns media keys into the same actions.
 */
package ru.sytario.mobilelib.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.sytario.SytarioApplication;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.PlayState;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.mobilelib.R;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.model.AdvertResult;

/**
 * Registers itself as the VideoView's info and error listener, so buffering, first-frame and
 * failure callbacks from the MediaPlayer land in onInfo and onError.
 */
public class VideoFragment extends BaseFragment implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    public static final String TAG = VideoFragment.class.getSimpleName();
    protected String sPlayUrl;
    protected VideoView mVideo;
    protected ProgressBar pbLoading;
    protected SytarioApplication app;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; each message does a non-forced updateTimer, so the scheduler thread never
     * touches the VideoView itself.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer(false);
        }
    };
    ScheduledExecutorService myScheduledExecutorService;
    /**
     * Filled from the MediaPlayer on every onInfo callback.
     */
    int videoHeight = 0;
    int videoWidth = 0;
    /**
     * Last display rotation, set by onAttach or by an "orientation" event.
     */
    int currentOrientation;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video, container, false);
        // app is assigned only when the application object is a SytarioApplication; otherwise it
        // stays null.
        if (getActivity().getApplication() instanceof SytarioApplication) {
            app = (SytarioApplication) getActivity().getApplication();
        }
        mVideo = (VideoView) mMainView.findViewById(R.id.Video);
        pbLoading = (ProgressBar)mMainView.findViewById(R.id.pbLoading);
        // init must run after mVideo is looked up, because it registers listeners on it and starts
        // the position poller.
        init();
        mVideo.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Hovering over or clicking the view asks, through GlobalVar, for the player
                // controls to be shown; returning false leaves the hover event unconsumed.
                GlobalVar.GlobalVars().action("startShowPlayerControls", 0);
                return false;
            }
        });
        mMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalVar.GlobalVars().action("startShowPlayerControls", 0);
            }
        });
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getOrientation();
        return mMainView;
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // onAttach runs before onCreateView, so on first attach mVideo is still null and
        // setVideoViewSize skips the invalidate; only currentOrientation is recorded.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getOrientation();
        onOrientationChanged(orientation);
    }
    /**
     * Returns the default display's size in pixels, with x as the width and y as the height.
     */
    public static Point getDisplaySize(final Context context){
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width=display.getWidth();
        int height=display.getHeight();
        return(new Point(width, height));
    }
    public void onOrientationChanged(final int orientation) {
        currentOrientation = orientation;
        setVideoViewSize();
    }
    /**
     * Only asks the video view to redraw; the recorded width, height and orientation are not
     * applied here.
     */
    private void setVideoViewSize() {
        if (mVideo!= null) {
            mVideo.invalidate();
        }
    }
    @Override
    protected void init() {
        super.init();
        // On platform versions whose VideoView lacks setOnInfoListener the call throws
        // NoSuchMethodError; catching it lets init continue, but then onInfo never updates the
        // spinner or the buffering state.
        try {
            mVideo.setOnInfoListener(this);
        }
        catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
        mVideo.setOnErrorListener(this);
        // Polls playback position every 200 ms on the UI thread
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Initial delay 0 gives a first tick at once, then one 200 ms after each run ends; the
        // executor keeps ticking until onDetach shuts it down.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Local playback reaching the end is reported as a "finish" action.
                action("finish", 0);
            }
        });
    }
    protected void onCastEvent(String action, long value, Intent intent) {
        switch (action) {
            case "connect": {
                // On connecting, local playback stops and "init" is sent through GlobalVar with
                // the current URL in the "videoUrl" extra, so the same stream can be loaded on the
                // device.
                mVideo.stopPlayback();
                Intent intentPlay = new Intent();
                intentPlay.putExtra("videoUrl", sPlayUrl);
                GlobalVar.GlobalVars().action("init", 0, intentPlay);
            }
            break;
            case "init": {
                // Fallback title, used when the host activity is not a PlayerActivity.
                String sVideo = "Видео";
                if (getActivity() instanceof PlayerActivity) sVideo = ((PlayerActivity) getActivity()).obj.name;
                // While casting, the video's own length (from the API) is the duration, as the local
                // player's is otherwise.
                if (getActivity() instanceof PlayerActivity) duration = ((PlayerActivity) getActivity()).obj.duration_in_ms;
                action("duration", duration);
                // For "init" the intent must be non-null and carry the "videoUrl" extra.
                String url = intent.getStringExtra("videoUrl");

                MediaMetadata mediaMetadata = new MediaMetadata(
                        MediaMetadata.MEDIA_TYPE_MOVIE);

                mediaMetadata.putString(MediaMetadata.KEY_TITLE, sVideo);
                // The stream is described to the device as buffered content whose type comes from
                // a string resource, with the title as movie metadata.
                MediaInfo mediaInfo = new MediaInfo.Builder(
                        url)
                        .setContentType(getString(R.string.content_type_mp4))
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(mediaMetadata)
                        .build();

                try {
                    // Passing true makes the device start playback once loaded; isPlaying is set
                    // right after the request is issued, not when the result arrives. If the call
                    // throws, an error toast is shown and isPlaying stays as it was.
                    app.getRemoteMediaPlayer().load(app.getGoogleApiClient(), mediaInfo, true)
                            .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                @Override
                                public void onResult(final RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                                    if (mediaChannelResult.getStatus().isSuccess()) {
                                    }
                                }
                            });
                    isPlaying = true;

                } catch (Exception e) {
                    Toasty.error(getActivity(), "не пошло", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case "seek":
                 // The position in ms goes straight to the device; positionPlayback catches up on
                 // the next poller tick.
                 app.getRemoteMediaPlayer().seek(app.getGoogleApiClient(), value);
            break;
            case "forward":
                // forward and backward check the connection themselves and take their cast branch
                // here.
                forward();
                 break;
            case "backward":
                backward();
                break;
            case "stop":
                app.getRemoteMediaPlayer().stop(app.getGoogleApiClient());
                break;
            case "pause":
                app.getRemoteMediaPlayer().pause(app.getGoogleApiClient());
                isPlaying = false;
                break;
            case "resume":
                // Resume first runs an advert and restarts device playback only in the advert's
                // destroy callback. This assumes a PlayerActivity host and that the channel and
                // catalog lookups find entries.
                ApiPlay ap = ((PlayerActivity) getActivity()).obj;
                AdvertStarter ad = new AdvertStarter();
                ApiChannel cnl = ApiChannel.get(ap.channel_id);
                ApiCatalog cat = cnl.getCatalog(ap.category_id);
                ad.Run(4, ap.getVideo(), cat.adv_сat, new AdvertStarter.AdvertEvent() {
                    @Override
                    public void destroy(AdvertResult result) {
                        app.getRemoteMediaPlayer().play(app.getGoogleApiClient());
                        isPlaying = true;
                    }
                });
                break;


        }
    }
    @Override
    public void onEvent(String action, long value, Intent intent) {
        // The base class sees every event first; the connection is rechecked on each event, so
        // routing switches as soon as casting connects or disconnects.
        super.onEvent(action, value, intent);
        if (app.getGoogleApiClient() != null && (app.getGoogleApiClient().isConnected())) {
            onCastEvent(action, value, intent);
        }
        else {
            switch (action) {
                case "orientation": {
                    currentOrientation = (int) value;
                    onOrientationChanged((int) value);
                } break;
                case "init": {
                    ApiPlay ap = ((PlayerActivity) getActivity()).obj;
                    // Content with svod equal to 1 is not played: an alert is shown and its button
                    // closes the activity. Any other value starts the URL from the intent.
                    if (ap.svod == 1) {
                        WinTools.Alert("Этот контент временно не доступен", "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().finish();
                            }
                        });

                    } else {
                        String url = intent.getStringExtra("videoUrl");
                        play(url);
                    }
                } break;
                case "stop":
                    mVideo.stopPlayback();
                    break;
                case "pause":
                    mVideo.pause();
                    break;
                case "resume": {
                    ApiPlay ap = ((PlayerActivity) getActivity()).obj;
                    AdvertStarter ad = new AdvertStarter();
                    ApiChannel cnl = ApiChannel.get(ap.channel_id);
                    ApiCatalog cat = cnl.getCatalog(ap.category_id);
                    // Local video is paused while the advert runs, then made visible and started
                    // again from the advert's destroy callback.
                    mVideo.pause();
                    ad.Run(4, ap.getVideo(), cat.adv_сat, new AdvertStarter.AdvertEvent() {
                    @Override
                    public void destroy(AdvertResult result) {
                            mVideo.setVisibility(View.VISIBLE);
                            mVideo.start();
                    }
                });
                }
                break;
                case "restart":
                    // Resumes from the last reported position when it is positive. That value
                    // includes startPlayback, so a non-zero offset shifts the seek target by the
                    // same amount.
                    if(positionPlayback > 0) mVideo.seekTo((int) positionPlayback);
                    mVideo.start();
                    break;
                case "seek":
                    seek((int)value);
                    break;
                case "forward":
                    forward();
                    break;
                case "backward":
                    backward();
                    break;

            }

        }


    }
    /**
     * Keeps the play or pause state across the seek: a video that was playing is started again.
     * The forced updateTimer publishes the new progress even while paused.
     */
    protected void seek(int nPosition) {
        boolean bPlay = mVideo.isPlaying();
        mVideo.seekTo(nPosition);
        if (bPlay) mVideo.start();
        updateTimer(true);
    }
    /**
     * Length in ms: the VideoView's value during local playback, the API's duration_in_ms while
     * casting.
     */
    protected long duration;
    /**
     * bMust forces a reading even when the local video is paused. Local progress is the VideoView
     * position plus startPlayback; with startPlayback 0 and position 12400, "progress" 12400 is
     * sent only if positionPlayback was not already 12400.
     */
    protected void updateTimer(boolean bMust) {
        if (app.getGoogleApiClient() != null && (app.getGoogleApiClient().isConnected())) {
            // The device's state (isPlaying, kept by onCastEvent) for the controls' play button.
            action("playState", (isPlaying ? PlayState.PLAYING : PlayState.PAUSED).getCode());
            // Estimated by the Cast library from the last known media status, so it can drift
            // between status updates.
            long prg = app.getRemoteMediaPlayer().getApproximateStreamPosition();
            if (prg != positionPlayback) {
                action("progress", prg);
                positionPlayback = prg;
            }
        } else
        {
            // The play state is published on every tick, whether or not the video is playing.
            playState(bMust);
            if (mVideo.isPlaying() || bMust) {
                if (duration != mVideo.getDuration()) {
                    duration = mVideo.getDuration();
                    action("duration", duration);
                }
                long prg = mVideo.getCurrentPosition() + startPlayback;
                if (prg != positionPlayback) {
                    action("progress", prg);
                    positionPlayback = prg;
                }
            }
        }
    }
    /**
     * Offset in ms added to the VideoView position before it is reported; it starts at 0.
     */
    protected long startPlayback = 0;
    protected long positionPlayback = 0;
    protected boolean isPlaying = false;
    /**
     * Publishes PLAYING or PAUSED from the VideoView and copies that state into isPlaying, which
     * the cast branch and the media keys read.
     */
    public void playState(boolean bUpdate){
            if (mVideo.isPlaying()) {
                action("playState", PlayState.PLAYING.getCode());
            } else {
                action("playState", PlayState.PAUSED.getCode());
            }
            isPlaying = mVideo.isPlaying();
    }
    /**
     * An empty URL is ignored and a null one throws. PAUSED is announced and the spinner is shown
     * until onInfo reports buffering end or the first frame. Any previous stream is stopped before
     * the new URI is set, and the URL is kept for the cast handoff and for onError's retry.
     */
    public void play(String url) {
        if (!url.isEmpty()) {
            action("playState", PlayState.PAUSED.getCode());
            Log.i(TAG, "play:" + url);
            pbLoading.setVisibility(View.VISIBLE);
            sPlayUrl = url;
            Uri vidUri = Uri.parse(url);
            mVideo.stopPlayback();
            mVideo.setVideoURI(vidUri);
            mVideo.start();
        }
    }
    protected void backward() {
        if (app.getGoogleApiClient() != null && (app.getGoogleApiClient().isConnected())) {
            // While casting, this snaps back to a 5-minute (300000 ms) boundary using long
            // division: positionPlayback 780000 gives (480000/300000)=1, so the target is 300000.
            // It is clamped only when above duration.
            int dif = 5 * 60 * 1000;
            long newPosition = Math.round((positionPlayback - dif)/dif) * dif;
            if (newPosition > duration) newPosition = duration - 1000;
            action("seek", newPosition);
        } else {
            int dif = 5 * 60 * 1000;
            // Integer division truncates toward zero, so the target is the 5-minute boundary at or
            // below the current position minus 150000: 780000 gives 630000/300000=2, so the target
            // is 600000; 100000 gives -50000/300000=0, so the target is 0.
            int newPosition = Math.round((mVideo.getCurrentPosition() - dif/2)/dif) * dif;
            if (newPosition < 0) newPosition = 0;
            action("seek", newPosition);
        }
    }
    protected void forward() {
        if (app.getGoogleApiClient() != null && (app.getGoogleApiClient().isConnected())) {
            int dif = 5 * 60 * 1000;
            // Jumps to the next 5-minute boundary: positionPlayback 780000 gives 1080000/300000=3,
            // so the target is 900000. Anything past duration becomes duration minus 1000.
            long newPosition = Math.round((positionPlayback + dif)/dif) * dif;
            if (newPosition > duration) newPosition = duration - 1000;
            action("seek", newPosition);
        } else {
            int dif = 5 * 60 * 1000;
            // Same rounding as the cast branch, but seek is called directly, keeping the play
            // state; the target is capped one second before the VideoView's end.
            int newPosition = Math.round((mVideo.getCurrentPosition() + dif)/dif) * dif;
            if (newPosition > mVideo.getDuration()) newPosition = mVideo.getDuration() - 1000;
            seek(newPosition);
        }


    }
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns true only for the three info codes handled below, telling the MediaPlayer they
        // were consumed. Every info event, handled or not, records the video size and triggers a
        // redraw.
        boolean res = true;
        videoHeight = mp.getVideoHeight();
        videoWidth= mp.getVideoWidth();
        onOrientationChanged(currentOrientation);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START://701
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:   //702
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                break;
            default:
                res = false;
        }
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START://701
                pbLoading.setVisibility(View.VISIBLE);
                // Buffering start shows the spinner and reports BUFFERING; buffering end or the
                // first rendered frame hides it and reports PLAYING.
                action("playState", PlayState.BUFFERING.getCode());
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:   //702
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getCode());
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getCode());
            break;
        }
        return res;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Shows an error toast and retries the same URL after one second on a Handler bound to the
        // calling thread. Returning true marks the error as handled, so VideoView shows no error
        // dialog of its own.
        Toasty.error(getActivity(), "не пошло", Toast.LENGTH_SHORT).show();

        final Handler mHideHandler = new Handler();
        Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                play(sPlayUrl);
                mHideHandler.removeCallbacks(this);
            }
        };
        mHideHandler.postDelayed(mHideRunnable, 1000);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop releases the stream, while onPause below only pauses it.
        mVideo.stopPlayback();

    }
    @Override
    public void onPause() {
        super.onPause();
        mVideo.pause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the periodic task from being scheduled again, ending the poller's messages to
        // monitorHandler.
        this.myScheduledExecutorService.shutdown();

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Keys not listed return false, so the caller can still handle them.
        boolean res = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Actions fire only on ACTION_DOWN, but both down and up events are consumed. While
                // casting, the device's state (isPlaying, kept by onCastEvent) decides.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action((app.getGoogleApiClient() != null && app.getGoogleApiClient().isConnected() ? isPlaying : mVideo.isPlaying()) ? "pause" : "resume", 0);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // The stop key ends the whole process rather than only stopping playback.
                System.exit(0);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("prev", 0);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("next", 0);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("backward", 0);
                res = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("forward", 0);
                res = true;
                break;
        }
        return res;
    }
}
