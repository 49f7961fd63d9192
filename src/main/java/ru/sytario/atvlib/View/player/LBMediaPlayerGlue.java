/*
 * Extends the leanback media player glue with favorite, queue, watch-list, picture-in-picture and
 * settings buttons in the secondary controls row, and with an idle timer that hides the controls.
 * The secondary row is built once in onCreateSecondaryActions, which also starts a single-thread
 * ticker; onDetachedFromHost stops it. Every 200 ms the ticker reports the playback position, and
 * after seven seconds without a key press it asks for the controls to be hidden. Those requests,
 * and the settings request, go to the current activity only when it implements EventsManager.
 * Toggle buttons store their state in GlobalVar lists keyed by the id of the video passed to
 * onMetadataChanged(ApiVideo), so that method must run before any toggle is clicked.
 */
package ru.sytario.atvlib.View.player;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.leanback.media.MediaPlayerGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class LBMediaPlayerGlue extends MediaPlayerGlue implements EventsListener {
    public static final String TAG = LBMediaPlayerGlue.class.getSimpleName();

    /**
     * Only read in the metadata callback, where a null check skips the playback-row refresh.
     */
    private LBPlaybackVideoFragment mFragment;

    /**
     * Time in ms of the last key press or ticker restart; volatile because onKey writes it on the
     * UI thread while the ticker thread reads it. Zero turns off the idle check.
     */
    protected volatile long actionTime = 0;
    protected ScheduledExecutorService myScheduledExecutorService;
    /**
     * Video whose id keys the "fav", "Watch", "next" and "history" lists; set only by
     * onMetadataChanged(ApiVideo).
     */
    protected ApiVideo mApiVideo;

    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private SettingsAction mSettings;
    private FavoriteAction mFavorite;
    private QueueAction mQueueAction;
    private WatchAction mWatchAction;
    private PlaybackControlsRow.PictureInPictureAction mPipAction;


    /**
     * Each action object is created once here, because onActionClicked tells buttons apart by
     * object identity.
     */
    public LBMediaPlayerGlue(Context context) {
        super(context);
        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(context);
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(context);
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        mRewindAction = new PlaybackControlsRow.RewindAction(context);
        mSettings = new SettingsAction(context);
        mFavorite = new FavoriteAction(context);
        mQueueAction = new QueueAction(context);
        mWatchAction = new WatchAction(context);
        mPipAction = new PlaybackControlsRow.PictureInPictureAction(context);
    }

    public MediaController.Callback createMediaControllerCallback() {
        return new MediaControllerCallback();
    }

    private class MediaControllerCallback extends MediaController.Callback {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            // STATE_NONE skips the progress refresh, but onStateChanged still runs for every
            // state.
            int nextState = state.getState();
            if (nextState != PlaybackState.STATE_NONE) {
                updateProgress();
            }
            onStateChanged();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // The qualified call reaches the glue's no-argument onMetadataChanged, not the
            // ApiVideo overload declared below.
            LBMediaPlayerGlue.this.onMetadataChanged();
            if (mFragment != null) {
                mFragment.updatePlaybackRow();
            }
        }
    }

    /**
     * Bit mask of the primary-row controls the base glue should offer.
     */
    @Override
    public long getSupportedActions() {
        // Skip previous, rewind, play/pause, fast forward and skip next.
        return ACTION_SKIP_TO_PREVIOUS | ACTION_REWIND | ACTION_PLAY_PAUSE | ACTION_FAST_FORWARD
                | ACTION_SKIP_TO_NEXT;
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        super.onCreateSecondaryActions(secondaryActionsAdapter);
        // The useHistory resource chooses the layout: when true only the watch toggle is added,
        // otherwise the queue and favorite toggles.
        Boolean mwatch=WinTools.getActivity().getResources().getBoolean(R.bool.useHistory);

        if(mwatch){
           secondaryActionsAdapter.add(mWatchAction);
        }else {
            secondaryActionsAdapter.add(mQueueAction);
            secondaryActionsAdapter.add(mFavorite);
        }

        if (LBPlaybackActivity.supportsPictureInPicture(getContext())) {
            secondaryActionsAdapter.add(mPipAction);
        }
        secondaryActionsAdapter.add(mSettings);
        // The ticker starts as soon as the controls row exists, so progress reports begin with the
        // first built row.
        initSchedule();
    }

    /**
     * Shuts down any previous executor before creating a new one, so at most one 200 ms ticker
     * keeps being scheduled. It also resets the idle clock. Synchronized: the executor thread
     * calls it too.
     */
    protected synchronized void initSchedule(){
        if (myScheduledExecutorService!=null) myScheduledExecutorService.shutdown();
        actionTime=System.currentTimeMillis();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        },200,200, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the ticker thread. Example: last key at 10000 ms, check at 17200 ms gives 7200 >
     * 7000, so hide_controls is sent and initSchedule sets actionTime to now, so the next hide
     * waits another full seven seconds. The position report is sent on every tick either way.
     */
    protected void updateTimer() {
        if(actionTime>0&&(System.currentTimeMillis()-actionTime)>7000) {
            action("hide_controls",0);
            initSchedule();
        }
        action("progress",getCurrentPosition());
    }

    /**
     * The player is closed: its ticker stops with it.
     */
    @Override
    protected synchronized void onDetachedFromHost() {
        if (myScheduledExecutorService!=null) myScheduledExecutorService.shutdown();
        super.onDetachedFromHost();
    }

    /**
     * Any key, handled or not, restarts the idle countdown before normal key handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        actionTime=System.currentTimeMillis();
        return super.onKey(v,keyCode,event);
    }

    public void focus() {
    }

    /**
     * Passes the position in ms straight to the glue's seekTo.
     */
    public void seek(int position){
        super.seekTo(position);
    }

    /**
     * Steps back one twentieth of the duration. Example: duration 600000 ms at position 20000
     * gives 20000 - 30000 = -10000, clamped to 0.
     */
    public void rewind() {
        int newPosition = getCurrentPosition()-(getMediaDuration()/20);
        if (newPosition < 0) {
            newPosition = 0;
        }
        seekTo(newPosition);
    }


    /**
     * Only acts once the duration is known (greater than -1). Example: duration 600000 at position
     * 590000 gives 620000, clamped to 600000.
     */
    public void fastForward() {
        if (getMediaDuration() > -1) {
            int newPosition = getCurrentPosition() + (getMediaDuration()/20);
            if (newPosition > getMediaDuration()) {
                newPosition = getMediaDuration();
            }
            seekTo(newPosition);
        }
    }

    @Override
    public void onActionClicked(Action action) {
        // The base glue handles its own controls first; the checks below then add behavior for
        // this class's buttons.
        super.onActionClicked(action);
        // Each toggle flips the video id's membership in its named list, reads the stored state
        // back to pick the icon, then tells the adapter so the button is redrawn.
        if (action == mFavorite) {
            GlobalVar.GlobalVars().toggleFav("fav", String.valueOf(mApiVideo.getId()));
            mFavorite.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(mApiVideo.getId())));
            Log.i(TAG, "dispatchAction State fav:" + GlobalVar.GlobalVars().isFav("fav", String.valueOf(mApiVideo.id)) + " video:" + mApiVideo.id + " current state:" + mFavorite.getState());
            notifyActionChanged(mFavorite, (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter());
        }
        if (action == mSettings) {
            showSettings();
        }
        if (action == mWatchAction) {
            GlobalVar.GlobalVars().toggleFav("Watch", String.valueOf(mApiVideo.getId()));
            mWatchAction.setState(GlobalVar.GlobalVars().isFav("Watch", String.valueOf(mApiVideo.getId())));
            notifyActionChanged(mWatchAction, (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter());
        }
        if (action == mQueueAction) {
            GlobalVar.GlobalVars().toggleFav("next", String.valueOf(mApiVideo.getId()));
            mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(mApiVideo.getId())));
            notifyActionChanged(mQueueAction, (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter());
        }
        // Rewind and fast forward use the one-twentieth step methods above.
        if (action == mRewindAction) {
            rewind();
        } else if (action == mFastForwardAction) {
            fastForward();
        } else if (action == mPipAction) {
            // Picture-in-picture needs API 26 and an Activity as the glue's context.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PictureInPictureParams params = new PictureInPictureParams.Builder().build();
                ((Activity) getContext()).enterPictureInPictureMode(params);
            }
        }
    }
    /**
     * Redraws just the changed cell. An action that was never added, such as the watch toggle when
     * useHistory is false, has index -1 and is skipped.
     */
    private void notifyActionChanged(PlaybackControlsRow.MultiAction action, ArrayObjectAdapter adapter) {
        if (adapter != null) {
            int index = adapter.indexOf(action);
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }
    /**
     * Playback is paused on API 21 and up before the settings request goes to the activity.
     */
    protected void showSettings(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pause();
        }
        action("settings",0);
    }
    /**
     * Shorthand for requests that carry no Intent.
     */
    protected void action(String action,long newVal){
        action(action,newVal,null);
    }
    /**
     * Requests are dropped silently when the current activity does not implement EventsManager.
     */
    public void action(String action,long newVal,Intent intent){
        if (WinTools.getActivity() instanceof EventsManager){
            ((EventsManager) WinTools.getActivity()).callMain(action,newVal,intent);
        }
    }

    @Override
    public void onEvent(String action, long newVal, Intent intent) {
        switch (action){
            case "destroy":
                break;
        }
    }

    /**
     * Relays the event unchanged to the activity's own collEvent.
     */
    @Override
    public void collEvent(String action, long newVal, Intent intent) {
        if (WinTools.getActivity() instanceof EventsManager){
            ((EventsManager) WinTools.getActivity()).collEvent(action,newVal,intent);
        }
    }

    /**
     * Two-state toggle: index OFF shows the outline heart, index ON the filled heart, each with
     * its own label.
     */
    public static class FavoriteAction extends PlaybackControlsRow.MultiAction {
        public static int OFF=0;
        public static int ON=1;

        public FavoriteAction(Context context) {
            super(R.string.playback_favorite);
            final BitmapDrawable uncoloredDrawable =
                    (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_favorite_border_white_48dp);
            // Custom action drawables
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = uncoloredDrawable;
            drawables[ON] = context.getResources().getDrawable(R.drawable.ic_favorite_white_48dp);
            setDrawables(drawables);
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_favorite);
            labels[ON] = context.getString(R.string.playback_favorite_on);
            setLabels(labels);

        }
        /**
         * Maps true to ON and false to OFF.
         */
        public void setState(boolean nSate){
               setIndex(nSate?ON:OFF);
        }
        public boolean getState(){
               return getIndex()==ON;
        }
    }
    /**
     * Same two-state pattern with add/remove-queue icons; its id reuses the favorite string
     * resource, and onActionClicked compares objects, not ids.
     */
    public static class QueueAction extends PlaybackControlsRow.MultiAction {
        public static int OFF=0;
        public static int ON=1;

        public QueueAction(Context context) {
            super(R.string.playback_favorite);
            final BitmapDrawable uncoloredDrawable =
                    (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_add_to_queue_white_48dp);
            // Custom action drawables
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = uncoloredDrawable;
            drawables[ON] = context.getResources().getDrawable(R.drawable.ic_remove_from_queue_white_48dp);

            setDrawables(drawables);
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_queue);
            labels[ON] = context.getString(R.string.playback_queue_on);
            setLabels(labels);

        }
        public void setState(boolean nSate){
            setIndex(nSate?ON:OFF);
        }
    }
    /**
     * Two-state watch-list toggle that also fills label1, label2 and the secondary labels from the
     * same OFF/ON strings.
     */
    public static class WatchAction extends PlaybackControlsRow.MultiAction {
        public static int OFF=0;
        public static int ON=1;

        public WatchAction(Context context) {
            super(R.string.playback_favorite);
            final BitmapDrawable uncoloredDrawable =
                    (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_add_circle_outline_white_48dp);
            // Custom action drawables
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = uncoloredDrawable;
            drawables[ON] = context.getResources().getDrawable(R.drawable.ic_remove_circle_outline_white_48dp);
            setDrawables(drawables);

            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_watch);
            labels[ON] = context.getString(R.string.playback_watch_on);
            setLabels(labels);
            setLabel1(labels[OFF]);
            setLabel2(labels[ON]);
            setSecondaryLabels(labels);
            setLabel1(labels[OFF]);
        }
        public void setState(boolean nSate){
            setIndex(nSate?ON:OFF);
        }
    }
    /**
     * Plain one-state button that opens settings through showSettings.
     */
    public static class SettingsAction extends Action {
        public SettingsAction(Context context) {
            super(R.string.playback_settings);
            setIcon(context.getResources().getDrawable(R.drawable.ic_settings_white_48dp));
            setLabel1(context.getString(R.string.playback_settings));
        }
        /**
         * Looks up a drawable from the theme's leanback playback-controls icon set; returns null
         * when the theme does not define that attribute. The TypedArray is recycled once the
         * drawable is read.
         */
        static Drawable getStyledDrawable(Context context, int index) {
            TypedValue outValue = new TypedValue();

            if (!context.getTheme().resolveAttribute(
                    androidx.leanback.R.attr.playbackControlsActionIcons, outValue, false)) {
                return null;
            }
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(outValue.data,
                    androidx.leanback.R.styleable.lbPlaybackControlsActionIcons);

            Drawable drawable = styledAttributes.getDrawable(index);
            styledAttributes.recycle();

            return drawable;
        }
    }
    /**
     * Switching video resets all three toggles to the stored state for the new id and records the
     * id in "history".
     */
    protected void onMetadataChanged(ApiVideo mVideo) {
        mApiVideo=mVideo;
        Log.i(TAG,"State fav:"+mVideo.id+" isState:"+GlobalVar.GlobalVars().isFav("fav", String.valueOf(mVideo.id))+" stringSet:"+GlobalVar.GlobalVars().stringSet("fav"));
        mFavorite.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(mVideo.id)));
        mWatchAction.setState(GlobalVar.GlobalVars().isFav("Watch", String.valueOf(mVideo.id)));
        mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(mVideo.id)));
        GlobalVar.GlobalVars().addFav("history", String.valueOf(mVideo.id));
    }
}
