package ru.sytario.atvlib.playback;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.leanback.app.PlaybackFragment;

import java.util.ArrayList;
import java.util.Arrays;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.WinTools;
import ru.sytario.player.AbstractPlayer;

/**
 * Playback controls of LBPlaybackActivity (@id/playback_controls_fragment): the transport row of
 * LBPlaybackControlsRow, kept in step with the activity's media session (or, below API 21, with
 * the "native_*" events). It loads the videos of the intent's catalog as the playlist of the
 * activity's player, starting at the intent's video, and reports the position as "updateTimer"
 * each second while playing (mid-roll adverts, statistics).
 */
public class LBPlaybackControlsFragment extends PlaybackFragment implements EventsListener {
    private static final int TIMER_PERIOD = 1000;

    private LBPlaybackControlsRow mControlsRow;
    private ArrayList<ApiVideo> mPlaylist = new ArrayList<>();
    private ApiVideo mVideo;
    private MediaController mMediaController;
    private String key;
    private final Handler mHandler = new Handler();

    private final MediaController.Callback mMediaControllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            mControlsRow.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            if (metadata == null) return;
            setMedia(Integer.parseInt(metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)));
            mControlsRow.getPlaybackControlsRow().setTotalTime((int) metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        }
    };

    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            AbstractPlayer player = player();
            if (player.getCurrentPlaybackState() == PlaybackState.STATE_PLAYING) {
                int position = player.getCurrentPosition();
                mControlsRow.getPlaybackControlsRow().setCurrentTime(position);
                collEvent("updateTimer", position, null);
            }
            mHandler.postDelayed(this, TIMER_PERIOD);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LBPlaybackControlsRow builds its actions on WinTools' activity, which is still the
        // previous screen while this one is created.
        WinTools.setActivity(getActivity());
        mControlsRow = new LBPlaybackControlsRow();
        mVideo = (ApiVideo) mControlsRow.getPlaybackControlsRow().getItem();
        // The row's item stays the placeholder, so the title shown is the current video's.
        mControlsRow.setDescriptionPresenter(new LBDescriptionPresenter() {
            @Override
            protected void onBindDescription(ViewHolder viewHolder, Object item) {
                super.onBindDescription(viewHolder, mVideo);
            }
        });
        setAdapter(mControlsRow.getRowsAdapter());
        mMediaController = getActivity().getMediaController();
        if (mMediaController != null) {
            mControlsRow.setMediaController(mMediaController);
            mMediaController.registerCallback(mMediaControllerCallback);
        }
        EventsListenerObject.nKey++;
        key = getId() + "_" + EventsListenerObject.nKey;
        ((EventsManager) getActivity()).addFrame(key, this);
    }

    private AbstractPlayer player() {
        return ((LBPlaybackActivity) getActivity()).getPlaybackController();
    }

    /**
     * The videos of the intent's catalog (of its first child when it has children) become the
     * playlist; the intent's video, or the first one, is played. The player's callbacks use
     * Access and the ad player, so the activity hands on "newVideo" once it has added the latter.
     */
    private void loadPlaylist(Intent intent) {
        final int videoId = intent.getIntExtra(LBPlaybackActivity.VIDEO, 0);
        ApiCatalog catalog = ApiChannel.getCatalogAll(intent.getIntExtra(LBPlaybackActivity.CATALOG, 0));
        if (catalog.getChildren() != null && catalog.getChildren().length > 0)
            catalog = catalog.getChildren()[0];
        catalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] list) {
                if (getActivity() == null || list.length == 0) return;
                mPlaylist = new ArrayList<>(Arrays.asList((ApiVideo[]) list));
                AbstractPlayer player = player();
                player.setPlaylistID(videoId, mPlaylist);
                player.setMovie(mPlaylist.get(player.getCurrentItem()));
                player.updateMetadata();
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    private void setMedia(int videoId) {
        for (ApiVideo video : mPlaylist) {
            if (video.getId() == videoId) {
                mVideo = video;
                mControlsRow.setMedia(video);
                mControlsRow.getRowsAdapter().notifyArrayItemRangeChanged(0, 1);
                mControlsRow.getPlaybackControlsRow().setTotalTime(video.duration_in_ms);
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.postDelayed(mTimer, TIMER_PERIOD);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mTimer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaController != null) mMediaController.unregisterCallback(mMediaControllerCallback);
        ((EventsManager) getActivity()).deleteFrame(key);
    }

    @Override
    public void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "newVideo":
                loadPlaylist(getActivity().getIntent());
                break;
            case "native_metadata":
                setMedia((int) value);
                break;
            case "native_playback_state":
                mControlsRow.onPlaybackStateChanged((int) value);
                break;
            case "native_progress":
                mControlsRow.getPlaybackControlsRow().setCurrentTime((int) value);
                break;
        }
    }

    @Override
    public void collEvent(String action, long newVal, Intent intent) {
        ((EventsManager) getActivity()).callMain(action, newVal, intent);
    }
}
