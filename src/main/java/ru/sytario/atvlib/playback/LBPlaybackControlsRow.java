/*
 * Presents a Leanback playback transport row and handles its buttons. The constructor builds a
 * rows adapter whose selector renders PlaybackControlsRow with this presenter, then fills the row
 * with five transport buttons and secondary buttons for list toggles, picture-in-picture and
 * settings. Clicks and seek gestures go to media-session transport controls on API 21 and above,
 * and otherwise to named events sent to the host activity through EventsManager.callMain. The
 * play/pause button's index is the shared record of playback state: onPlaybackStateChanged writes
 * it, and click handling and the seek client read it. setMedia must run before a toggle is
 * clicked, and setMediaController before a transport click on API 21 and above.
 */
package ru.sytario.atvlib.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRow.FastForwardAction;
import androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction;
import androidx.leanback.widget.PlaybackControlsRow.RewindAction;
import androidx.leanback.widget.PlaybackControlsRow.SkipNextAction;
import androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.leanback.widget.PlaybackSeekUi;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;


/**
 * Acts both as the presenter for its own PlaybackControlsRow, through the ClassPresenterSelector
 * built in the constructor, and as the click listener for every action in that row.
 */
public class LBPlaybackControlsRow extends PlaybackTransportRowPresenter implements OnActionClickedListener, View.OnKeyListener {
    /**
     * Returns the adapter built in the constructor; any ListRow added to it is drawn by a plain
     * ListRowPresenter.
     */
    public ArrayObjectAdapter getRowsAdapter() {
        return mRowsAdapter;
    }

    /**
     * Returns the row created in addPlaybackControlsRow; its current time is updated by
     * onPlaybackStateChanged(PlaybackState).
     */
    public PlaybackControlsRow getPlaybackControlsRow() {
        return mPlaybackControlsRow;
    }

    protected ArrayObjectAdapter mRowsAdapter;
    /**
     * The transport actions are kept so onActionClicked can match clicks by id and the seek client
     * can read the play/pause index.
     */
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private PlaybackControlsRow.RepeatAction mRepeatAction;
    private PlaybackControlsRow.ThumbsUpAction mThumbsUpAction;
    private PlaybackControlsRow.ThumbsDownAction mThumbsDownAction;
    private PlaybackControlsRow.ShuffleAction mShuffleAction;
    private PlaybackControlsRow.HighQualityAction mHighQualityAction;
    private PlaybackControlsRow.ClosedCaptioningAction mClosedCaptioningAction;
    private PlaybackControlsRow.MoreActions mMoreActions;
    private PlaybackControlsRow.PictureInPictureAction mPipAction;
    /**
     * Toggle actions whose state mirrors the GlobalVar lists "fav", "Watch" and "next", keyed by
     * the current video's id.
     */
    private FavoriteAction mFavorite;
    private WatchAction mWatchAction;
    private QueueAction mQueueAction;
    private SettingsAction mSettings;

    /**
     * Used for transport commands from button clicks and settings on API 21 and above; the seek
     * client goes through the activity's own media controller instead.
     */
    private android.media.session.MediaController mMediaController;
    /**
     * The primary adapter holds the transport buttons; the secondary adapter holds toggles,
     * picture-in-picture and settings. notifyChanged searches them in that order.
     */
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private ArrayObjectAdapter mSecondaryActionsAdapter;

    protected PlaybackControlsRow mPlaybackControlsRow;
    /**
     * Set by setMedia; its id is the key for every toggle lookup and toggle write.
     */
    protected ApiVideo mApiVideo;

    /**
     * Assigned in createRowViewHolder, so it holds the client of the most recently created view
     * holder.
     */
    protected SeekUiClient mSeekUiClient;

