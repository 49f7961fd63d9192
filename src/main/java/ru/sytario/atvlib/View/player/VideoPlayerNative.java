/*
 * Wraps an Android MediaPlayer behind a player API: the constructor registers this object for the
 * player's prepared, error, info and completion callbacks, then starts asynchronous preparation of
 * the URI the RendererBuilder supplies. Player callbacks are passed on to every registered
 * Listener, and the info codes for rendering start, buffering start and buffering end are passed
 * on as state changes. The bPrepare flag is set in onPrepared and cleared by prepare and by stop;
 * it gates duration, play and seek. A positive seek requested earlier is kept in seekOnPrepared
 * and made once preparation ends. The nested PlayerControl exposes the same MediaPlayer to an
 * Android MediaController.
 */
package ru.sytario.atvlib.View.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.widget.MediaController;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayerNative implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,  MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = VideoPlayerNative.class.getName();


    /**
     * Source of the URI passed to setDataSource in prepare, and cancelled by release; the
     * constructor already calls prepare, so the URI must be ready before the player is built.
     */
    public interface RendererBuilder {
        Context getContext();
        String getUri();
        void buildRenderers(VideoPlayerNative player);
        void cancel();
    }

    /**
     * onStateChanged receives the raw MediaPlayer info code (rendering start, buffering start or
     * buffering end), and onError receives the MediaPlayer error what code; extra is only logged.
     */
    public interface Listener {
        void onStateChanged(int state);
        void onError(int error);
        void onVideoSizeChanged(int width, int height);
        void onCompletion();
    }

    protected RendererBuilder rendererBuilder;
    protected Handler mainHandler;

    private boolean backgrounded;
    private MediaPlayer mMediaPlayer;
    /**
     * True only from onPrepared until the next prepare, or until a stop that found the player
     * playing; while false, getDuration returns 0, play does nothing and seekTo defers.
     */
    protected boolean bPrepare = false;
    /** A seek asked for while the player was still preparing, made once it is prepared. */
    protected long seekOnPrepared = 0;

    /**
     * Last size reported by the size-changed callback, and 0 until the first report.
     */
    protected int nWidth = 0;
    protected int nHeight = 0;

    /**
     * Copy-on-write, so the callbacks can iterate over the list while addListener runs without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    /**
     * Kept so that onPrepared can hand it to the player again once preparation ends.
     */
    private Surface surface = null;

    public VideoPlayerNative(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener( new  MediaPlayer.OnVideoSizeChangedListener(){
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                nWidth = width;
                nHeight = height;

                for( Listener listener : listeners ){
                    listener.onVideoSizeChanged(nWidth, nHeight);
                }
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                Log.i(TAG, "onBufferingUpdate:" + percent );
            }
        });

        // Reports the end of every seek to listeners as MEDIA_INFO_BUFFERING_END, pairing with the
        // BUFFERING_START that seekTo sends before it seeks.
        mMediaPlayer.setOnSeekCompleteListener( new MediaPlayer.OnSeekCompleteListener(){
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                onInfo(mediaPlayer,MediaPlayer.MEDIA_INFO_BUFFERING_END,0);
            }
        });
        // prepare only touches mMediaPlayer and rendererBuilder, so it can run before mainHandler
        // and listeners are assigned.
        prepare();
        // new Handler() binds to the constructing thread's Looper and throws if that thread has
        // none, so the player must be built on a looper thread.
        mainHandler = new Handler();
        listeners = new CopyOnWriteArrayList<Listener>();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.i(TAG, "onPrepared;");
        bPrepare = true;
        // Playback starts as soon as preparation ends, with no ready-to-play flag:
        // setPlayWhenReady does nothing.
        mMediaPlayer.start();
        if( surface != null ) {
            mMediaPlayer.setSurface(surface);
        }
        // Example: seekTo(30000) before preparation stores 30000, and here it becomes a real seek
        // before the field returns to 0; a deferred seek to 0 is not made.
        if (seekOnPrepared > 0) {
            seekTo(seekOnPrepared);
            seekOnPrepared = 0;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i(TAG, "onError:" + what + " il:" + extra);
        for( Listener listener:  listeners ){
            listener.onError( what );
        }
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion as well.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i(TAG, "onInfo:" + what );
        // Only these three info codes reach listeners and are reported as handled; any other code
        // returns false.
        switch( what ) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                for( Listener listener:  listeners ){
                    listener.onStateChanged( what );
                }
                return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.i(TAG, "onCompletion");
        for( Listener listener:  listeners ){
            listener.onCompletion();
        }
    }

    public void addListener( Listener listener ){
        listeners.add( listener );
    }


    public void mute(boolean val) {
    }


    public long getMediaDuration() {
        return getDuration();
    }

    public long getDuration(){
        // Reports 0 until preparation ends rather than asking the player for a duration.
        return mMediaPlayer != null && bPrepare ? mMediaPlayer.getDuration() : 0;
    }

    public void seek(long msec) {
        seekTo(msec);
    }

    public void seekTo(long msec) {
        if( mMediaPlayer == null )
            return;
        // Until the player is prepared the seek waits for onPrepared.
        if( !bPrepare ) {
            seekOnPrepared = msec;
            return;
        }

        // Announces buffering start to listeners; the seek-complete listener later sends the
        // matching buffering end.
        onInfo( mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0 );
        // MediaPlayer.seekTo takes an int, so the millisecond position is narrowed here.
        mMediaPlayer.seekTo((int)msec);
    }

    public int getBufferedPosition() {
        return 0;
    }

    public long getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    /**
     * Returns the player to idle and requests asynchronous preparation, after which onPrepared
     * sets bPrepare and starts playback; an IOException from setDataSource is only logged, and
     * prepareAsync is still called.
     */
    public void prepare() {
        mMediaPlayer.reset();
        bPrepare = false;
        try {
            mMediaPlayer.setDataSource(rendererBuilder.getUri());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        mMediaPlayer.prepareAsync();

    }

    /**
     * Stops only a playing player and only then clears bPrepare, so a paused player stays
     * prepared.
     */
    public void stop() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            bPrepare = false;
        }
    }

    public void play() {
        // Before preparation has finished, onPrepared starts playback itself.
        if (bPrepare && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }


    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }


    public void setPlayWhenReady(boolean playWhenReady) {
    }


    /**
     * Acts only on a change of state; going to the background drops the stored surface through
     * blockingClearSurface, and a later setSurface supplies a new one.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded != backgrounded) {
            this.backgrounded = backgrounded;
            if (backgrounded) {
                blockingClearSurface();
            }
        }
    }


    /**
     * Stores the surface for onPrepared and hands it to the player at once; passing null detaches
     * the player's video output.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if( mMediaPlayer != null )
            mMediaPlayer.setSurface(surface);
        pushSurface(false);
    }


    public Surface getSurface() {
        return surface;
    }


    public void blockingClearSurface() {
        surface = null;
        pushSurface(true);
    }

    private void pushSurface(boolean blockForSurfacePush) {
    }


    /**
     * mMediaPlayer is not set to null, so its null checks still pass afterwards; this object
     * should not be used again after release.
     */
    public void release() {
        rendererBuilder.cancel();
        surface = null;
        if( mMediaPlayer != null ) {
            mMediaPlayer.release();
        }
    }


    /**
     * Immutable holder for the context and URI that VideoPlayerNative reads through
     * RendererBuilder.
     */
    public static class ExtractorRendererBuilder implements RendererBuilder {

        private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
        private static final int BUFFER_SEGMENT_COUNT = 256;

        private final Context context;
        private final String userAgent;
        private final String uri;

        public ExtractorRendererBuilder(Context context, String userAgent, String uri) {
            this.context = context;
            this.userAgent = userAgent;
            this.uri = uri;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void buildRenderers(VideoPlayerNative player) {

        }

        @Override
        public void cancel() {

        }
    }
    /**
     * A single instance, returned by getPlayerControl, that reads and drives the outer
     * mMediaPlayer.
     */
    PlayerControl mPlayerControl = new PlayerControl();

    //управление воспроизведением для MediaController
    public class PlayerControl implements MediaController.MediaPlayerControl{
        @Override
        public boolean canPause(){ return true; }
        public boolean canSeekBackward(){ return true; }
        public boolean canSeekForward(){ return true; }

        @Override
        public int getAudioSessionId(){ throw new UnsupportedOperationException();}
        @Override
        public int getBufferPercentage(){ return 0; }
        @Override
        public int getCurrentPosition(){ return mMediaPlayer.getCurrentPosition() == -1? 0 : mMediaPlayer.getCurrentPosition(); }
        @Override
        public int getDuration(){ return !bPrepare || mMediaPlayer.getDuration() == -1 ? 0 : mMediaPlayer.getDuration(); }
        @Override
        public boolean isPlaying(){ return mMediaPlayer.isPlaying(); }


        @Override
        public void start(){ mMediaPlayer.start();}

        public void play(){  mMediaPlayer.start();}

        @Override
        public void pause(){ mMediaPlayer.pause();}

        @Override
        public void seekTo(int timeMillis)
        {
            // Clamps the target into [0, duration]: with a 60000 ms duration, seekTo(-500) goes to
            // 0 and seekTo(90000) goes to 60000; before preparation getDuration here returns 0, so
            // every target becomes 0. Unlike the outer seekTo, this neither defers nor announces
            // buffering start, though seek completion still reports buffering end.
            long newPosition = mMediaPlayer.getDuration() == -1 ? 0 : Math.min(Math.max(0, timeMillis), getDuration());
            mMediaPlayer.seekTo( (int) newPosition );
        }
    }

    public PlayerControl getPlayerControl(){
        return  mPlayerControl;
    }
}
