/*
 * Base for a video player that holds a playlist of ApiVideo items and a position in milliseconds,
 * and reports playback state to an Android MediaSession on API 21 and up or to PlayerCallbacks
 * below that. Subclasses supply the engine through start, pause, resume, seekTo,
 * getCurrentPosition, getBufferPercentage and setupCallbacks. The constructor creates the session,
 * whose MediaSessionCallback turns transport commands into playPause, skip, seek, fast-forward and
 * rewind. Picking a track runs setMovie, then ApiVideo.load, then onLoadMedia, which calls
 * setVideoPath to store the URL, position and duration. finishPlayback releases the session.
 */
package ru.sytario.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.RequiresApi;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;

public abstract class AbstractPlayer implements EventsListener{

    private static final String TAG = AbstractPlayer.class.getSimpleName();
    public static final int MSG_STOP = 0;
    public static final int MSG_PAUSE = 1;
    public static final int MSG_PLAY = 2;
    public static final int MSG_REWIND = 3;
    public static final int MSG_SKIP_TO_PREVIOUS = 4;
    public static final int MSG_SKIP_TO_NEXT = 5;
    public static final int MSG_FAST_FORWARD = 6;
    public static final int MSG_SET_RATING = 7;
    public static final int MSG_SEEK_TO = 8;
    public static final int MSG_PLAY_PAUSE = 9;

    private Activity mActivity;
    protected PlayerCallbacks mPlayerCallbacks;
    private MediaSessionCallback mMediaSessionCallback;
    /**
     * Static, so the playlist is shared by every player: setPlaylist on any instance replaces it
     * for all of them.
     */
    private static ArrayList<ApiVideo> mItems;
    /**
     * Index into mItems; setPlaylist and setCurrentItem store it without a range check.
     */
    private int mCurrentItem;
    public static final int MSG_PLAY_FROM_MEDIA_ID = 10;
    public static final int MSG_PLAY_FROM_SEARCH = 11;
    public static final int MSG_SKIP_TO_QUEUE_ITEM = 12;
    private static String MEDIA_SESSION_TAG = AbstractPlayer.class.getSimpleName();
    private MediaSession mSession;
    /**
     * Stays STATE_NONE until the first playPause, which then calls setupCallbacks.
     */
    protected int mCurrentPlaybackState = PlaybackState.STATE_NONE;
    /**
     * -1 means unknown, and fastForward does nothing while it holds; setVideoPath sets it to 0
     * when no ApiPlay is loaded.
     */
    private long mDuration = -1;
    private int mPosition = 0;

    public int getCurrentPlaybackState() {
        return mCurrentPlaybackState;
    }