    /**
     * Drives scrubbing: it pauses at the start, seeks live while the user moves, then on finish
     * either commits the last position or restores the start position, and resumes playback if it
     * had been running.
     */
    class SeekUiClient extends PlaybackSeekUi.Client {
        /**
         * True from onSeekStarted until onSeekFinished.
         */
        boolean mIsSeek;
        /**
         * Last position reported during the seek, committed on confirm. It is not reset between
         * seeks, and a value of 0 is never sent.
         */
        long mLastUserPosition;
        /**
         * Position captured before pausing and restored if the seek is cancelled.
         */
        long mPositionBeforeSeek;
        /**
         * True when the button offered play at seek start, meaning playback was already paused.
         */
        boolean mPausedBeforeSeek;
        @Override
        public boolean isSeekEnabled() {
            return true;
        }

        @Override
        public void onSeekStarted() {
            // Sends "blockAd" with 1 to the host before pausing. It goes back to 0 only through
            // the delayed task in onSeekFinished, which runs only when playback was not paused
            // before the seek.
            action("blockAd", 1);
            mIsSeek = true;
            // Read before the pause below, so a cancelled seek returns to exactly where playback
            // stood.
            mPositionBeforeSeek = mPlaybackControlsRow.getCurrentPosition();
            // A PLAY index means the button currently offers play, so the player is paused.
            mPausedBeforeSeek = mPlayPauseAction.getIndex() == PlayPauseAction.PLAY;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                WinTools.getActivity().getMediaController().getTransportControls().pause();
            }else{
                action("native_pause", 0);
            }
        }

