/*
 * Adapts the leanback PlaybackControlGlue to a media session owned by the activity: the glue reads
 * position and duration from the fragment and the play state from the activity's MediaController,
 * and sends its commands as TransportControls calls. The fragment calls
 * createControlsRowAndPresenter before showing the row, registers the callback from
 * createMediaControllerCallback on the session, and calls setPlay when a video starts. Session
 * changes then refresh the row's progress, play state and metadata.
 */
package ru.sytario.atvlib.View.player;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import androidx.annotation.NonNull;
import androidx.leanback.media.PlaybackControlGlue;
import androidx.leanback.widget.PlaybackControlsRowPresenter;

import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiPlay;

/**
 * Controls row of LBPlaybackFragment: title and times from the fragment's player, play/pause,
 * skip and seek sent to the activity's media session. The fragment shows the row in its own
 * adapter, so the glue runs without a host: it builds the row and its presenter on request.
 */
public class LBPlaybackControlGlue extends PlaybackControlGlue {
    /**
     * The single fast-forward and rewind speed level the glue offers, passed to the base
     * constructor.
     */
    private static final int[] SEEK_SPEEDS = {2};

    private final Activity mActivity;
    private final LBPlaybackFragment mFragment;
    private ApiPlay mApiPlay;
    private ApiCatalog mCatalog;

    public LBPlaybackControlGlue(Activity activity, LBPlaybackFragment fragment) {
        super(activity, SEEK_SPEEDS);
        mActivity = activity;
        mFragment = fragment;
    }

    /**
     * Builds the controls row and its presenter; action clicks come back to this glue.
     */
    public PlaybackControlsRowPresenter createControlsRowAndPresenter() {
        onCreateControlsRowAndPresenter();
        PlaybackControlsRowPresenter presenter = getControlsRowPresenter();
        // Wires the row's buttons to this glue, so clicks reach play, pause, next and previous
        // below.
        presenter.setOnActionClickedListener(this);
        return presenter;
    }

    public MediaController.Callback createMediaControllerCallback() {
        return new MediaControllerCallback();
    }

    private class MediaControllerCallback extends MediaController.Callback {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            // STATE_NONE means nothing is loaded, so progress is not read then; the play/pause
            // state is still refreshed.
            if (state.getState() != PlaybackState.STATE_NONE) {
                updateProgress();
            }
            onStateChanged();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            LBPlaybackControlGlue.this.onMetadataChanged();
            // The fragment keeps the row in its own adapter, so it is told to redraw it after the
            // glue takes the new metadata.
            mFragment.updatePlaybackRow();
        }
    }

    /**
     * The video now playing and its catalog, for the title and subtitle of the row.
     */
    public void setPlay(ApiPlay apiPlay, ApiCatalog catalog) {
        mApiPlay = apiPlay;
        mCatalog = catalog;
        // Refreshes title, subtitle and duration at once instead of waiting for the session's next
        // metadata.
        onMetadataChanged();
    }

    /**
     * Commands need the activity to have a media controller set before any action is clicked.
     */
    private MediaController.TransportControls controls() {
        return mActivity.getMediaController().getTransportControls();
    }

    @Override
    public boolean isMediaPlaying() {
        MediaController controller = mActivity.getMediaController();
        // A missing controller or missing state counts as not playing.
        return controller != null && controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING;
    }

    @Override
    public boolean hasValidMedia() {
        return mApiPlay != null;
    }

    @Override
    public CharSequence getMediaTitle() {
        return mApiPlay != null ? mApiPlay.name : "";
    }

    @Override
    public CharSequence getMediaSubtitle() {
        return mCatalog != null ? mCatalog.name : "";
    }

    @Override
    public int getMediaDuration() {
        // Milliseconds from the fragment, narrowed to the int the base glue uses; this fits up to
        // about 24.8 days.
        return (int) mFragment.getDuration();
    }

    @Override
    public Drawable getMediaArt() {
        return null;
    }

    @Override
    public long getSupportedActions() {
        return ACTION_PLAY_PAUSE | ACTION_FAST_FORWARD | ACTION_REWIND
                | ACTION_SKIP_TO_NEXT | ACTION_SKIP_TO_PREVIOUS;
    }

    @Override
    public int getCurrentSpeedId() {
        // Only two speeds are reported, normal while playing and paused otherwise, so the row
        // never shows a fast-forward level.
        return isMediaPlaying() ? PLAYBACK_SPEED_NORMAL : PLAYBACK_SPEED_PAUSED;
    }

    @Override
    public int getCurrentPosition() {
        return (int) mFragment.getCurrentPosition();
    }

    @Override
    public void play(int speed) {
        // A speed id above normal (a fast-forward level) sends fastForward and any lower id sends
        // rewind; the session picks its own rate, so the level itself is not passed on.
        if (speed == PLAYBACK_SPEED_NORMAL) {
            controls().play();
        } else if (speed > PLAYBACK_SPEED_NORMAL) {
            controls().fastForward();
        } else {
            controls().rewind();
        }
    }

    @Override
    public void pause() {
        controls().pause();
    }

    @Override
    public void next() {
        controls().skipToNext();
    }

    @Override
    public void previous() {
        controls().skipToPrevious();
    }
}