    /**
     * Notifies the callbacks with the current ApiPlay; restartPlayback writes the field directly
     * and so sends no notification.
     */
    public void setCurrentPlaybackState(int mCurrentPlaybackState) {
        this.mCurrentPlaybackState = mCurrentPlaybackState;
        if (mPlayerCallbacks != null){
            mPlayerCallbacks.onStateChange(mApiPlay, mCurrentPlaybackState);
        }
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Leaves the static playlist as an earlier player set it.
     */
    public AbstractPlayer(Activity context){
        mActivity = context;
        createMediaSession(mActivity);
    }
    public AbstractPlayer(Activity context, int current_item, ArrayList<ApiVideo> video){
        mActivity = context;

        setPlaylist(current_item, video);
        createMediaSession(mActivity);


    }

    /**
     * A null list is only logged; later calls that read mItems then throw NullPointerException.
     */
    public void setPlaylist(final int current_item, ArrayList<ApiVideo> video){
        this.mCurrentItem = current_item;
        this.mItems = video;
        if (this.mItems == null){
            Log.e(TAG, "mItems null!!");

        }
    }
    public void setPlaylistID(final int current_item_vid, ArrayList<ApiVideo> video){
        this.mItems = video;
        if (this.mItems == null){
            Log.e(TAG, "mItems null!!");

        }
        setPlaylistID(current_item_vid);
    }
    /**
     * Linear search for the video id, falling back to index 0 when none matches: ids [7, 9, 12]
     * and id 9 give index 1, id 5 gives 0.
     */
    public void setPlaylistID(final int current_item_vid){
        int tmp = 0;
        int current_item = 0;
        for (ApiVideo apiVideo:mItems) {
            if (apiVideo.getId() == current_item_vid) {
                current_item = tmp;
                break;
            }
            tmp++;
        }
        this.mCurrentItem = current_item;


    }

    public abstract void pause();
    public abstract void resume();

    protected abstract void setupCallbacks();



    /**
     * Runs only on API 21 and up and only once per player. The session takes media buttons and
     * transport controls, its session activity is a PendingIntent that reopens this activity with
     * a copy of its intent, and the MediaController set on the activity routes the activity's
     * media keys to this session.
     */
    private void createMediaSession(Activity activity) {
        if (mSession == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSession = new MediaSession(activity, MEDIA_SESSION_TAG);
            mMediaSessionCallback = new MediaSessionCallback();
            mSession.setCallback(mMediaSessionCallback);
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            Intent intent = new Intent(mActivity.getIntent());
            PendingIntent pi = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (mSession != null) {
                mSession.setSessionActivity(pi);
            }
            activity.setMediaController(new MediaController(activity, mSession.getSessionToken()));
        }
    }

    public MediaSessionCallback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }




    protected ApiPlay mApiPlay;
    protected String videoUrl;

    /**
     * setPosition clamps against the duration held before this call, and the new duration is taken
     * from mApiPlay afterwards.
     */
    public void setVideoPath(String url, int position) {
        setPosition(position);
        mStartTimeMillis = position;
        Log.i(TAG, "play url:"+url);
        videoUrl = url;
        mDuration = (mApiPlay == null) ? 0 : mApiPlay.duration_in_ms;

    }

    /**
     * Sets mPosition, clamped to the range [0, mDuration], and resets mStartTimeMillis.
     */
    public void setPosition(int position) {
        if (position > mDuration) {
            Log.d(TAG, "position: " + position + ", mDuration: " + mDuration);
            mPosition = (int) mDuration;
        }
        else if (position < 0) {
            mPosition = 0;
            mStartTimeMillis = System.currentTimeMillis();
        }
        else {
            mPosition = position;
        }
        mStartTimeMillis = System.currentTimeMillis();
        Log.d(TAG, "position set to " + mPosition);
    }

    public int getPosition() {
        return mPosition;
    }
    private long mStartTimeMillis;