        @Override
        public void onSeekPositionChanged(long pos) {
            // Every change seeks immediately so the picture follows the scrubber, and the position
            // is kept for the final commit.
            mLastUserPosition = pos;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                WinTools.getActivity().getMediaController().getTransportControls().seekTo(pos);
            }else{
                action("native_seek_to", pos);
            }
        }

        @Override
        public void onSeekFinished(boolean cancelled) {
            // Example: start at 10000 ms and scrub to 45000 ms. Confirming seeks to 45000, while
            // cancelling seeks back to 10000.
            if (!cancelled) {
                if (mLastUserPosition > 0) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        WinTools.getActivity().getMediaController().getTransportControls().seekTo(mLastUserPosition);
                    } else {
                        action("native_seek_to", mLastUserPosition);
                    }
                }
            }else {
                // The captured start position comes from the row's current position; only
                // non-negative values are restored.
                if (mPositionBeforeSeek >= 0) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        WinTools.getActivity().getMediaController().getTransportControls().seekTo(mPositionBeforeSeek);
                    } else {
                        action("native_seek_to", mPositionBeforeSeek);
                    }
                }
            }
            mIsSeek = false;
            // A paused video stays paused at its new position. A playing one is paused, "blockAd"
            // is set to 1, and then play resumes.
            if (!mPausedBeforeSeek) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    WinTools.getActivity().getMediaController().getTransportControls().pause();
                } else {
                    action("native_pause", 0);
                }
                action("blockAd", 1);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    WinTools.getActivity().getMediaController().getTransportControls().play();
                } else {
                    action("native_play", 0);
                }
                // Lift the ad block shortly after playback resumes
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("blockAd", 0);
                    }
                }, 100);
            }
        }

        @Override
        public PlaybackSeekDataProvider getPlaybackSeekDataProvider() {
            // Returns null, so the transport row seeks without a thumbnail data provider.
            return null;
        }
    }

    /**
     * Lets the superclass build the view holder, then attaches a fresh SeekUiClient so scrubbing
     * reaches the player.
     */
    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        PlaybackTransportRowPresenter.ViewHolder vh = (ViewHolder) super.createRowViewHolder(parent);

        vh.setPlaybackSeekUiClient(mSeekUiClient = new SeekUiClient());
        return vh;
    }

    /**
     * On API 21 and above, must be called before any transport button is clicked or settings are
     * opened.
     */
    public void setMediaController(MediaController mediaController) {
        mMediaController = mediaController;
    }

    /**
     * Tints the progress bar with colorPrimary and then builds the row. WinTools must already
     * supply a context and an activity here, because addPlaybackControlsRow reads both.
     */
    public LBPlaybackControlsRow() {
        super();
        setProgressColor(WinTools.getContext().getResources().getColor(R.color.colorPrimary));
        ClassPresenterSelector ps = new ClassPresenterSelector();
        ps.addClassPresenter(PlaybackControlsRow.class, this);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(ps);
        addPlaybackControlsRow();
    }

    @Override
    public void onActionClicked(Action action) {
        // FavoriteAction, WatchAction and QueueAction are all built with the id of
        // R.string.playback_favorite, so they are matched by reference further down rather than by
        // id here.
        if (action.getId() == mPlayPauseAction.getId()) {
            if (mPlayPauseAction.getIndex() == PlayPauseAction.PLAY)
            {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mMediaController.getTransportControls().play();
                }else{
                    action("native_play", 0);
                }
            }else if (mPlayPauseAction.getIndex() == PlayPauseAction.PAUSE)
            {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mMediaController.getTransportControls().pause();
                }else{
                    action("native_pause", 0);
                }
            }
        }else if (action.getId() == mSettings.getId()) {
            showSettings();
        }else if (action == mPipAction) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Activity activity = (Activity) WinTools.getContext();
            activity.enterPictureInPictureMode();
        }
        }else if (action.getId()== mSkipNextAction.getId()) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mMediaController.getTransportControls().skipToNext();
            } else {
                action("native_next", 0);
            }
        }else if (action.getId() == mSkipPreviousAction.getId()) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mMediaController.getTransportControls().skipToPrevious();
            } else {
                action("native_previous", 0);
            }
        }else if (action.getId() == mFastForwardAction.getId()) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mMediaController.getTransportControls().fastForward();
            }else{
                action("native_fastForward", 0);
            }
        }else if (action.getId() == mRewindAction.getId()) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mMediaController.getTransportControls().rewind();
            }else{
                action("native_rewind", 0);
            }
        }

        // Toggles the stored list entry, then re-reads it, so the button shows the persisted value
        // instead of a locally flipped one. This needs setMedia to have set mApiVideo.
        if (action == mFavorite) {
            GlobalVar.GlobalVars().toggleFav("fav", String.valueOf(mApiVideo.getId()));
            mFavorite.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(mApiVideo.getId())));
        }
        if (action == mWatchAction) {
            GlobalVar.GlobalVars().toggleFav("Watch", String.valueOf(mApiVideo.getId()));
            mWatchAction.setState(GlobalVar.GlobalVars().isFav("Watch", String.valueOf(mApiVideo.getId())));
        }
        if (action == mQueueAction) {
            GlobalVar.GlobalVars().toggleFav("next", String.valueOf(mApiVideo.getId()));
            mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(mApiVideo.getId())));
        }

        // The listed types advance to their next index here. Toggles and play/pause have already
        // been set elsewhere, so they are only rebound through notifyChanged.
        if (action instanceof PlaybackControlsRow.MultiAction) {
            if (action instanceof PlaybackControlsRow.ThumbsUpAction
                    || action instanceof PlaybackControlsRow.ThumbsDownAction
                    || action instanceof PlaybackControlsRow.RepeatAction
                    || action instanceof PlaybackControlsRow.ShuffleAction
                    || action instanceof PlaybackControlsRow.HighQualityAction
                    || action instanceof PlaybackControlsRow.ClosedCaptioningAction) {
                ((PlaybackControlsRow.MultiAction) action).nextIndex();
            }
            notifyChanged(action);
        }
    }

    /**
     * Creates the row, both action adapters and every action, then registers this object as the
     * click listener. It needs WinTools.getActivity() to be available.
     */
    public void addPlaybackControlsRow() {
        ApiVideo movieItem = new ApiVideo();
        // The row item is a new empty ApiVideo; setMedia does not replace it.
        mPlaybackControlsRow = new PlaybackControlsRow(movieItem);
        mRowsAdapter.add(mPlaybackControlsRow);

        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);

        SecondControlButtonPresenterSelector presenterSelectorSecond = new SecondControlButtonPresenterSelector();
        mSecondaryActionsAdapter = new ArrayObjectAdapter(presenterSelectorSecond);

        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
        mPlaybackControlsRow.setSecondaryActionsAdapter(mSecondaryActionsAdapter);

        Activity activity = WinTools.getActivity();
        mPlayPauseAction = new PlayPauseAction(activity);
        mSkipNextAction = new SkipNextAction(activity);
        mSkipPreviousAction = new SkipPreviousAction(activity);
        mFastForwardAction = new FastForwardAction(activity);
        mRewindAction = new RewindAction(activity);
        mFavorite = new FavoriteAction(activity);
        mQueueAction = new QueueAction(activity);
        mWatchAction = new WatchAction(activity);

        // Primary buttons run left to right: previous, rewind, play/pause, fast forward, next.
        mPrimaryActionsAdapter.add(mSkipPreviousAction);
        mPrimaryActionsAdapter.add(mRewindAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(mFastForwardAction);
        mPrimaryActionsAdapter.add(mSkipNextAction);

        // With useHistory true, only the watch toggle is shown; otherwise queue and favorite are
        // shown. All three actions are still created, so setMedia can set each state.
        if (WinTools.getActivity().getResources().getBoolean(R.bool.useHistory)) {
            mSecondaryActionsAdapter.add(mWatchAction);
        } else {
            mSecondaryActionsAdapter.add(mQueueAction);
            mSecondaryActionsAdapter.add(mFavorite);
        }

        mSettings = new SettingsAction(activity);
        mPipAction = new PlaybackControlsRow.PictureInPictureAction(activity);
        // Added only when supported, but always created, so the reference check in onActionClicked
        // has an object to compare against.
        if (LBPlaybackActivity.supportsPictureInPicture(activity))
            mSecondaryActionsAdapter.add(mPipAction);
        mSecondaryActionsAdapter.add(mSettings);


        setOnActionClickedListener(this);
    }

    /**
     * Loads the list state of each toggle for the new video and rebinds the buttons. A toggle
     * absent from both adapters just gets its index set.
     */
    public void setMedia(ApiVideo apiVideo) {
        mApiVideo = apiVideo;
        mFavorite.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(mApiVideo.id)));
        mWatchAction.setState(GlobalVar.GlobalVars().isFav("Watch", String.valueOf(mApiVideo.id)));
        mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(mApiVideo.id)));
        notifyChanged(mFavorite);
        notifyChanged(mWatchAction);
        notifyChanged(mQueueAction);
    }

    /**
     * Finds the action in the primary adapter first, then the secondary, and rebinds that one
     * item; an action in neither is ignored. Example: secondary holds queue, favorite, settings,
     * so favorite rebinds item 1.
     */
    public void notifyChanged(Action action) {
        ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
        } else {
            adapter = mSecondaryActionsAdapter;
            if (adapter.indexOf(action) >= 0) {
                adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
            }
        }

    }



    /**
     * Two-state button: index OFF (0) shows the outline icon and off label, and index ON (1) shows
     * the filled icon and on label.
     */
    public static class FavoriteAction extends PlaybackControlsRow.MultiAction {

        public static int OFF = 0;
        public static int ON = 1;

        public FavoriteAction(Context context) {
            // The string resource id becomes the action id, which WatchAction and QueueAction
            // share.
            super(R.string.playback_favorite);
            // The resource must decode to a BitmapDrawable, or this cast throws
            // ClassCastException.
            BitmapDrawable uncoloredDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_favorite_border_white_48dp);
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = uncoloredDrawable;
            drawables[ON] = context.getResources().getDrawable(R.drawable.ic_favorite_white_48dp);
            setDrawables(drawables);
            // Labels are sized from the drawables, so each index selects a matching icon and text.
            // The secondary labels feed label2, which the secondary presenter prefers for content
            // descriptions.
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_favorite);
            labels[ON] = context.getString(R.string.playback_favorite_on);
            setLabels(labels);
            setLabel1(labels[OFF]);
            setLabel2(labels[ON]);
            setSecondaryLabels(labels);
            setLabel1(labels[OFF]);
        }
        /**
         * Maps true to ON (1) and false to OFF (0); setIndex also swaps the icon and labels.
         */
        public void setState(boolean nSate)
        {
            setIndex(nSate?ON:OFF);
        }
    }

    /**
     * Keeps the inherited primary presenter but gives secondary buttons a custom layout whose text
     * appears only while the button has focus.
     */
    static class SecondControlButtonPresenterSelector extends ControlButtonPresenterSelector {
        private final Presenter mSecondaryPresenter = new LBPlaybackControlsRow.SecondControlButtonPresenterSelector.SecondControlButtonPresenter(R.layout.playback_button);

        @Override
        public Presenter getSecondaryPresenter() {
            return mSecondaryPresenter;
        }

        /**
         * Inflates the given layout, which must contain views with ids icon, label and button.
         */
        static class SecondControlButtonPresenter extends Presenter {
            private int mLayoutResourceId;

            SecondControlButtonPresenter(int layoutResourceId) {
                mLayoutResourceId = layoutResourceId;
            }

            @Override
            public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(mLayoutResourceId, parent, false);
                return new LBPlaybackControlsRow.SecondControlButtonPresenterSelector.ActionViewHolder(v);
            }

            @Override
            public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
                // The icon comes from the action, which MultiAction updates per index. The visible
                // label is label1, and the content description prefers label2, falling back to
                // label1 when label2 is empty.
                Action action = (Action) item;
                LBPlaybackControlsRow.SecondControlButtonPresenterSelector.ActionViewHolder vh = (LBPlaybackControlsRow.SecondControlButtonPresenterSelector.ActionViewHolder) viewHolder;
                vh.mIcon.setImageDrawable(action.getIcon());
                if (vh.mLabel != null) {
                    vh.mLabel.setText(action.getLabel1());
                }
                final CharSequence label1;
                if (TextUtils.isEmpty(action.getLabel2())) {
                    label1 = action.getLabel1();
                } else {
                    label1 = action.getLabel2();
                }
                // The description is compared first, so rebinding with unchanged text sends no
                // extra accessibility event.
                if (!TextUtils.equals(vh.mFocusableView.getContentDescription(), label1)) {
                    vh.mFocusableView.setContentDescription(label1);
                    vh.mFocusableView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            }

            @Override
            public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
                // Clears the icon, text and description so a recycled view shows no stale action.
                LBPlaybackControlsRow.SecondControlButtonPresenterSelector.ActionViewHolder vh = (LBPlaybackControlsRow.SecondControlButtonPresenterSelector.ActionViewHolder) viewHolder;
                vh.mIcon.setImageDrawable(null);
                if (vh.mLabel != null) {
                    vh.mLabel.setText(null);
                }
                vh.mFocusableView.setContentDescription(null);
            }

            /**
             * The listener goes on the inner focusable button, not the root view, because that
             * button is what receives the clicks.
             */
            @Override
            public void setOnClickListener(Presenter.ViewHolder viewHolder, View.OnClickListener listener) {
                ((LBPlaybackControlsRow.SecondControlButtonPresenterSelector.ActionViewHolder) viewHolder).mFocusableView.setOnClickListener(listener);
            }
        }

        /**
         * Looks up the three views once. The focus listener calls mLabel directly, so the layout
         * must include the label view even though binding checks it for null.
         */
        static class ActionViewHolder extends Presenter.ViewHolder {
            ImageView mIcon;
            TextView mLabel;
            View mFocusableView;

            public ActionViewHolder(View view) {
                super(view);
                mIcon = (ImageView) view.findViewById(R.id.icon);
                mLabel = (TextView) view.findViewById(R.id.label);
                mFocusableView = view.findViewById(R.id.button);
                mFocusableView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        mLabel.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Same two-state scheme as FavoriteAction, with add/remove icons and watch labels.
     */
    public static class WatchAction extends PlaybackControlsRow.MultiAction {

        public static int OFF = 0;
        public static int ON = 1;

        public WatchAction(Context context) {
            super(R.string.playback_favorite);
            BitmapDrawable uncoloredDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_add_circle_outline_white_48dp);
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
        public void setState(boolean nSate)
        {
            setIndex(nSate?ON:OFF);
        }
    }

    /**
     * Two-state like FavoriteAction but with no secondary labels, so the secondary presenter falls
     * back to label1 for its content description.
     */
    public static class QueueAction extends PlaybackControlsRow.MultiAction {

        public static int OFF = 0;
        public static int ON = 1;

        public QueueAction(Context context) {
            super(R.string.playback_favorite);
            BitmapDrawable uncoloredDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_add_to_queue_white_48dp);
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = uncoloredDrawable;
            drawables[ON] = context.getResources().getDrawable(R.drawable.ic_remove_from_queue_white_48dp);
            setDrawables(drawables);
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_queue);
            labels[ON] = context.getString(R.string.playback_queue_on);
            setLabels(labels);
        }
        public void setState(boolean nSate)
        {
            setIndex(nSate?ON:OFF);
        }
    }

    /**
     * Plain single-state button whose id is the R.string.playback_settings resource id, which
     * onActionClicked matches by id.
     */
    public static class SettingsAction extends Action {
        public SettingsAction(Context context) {
            super(R.string.playback_settings);
            setIcon(context.getResources().getDrawable(R.drawable.ic_settings_white_48dp));
            setLabel1(context.getString(R.string.playback_settings));

        }

        /**
         * Resolves the theme's playbackControlsActionIcons style and reads the drawable at the
         * given styleable index. It returns null when the theme lacks the attribute and recycles
         * the TypedArray after use.
         */
        static Drawable getStyledDrawable(Context context, int index) {
            TypedValue outValue = new TypedValue();
            if (!context.getTheme().resolveAttribute(
                    androidx.leanback.R.attr.playbackControlsActionIcons, outValue, false)) {
                return null;
            }
            TypedArray array = context.getTheme().obtainStyledAttributes(
                    outValue.data, androidx.leanback.R.styleable.lbPlaybackControlsActionIcons);
            Drawable drawable = array.getDrawable(index);
            array.recycle();
            return drawable;
        }
    }

    /**
     * Pauses first, then sends the "settings" event to the host with a null intent.
     */
    protected void showSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mMediaController.getTransportControls().pause();
        }else{
            action("native_pause", 0);
        }
        action("settings", 0, null);
    }

    /**
     * Shorthand that sends the event with no intent.
     */
    protected void action(String action, long value) {
        action(action, value, null);
    }


    /**
     * Forwards the event to the host only when the current activity implements EventsManager;
     * otherwise the event is dropped.
     */
    public void action(String action, long newVal, Intent intent) {
        if (WinTools.getActivity() instanceof EventsManager)
            ((EventsManager) WinTools.getActivity()).callMain(action, newVal, intent);
    }

    /**
     * PLAYING makes the button offer pause, and PAUSED makes it offer play. The icon is set
     * explicitly, then the button is rebound; other states leave it unchanged.
     */
    public void onPlaybackStateChanged(int state) {
        if (state == PlaybackState.STATE_PLAYING) {
            mPlayPauseAction.setIndex(PlayPauseAction.PAUSE);
            mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlayPauseAction.PAUSE));
            notifyChanged(mPlayPauseAction);
        } else if (state == PlaybackState.STATE_PAUSED) {
            mPlayPauseAction.setIndex(PlayPauseAction.PLAY);
            mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlayPauseAction.PLAY));
            notifyChanged(mPlayPauseAction);
        }
    }

    /**
     * Updates the play/pause button like the int overload, then moves the row's time to the
     * reported position.
     */
    public void onPlaybackStateChanged(PlaybackState state) {
        if (state.getState() == PlaybackState.STATE_PLAYING) {
            mPlayPauseAction.setIndex(PlayPauseAction.PAUSE);
            mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlayPauseAction.PAUSE));
            notifyChanged(mPlayPauseAction);
        } else if (state.getState() == PlaybackState.STATE_PAUSED) {
            mPlayPauseAction.setIndex(PlayPauseAction.PLAY);
            mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(PlayPauseAction.PLAY));
            notifyChanged(mPlayPauseAction);
        }
        // The cast keeps only the low 32 bits, so the time stays correct only up to 2147483647 ms,
        // about 24.8 days.
        int currentTime = (int) state.getPosition();
        mPlaybackControlsRow.setCurrentTime(currentTime);
    }

    // Consumes the back and escape keys
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // Every other key returns false, so it passes on to the next handler.
        boolean RC = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK: {
                RC = true;
            }
        }
        return RC;
    }
}