    /**
     * Both PAUSED and NONE are published as PAUSED and every other state as PLAYING, at speed 1
     * with the subclass's current position. On API 21 and up the session must exist, which the
     * constructor ensures.
     */
    protected void updatePlaybackState() {
        int state = PlaybackState.STATE_PLAYING;
        if (mCurrentPlaybackState == PlaybackState.STATE_PAUSED
                || mCurrentPlaybackState == PlaybackState.STATE_NONE) {
            state = PlaybackState.STATE_PAUSED;

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Available actions indicate which action buttons to show on the
            // media controls and what method to be called for on the media session.
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(getAvailableActions());
            stateBuilder.setState(state, getCurrentPosition(), 1);

            mSession.setPlaybackState(stateBuilder.build());
        } else {
            // We don't have a MediaSession
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onPlaybackState(state);
            }
        }
    }

    /**
     * Actions advertised to media controls; seek and rating are not in the set.
     */
    private long getAvailableActions() {
        long actions =
                PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_FAST_FORWARD |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackState.ACTION_PLAY_FROM_SEARCH;
        return actions;
    }


    public abstract int getBufferPercentage();

    /**
     * Adds the buffered share of the remaining time: duration 100000, time 20000 and 50 % give
     * 20000 + 80000 * 50 / 100 = 60000. The product is cast to int before dividing by 100.
     */
    public int calcBufferedTime(int time) {
        int buffered = time + (int)((mDuration - time) * getBufferPercentage()) / 100;
        return buffered;
    }

    public abstract int getCurrentPosition();

    public void setCurrentItem(int position){
        Log.v(TAG, "setCurrentItem: " + position);
        mCurrentItem = position;
    }
    public int getCurrentItem(){
        return mCurrentItem;
    }

    /**
     * Takes the current playlist item; on API 21 and up it goes to the session, below that to
     * onMetadata.
     */
    public void updateMetadata(){
        Log.i(TAG, "updateMetadata: getCurrentItem"+getCurrentItem());
        ApiVideo movie = mItems.get(getCurrentItem());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            updateMetadata(movie);

        }else{
            if (mPlayerCallbacks!= null) {
                mPlayerCallbacks.onMetadata(movie);
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void updateMetadata(final ApiVideo movie) {
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        movie.getTitle().replace("_", " -");

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,Long.toString(movie.getId()));

        // And at minimum the title and artist for legacy support
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, movie.getMediaTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, movie.getMediaSubtitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, movie.getDescription());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, movie.getCardImageUrl());
         metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, movie.duration_in_ms);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, movie.getMediaTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, movie.getMediaSubtitle());

        // A small bitmap for the metadata browser
        Glide.with(mActivity)
                .load(Uri.parse(movie.getCardImageUrl()))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(500, 500)  {
                          @Override
                          public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                              metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                              mSession.setMetadata(metadataBuilder.build());
                          }
                      }
                );
    }


    public void releaseMediaSession() {
        if (mSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSession.release();
        }
    }

    /**
     * The first call while the state is NONE runs setupCallbacks. Playing when already playing, or
     * pausing when already paused, returns before updatePlaybackState. Pausing stores the current
     * position through setPosition before the subclass pauses.
     */
    public void playPause(boolean doPlay) {
        if (mCurrentPlaybackState == PlaybackState.STATE_NONE) {
            setupCallbacks();
        }

        if (doPlay) {
            Log.d(TAG, "playPause: play");
            if (mCurrentPlaybackState == PlaybackState.STATE_PLAYING) {
                // Nothing to do
                return;
            }
            setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
            start();
            mStartTimeMillis = System.currentTimeMillis();
        } else {
            Log.d(TAG, "playPause: pause");

            if (mCurrentPlaybackState == PlaybackState.STATE_PAUSED) {
                // Nothing to do
                return;
            }
            setCurrentPlaybackState(PlaybackState.STATE_PAUSED);
            setPosition(getCurrentPosition());
            pause();
        }
        updatePlaybackState();
    }

    /**
     * Steps by 5 % of the duration: with 600000 ms, 30000 ms forward, clamped by setPosition to
     * the duration.
     */
    public void fastForward() {
        if (mDuration != -1) {
            // 5% of total time
            setPosition(getCurrentPosition() + Math.round(getDuration() / 20));
            seekTo(mPosition);
        }

    }

    /**
     * Steps back by 5 % of the duration, and setPosition stops it at 0.
     */
    public void rewind() {
        setPosition(getCurrentPosition() - Math.round(getDuration() / 20));
        seekTo(mPosition);
    }

    /**
     * Wraps past the end: with 3 items, index 2 moves to 0. The current play or pause state is
     * passed on to playPause.
     */
    public void skipToNext() {
        mCurrentItem++;
        if (mCurrentItem >= mItems.size()) {
            mCurrentItem = 0;
        }
        Log.d(TAG, "onSkipToNext: " + mCurrentItem);
        // setMovie loads asynchronously, so updateMetadata here uses the list entry before the
        // ApiPlay arrives.
        ApiVideo movie = mItems.get(mCurrentItem);

        if (movie != null) {
            setMovie(movie);
            updateMetadata();
            playPause(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
        } else {
            Log.e(TAG, "onSkipToNext movie is null!");
        }
    }

    /**
     * Wraps before the start: from index 0 it moves to the last item.
     */
    public void skipToPrevious() {
        mCurrentItem--;
        if (mCurrentItem < 0) {
            mCurrentItem = mItems.size() - 1;
        }
        ApiVideo movie = mItems.get(mCurrentItem);

        if (movie != null) {
            setMovie(movie);
            updateMetadata();
            playPause(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
        } else {
            Log.e(TAG, "onSkipToPrevious movie is null!");
        }
    }

    public abstract void seekTo(int position);

    /**
     * On success onLoadMedia gets the loaded ApiPlay; on failure the callbacks get error code 1
     * with the previously loaded ApiPlay.
     */
    public void setMovie(ApiVideo movie) {
        movie.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                onLoadMedia((ApiPlay)obj);
            }

            @Override
            public void onError(int err) {
                if (mPlayerCallbacks!=null) mPlayerCallbacks.onError(mApiPlay, 1);
            }
        });
    }

    /**
     * Items with svod 1 get onInit but no setVideoPath, so the URL and duration from the previous
     * item stay in place.
     */
    protected void onLoadMedia(ApiPlay apiPlay) {
        mApiPlay = apiPlay;
        if (mPlayerCallbacks!=null) mPlayerCallbacks.onInit(mApiPlay);
        if (mApiPlay.svod!=1) setVideoPath(apiPlay.url(),0);

    }


    /**
     * Needs mApiPlay to be loaded; it sets the state field directly, so the callbacks receive no
     * state change.
     */
    public void restartPlayback(int time) {
        mCurrentPlaybackState = PlaybackState.STATE_PLAYING;
        setVideoPath(mApiPlay.url(),time);
    }


    /**
     * Registered on the session only on API 21 and up.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public void onPlay() {
            // At position 0 the full playPause path runs (including setupCallbacks on the first
            // call); otherwise play resumes.
            if (getCurrentPosition() == 0) {
                playPause(true);
            } else {
                play();
            }
        }

        @Override
        public void onPause() {
            playPause(false);
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id is the video id that updateMetadata publishes; an id not in mItems
            // gives the first item. A non-numeric id throws NumberFormatException.
            setPlaylistID(Integer.parseInt(mediaId));
            ApiVideo movie = mItems.get(mCurrentItem);
            if (movie != null) {
                setMovie(movie);
                updateMetadata();
                playPause(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            // The long position is cast to int and clamped to [0, duration] before seeking.
            setPosition((int)pos);
            seekTo(mPosition);
            updatePlaybackState();
        }

        @Override
        public void onFastForward() {
            fastForward();
        }

        @Override
        public void onRewind() {
            rewind();
        }
    }


    /**
     * Optional: every notification in this class first checks that a callback object is set.
     */
    public void setPlayerCallbacks(PlayerCallbacks playerCallbacks){
        this.mPlayerCallbacks = playerCallbacks;

    }

    public void finishPlayback() {
        releaseMediaSession();
    }

    /**
     * Of these, this class calls onInit, onMetadata, onError, onPlaybackState, onStateChange and
     * onResume.
     */
    public interface PlayerCallbacks {
        void onInit(ApiPlay apiPlay);
        void onMetadata(ApiVideo movie);
        void onError(ApiPlay item, int id);

        void onPlaybackState(int state);
        void onStateChange(ApiPlay item, int state);
        void onProgress(ApiPlay item, int currentPosition);
        void onSeek(ApiPlay item);
        void onVideoSize(ApiPlay item, int width, int height);
        void onCompletion(ApiPlay item);
        void onInitPlayer(ApiPlay media);

        void onResume(ApiPlay media, boolean start);

        void onPause(ApiPlay media);
    }

    /**
     * With callbacks set, resuming is handed to onResume, whose flag is true at position 0, and
     * resume() is not called; without callbacks the subclass resumes directly. The state is
     * published either way.
     */
    protected void play(){
        if (mPlayerCallbacks != null){
            mPlayerCallbacks.onResume(mApiPlay, getCurrentPosition() == 0);
        }else {
            resume();
        }
        updatePlaybackState();
    }





    /**
     * Called by playPause when switching to playing, after the state has been set to PLAYING.
     */
    public abstract void start();
}
