/*
 * Runs video playback on a leanback screen: a media session, a native video player and a control
 * glue, with rows of related catalog videos below the controls. After onAttach creates the
 * session, onCreate waits for Access to load and then calls loadData. loadData resolves a catalog
 * and playlist, and startPlaying loads the chosen video, whose ApiPlay comes back through onLoad.
 * onLoad builds the rows once, checks geo access, runs an advert and then calls playVideo, which
 * prepares the player and starts it. Session callbacks, row clicks and events routed from the
 * hosting activity through onEvent all act on the shared fields mPlayer, mSelectedVideo,
 * mSelectedCatalog, allVideo and mPlaylist.
 */
package ru.sytario.atvlib.View.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import androidx.annotation.RequiresApi;
import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.PlaybackOverlayActivity;
import ru.sytario.atvlib.View.presenter.CardPresenter;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.controller.SurfaceActively;
import ru.sytario.smartService.model.AdvertResult;

public class LBPlaybackFragment extends PlaybackFragment implements VideoPlayerNative.Listener, DataSource.LoaderOne, EventsListener {
    private static final String TAG = LBPlaybackFragment.class.getSimpleName();
    private static final String AUTO_PLAY = "auto_play";
    private List<ApiVideo> mQueue = new ArrayList<>();
    private MediaController mMediaController;
    private MediaController.Callback mMediaControllerCallback;

    private MediaSessionCompat mSession;
    /**
     * Position of the chosen video in allVideo; onPlayFromMediaId sets it, and -1 means nothing
     * has been chosen through the session.
     */
    private int mQueueIndex = -1;
    private boolean mIsMetadataSet = false;
    private ApiVideo mSelectedVideo;
    private ApiCatalog mSelectedCatalog;
    /**
     * One shared empty Bundle, passed as the extras for every playVideo call.
     */
    private static final Bundle mAutoPlayExtras = new Bundle();

    private static final int RECOMMENDED_VIDEOS_LOADER = 1;
    private static final int QUEUE_VIDEOS_LOADER = 2;

    /**
     * Turns media-session transport commands (remote buttons, system UI) into actions on this
     * fragment's player, playlist and loaders.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Bundle b = new Bundle();
            b.putString("_id", mediaId);

            // Searches allVideo, which the catalog loaders fill, for the id carried by the
            // session. mediaId must be numeric, or Integer.parseInt throws NumberFormatException.
            // When no video matches, nothing changes.
            int i = 0;
            for (ApiVideo a: allVideo) {
                if (a.id == Integer.parseInt(mediaId)) {
                    mQueueIndex = i;
                    mSelectedVideo = a;

                    // Order matters: the selection and session activity are updated first, then
                    // metadata, and only then does startPlaying load the video.
                    updateSelectedVideo(mSelectedVideo);
                    updateMetadata(mSelectedVideo);
                    startPlaying();
                    break;
                }
                i++;
            }
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onSkipToNext() {
            // Marks the current item as deliberately stopped, so onCompletion returns early while
            // the next video loads.
            bStoped = true;

            // The playlist advances before the id is taken. The load delivers the ApiPlay to onLoad,
            // which selects and plays it.
            ApiVideo v = mPlaylist.next();
            mPlaylist.setVideo(v.getId());
            ApiVideo.load(v.getId(), LBPlaybackFragment.this);

        }

        @Override
        public void onSkipToPrevious() {
            // Unlike skip-to-next, this reports a skipping state to the session and leaves bStoped
            // as it was.
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS);

            ApiVideo v = mPlaylist.previous();
            mPlaylist.setVideo(v.getId());
            ApiVideo.load(v.getId(), LBPlaybackFragment.this);
        }

        @Override
        public void onFastForward() {
            // A media duration of -1 is treated as unknown length; without it no step can be
            // computed, so the position stays as it is.
            if (mPlayer.getMediaDuration() == -1L) {
                return;
            }
            // The fast-forwarding state is reported only for the duration of the jump, then the
            // earlier state is restored. The step is one twentieth of the duration: at 100000 ms
            // into a 600000 ms video it moves to 130000 ms.
            int oldState = getPlaybackState();
            setPlaybackState(PlaybackState.STATE_FAST_FORWARDING);
            setPosition(mPlayer.getCurrentPosition() + mPlayer.getMediaDuration() / 20);
            setPlaybackState(oldState);
        }

        @Override
        public void onRewind() {
            // Rewinds by one twentieth of the duration, with no unknown-length check; setPosition
            // clamps the result. At 20000 ms into a 600000 ms video the target is -10000, so it
            // seeks to 0.
            int oldState = getPlaybackState();
            setPlaybackState(PlaybackState.STATE_REWINDING);
            setPosition(mPlayer.getCurrentPosition() - mPlayer.getMediaDuration() / 20);
            setPlaybackState(oldState);
        }

        @Override
        public void onSeekTo(long position) {
            setPosition(position);
        }
    }

    /**
     * Clamps a seek target to [0, duration]. With a 600000 ms video, 700000 seeks to 600000, -5
     * seeks to 0 and 250000 seeks to 250000. The final branch narrows the value to int.
     */
    private void setPosition(long position) {
        if (position > mPlayer.getMediaDuration()) {
            mPlayer.seek(mPlayer.getMediaDuration());
        } else if (position < 0) {
            mPlayer.seek(0);
        } else {
            mPlayer.seek((int) (position));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createMediaSession() {
        if (mSession == null) {
            mSession = new MediaSessionCompat(getActivity(), getActivity().getPackageName());
            mSession.setCallback(new MediaSessionCallback());
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            mSession.setActive(true);

            try {
                // The RemoteException catch only covers building the controller; the STATE_NONE
                // that follows runs in either case.
                MediaControllerCompat.setMediaController(getActivity(), new MediaControllerCompat(getActivity(),
                        mSession.getSessionToken()));
                setPlaybackState(PlaybackState.STATE_NONE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            setPlaybackState(PlaybackState.STATE_NONE);
        }
    }

    /**
     * Describes a video as a session queue item. Its media id is the video id as a decimal string,
     * the same form onPlayFromMediaId parses back.
     */
    private MediaSessionCompat.QueueItem getQueueItem(ApiVideo v) {
        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setDescription(v.description)
                .setMediaId(String.valueOf(v.id))
                .setIconUri(Uri.parse(v.getCardImageUrl()))
                .setSubtitle(v.getStudio())
                .setTitle(v.name+"+")
                .build();
        return new MediaSessionCompat.QueueItem(desc, v.id);
    }


    /**
     * Same as the video form, but for a catalog, with a fixed bundled drawable as the icon bitmap.
     */
    private MediaSessionCompat.QueueItem getQueueItem(ApiCatalog v) {
        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setDescription(v.description)
                .setMediaId(String.valueOf(v.id))
                .setIconUri(Uri.parse(v.getCardImageUrl()))
                .setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.reocmende_icon))
                .setSubtitle(v.getStudio())
                .setTitle(v.name+"|+")
                .build();
        return new MediaSessionCompat.QueueItem(desc, v.id);
    }

    public long getBufferedPosition() {
        if (mPlayer != null) {
        }
        return 0;
    }

    /**
     * Reports 0 while there is no player, so setPlaybackState can still build a state before
     * preparePlayer runs or after releasePlayer.
     */
    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * Reports -1 without a player, the same value onFastForward treats as unknown length.
     */
    public long getDuration() {
        return mPlayer != null ? mPlayer.getMediaDuration() : -1;
    }

    /**
     * Builds the action mask sent with every session state. It always offers play, pause, seeking,
     * skipping and play by media id or search, so every onXxx handler in MediaSessionCallback
     * stays reachable whatever the state.
     */
    private long getAvailableActions(int state) {
        long actions =
                PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_FAST_FORWARD
                        | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackState.ACTION_PLAY_FROM_SEARCH;
        if (state == PlaybackState.STATE_PLAYING) {
            actions |= PlaybackState.ACTION_PAUSE;
        }
        return actions;
    }

    /**
     * Audio focus is requested before anything else. Without a player it only reports STATE_NONE.
     * The player is started only while the glue says media is not playing, so a repeated play
     * command neither restarts playback nor re-reports state. With no glue yet, nothing happens.
     */
    private void play() {
        requestAudioFocus();
        if (mPlayer == null) {
            setPlaybackState(PlaybackState.STATE_NONE);
            return;
        }
        if (mGlue != null && !mGlue.isMediaPlaying()) {
            mPlayer.play();
            setPlaybackState(PlaybackState.STATE_PLAYING);
        }
    }

    /**
     * Clearing mPauseTransient first means a pause the user asked for is not undone when audio
     * focus comes back. The focus listener sets the flag after calling pause for that reason.
     */
    private void pause() {
        mPauseTransient = false;
        if (mPlayer == null) {
            setPlaybackState(PlaybackState.STATE_NONE);
            return;
        }
        if (mGlue != null && mGlue.isMediaPlaying()) {
            mPlayer.pause();
            setPlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    // Receiver of audio focus changes, according to the desired behavior of this app.
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Permanent loss gives up focus and pauses. Transient loss pauses only if
                    // media is playing and remembers that. Any gain resumes only when that
                    // remembered transient pause is pending.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            abandonAudioFocus();
                            pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mGlue != null && mGlue.isMediaPlaying()) {
                                pause();
                                mPauseTransient = true;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            if (mPauseTransient) {
                                play();
                            }
                            break;
                    }
                }
            };
    /**
     * True only while playback is paused because of a transient focus loss; play resumes it on
     * focus gain.
     */
    private boolean mPauseTransient;
    /**
     * Lets requestAudioFocus skip repeated requests; cleared by abandonAudioFocus and on permanent
     * loss.
     */
    private boolean mHasAudioFocus;
    private AudioManager mAudioManager;

    /**
     * mAudioManager is set in onCreate, so this must not run before it. A refused request pauses
     * playback rather than playing without focus.
     */
    private void requestAudioFocus() {
        if (!mHasAudioFocus) {
            int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mHasAudioFocus = true;
            } else {
                pause();
            }
        }
    }

    /**
     * The flag is cleared before the framework call, so the next play asks for focus again.
     */
    private void abandonAudioFocus() {
        mHasAudioFocus = false;
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }

    /**
     * Plays a clicked video or opens the videos of a clicked catalog.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Playing a video card: the current player is stopped and marked as stopped on
            // purpose. startPlaying then loads the new item, whose data arrives in onLoad.
            if (item instanceof ApiVideo) {
                ApiVideo apivideo = (ApiVideo) item;

                mSelectedVideo = apivideo;


                bStoped = true;
                if (mPlayer != null) {
                    mPlayer.stop();
                }

                startPlaying();

                // Moves selection back to row 0, the controls row, so the user sees the new
                // video's controls.
                setSelectedPosition(0);

            } else if (item instanceof ApiCatalog) {
                final ApiCatalog obj = (ApiCatalog) item;
                // Catalogs other than type 11 open in a new PlaybackOverlayActivity. For type 10
                // the first child catalog is what gets loaded, but the intent still carries the
                // clicked catalog's id.
                if (obj.tp != 11) {

                    ApiCatalog objLoad = obj;
                    if (obj.tp == 10) {
                        objLoad = (obj.getChildren()[0]);
                    }

                    // The load must return an ApiVideo array with at least one element; its first
                    // video becomes the VIDEO extra.
                    objLoad.load(new DataSource.LoaderAll() {
                        @Override
                        public void onLoad(DataObject[] all) {
                            ApiVideo objV = (ApiVideo) all[0];
                            // The current activity is finished before the new one starts, so the
                            // two screens do not stack.
                            getActivity().finish();

                            Intent intent = new Intent(getActivity(), PlaybackOverlayActivity.class);
                            intent.putExtra(LBPlayerActivity.CATALOG, obj.getId());
                            intent.putExtra(LBPlayerActivity.VIDEO, objV.getId());
                            startActivity(intent);
                        }

                        @Override
                        public void onError(int err) {

                        }
                    });



                } else {
                    // Type 11 catalogs play in place. The loaded videos replace allVideo, and the
                    // first one is requested through the session's transport controls, which leads
                    // to MediaSessionCallback.onPlayFromMediaId. The cast needs the loader to
                    // deliver an ApiVideo[].
                    obj.load(new DataSource.LoaderAll() {
                        @Override
                        public void onLoad(DataObject[] all) {
                            LBPlaybackFragment.this.allVideo = (ApiVideo[]) all;

                            Bundle b = new Bundle();
                            String videoID = String.valueOf(((ApiVideo) all[0]).id);
                            b.putBoolean(AUTO_PLAY, true);
                            // The AUTO_PLAY extra is passed along; onPlayFromMediaId does not read
                            // it.
                            getActivity().getMediaController().getTransportControls().playFromMediaId(videoID, b);

                        }

                        @Override
                        public void onError(int i) {

                        }
                    });
                }

            }
        }
    }

    /**
     * Updates Row in the PlaybackControlRow.
     */
    void updatePlaybackRow() {
        // Only index 0, the PlaybackControlsRow, is marked as changed, so its presenter rebinds
        // without touching the catalog rows.
        mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
    }

    /**
     * Rebuilds the catalog rows below the controls row. mSelectedCatalog must be set and
     * mRowsAdapter must already hold the controls row at index 0.
     */
    private void addOtherRows() {

        ApiCatalog mList[] = mSelectedCatalog.getChildren();

        // Keeps only the first entry, the controls row, so calling this again replaces the old
        // catalog rows instead of adding to them.
        if (mRowsAdapter.size() > 1) {
            Object a = mRowsAdapter.get(0);
            mRowsAdapter.clear();
            mRowsAdapter.add(a);
        }

        // Type 11 catalogs show a single row built from their channel's first list, with the
        // channel name as header.
        if (mSelectedCatalog.tp == 11) {
            mList = mSelectedCatalog.getChannel().getList(0);
            HeaderItem headerItem = new HeaderItem(0, mSelectedCatalog.getChannel().name);
            DataObjectAdapter listRowAdapter = new DataObjectAdapter(new CardPresenter());
            listRowAdapter.setData(mList);
            ListRow row = new ListRow(headerItem, listRowAdapter);
            mRowsAdapter.add(row);
        } else {

            // With no children, or for type 3, the selected catalog itself becomes the only row.
            if ((mList == null) || (mSelectedCatalog.tp == 3)) {
                mList = new ApiCatalog[1];
                mList[0] = mSelectedCatalog;
            }

            for (final ApiCatalog cat : mList) {

                HeaderItem headerItem = new HeaderItem(0, cat.name);

                // The row adapter is taken from the catalog before the load. The callback later
                // hands the loaded data back through cat.onLoad.
                DataObjectAdapter listRowAdapter = cat.getVideo(new GlobalPresenter());
                cat.load();

                // Each child's videos are appended to allVideo, so onPlayFromMediaId can find a
                // video from any row by id.
                cat.load(new DataSource.LoaderAll() {
                    @Override
                    public void onLoad(DataObject[] all) {
                        int l = 0;
                        if (allVideo == null) {
                            l = 0;
                        } else {
                            l = allVideo.length;
                        }

                        // New array sized old plus loaded: with 3 videos already in allVideo and 5
                        // loaded it holds 8, the existing ones first. A null allVideo counts as 0.
                        ApiVideo[] allV = new ApiVideo[all.length+l];

                        Log.i(TAG, "len:"+ (all.length + l));
                        int z = 0;
                        if (allVideo != null) {
                            for (ApiVideo video : allVideo) {
                                allV[z++] = video;
                            }
                        }

                        for (ApiVideo video : (ApiVideo[]) all) {
                            allV[z++] = video;
                        }

                        allVideo = allV;
                        // Passes the data on to the catalog's own handler after it has been merged
                        // into allVideo.
                        cat.onLoad(all);
                    }

                    @Override
                    public void onError(int err) {

                    }
                });

                // mDetailListRow is left holding the last row added.
                mDetailListRow = new ListRow(headerItem, listRowAdapter);
                mRowsAdapter.add(mDetailListRow);
            }
        }

        // Registered again here, so the catalog rows dispatch to the same listener as the one set
        // in onCreate.
        setOnItemViewClickedListener(itemViewClickedListener);
    }

    ItemViewClickedListener itemViewClickedListener;
    /**
     * Created once in startPlayingData; until then play and pause do nothing beyond reporting
     * state.
     */
    private LBPlaybackControlGlue mGlue;
    private VideoPlayerNative mPlayer;
    protected ApiPlay play;
    private ArrayObjectAdapter mRowsAdapter;
    protected ListRow mDetailListRow;
    protected DataObjectAdapter mDataObjectAdapter;
    protected int video_id;
    protected int catalog_id;
    /**
     * Every video known to the session's play-by-id path: replaced by type 11 clicks and grown by
     * addOtherRows loads.
     */
    protected ApiVideo allVideo[];
    /**
     * Ordered videos of the loaded catalog plus the current position; skip commands move it and
     * loadPlaylist positions it.
     */
    private Playlist mPlaylist;

    /**
     * Registration key with the hosting EventsManager, unique per instance because of the shared
     * static counter.
     */
    protected String key = null;

    /**
     * Creates the key only once and registers the fragment for events when the activity is an
     * EventsManager. onDestroy removes the same key.
     */
    protected void initEvents() {
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        }

        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).addFrame(key, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initEvents();
        createMediaSession();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The session is inactive while stopped; onStart activates it again, onDestroy releases it.
        mSession.setActive(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).deleteFrame(key);
        }
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
        }
        mSession.release();

        releasePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reactivates the session that onStop deactivated.
        mSession.setActive(true);
        int id = getActivity().getIntent().getIntExtra("NotificationId", -1);

        if (id == -1) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);

        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

    }

    /**
     * True while a stop or switch was requested; onSkipToNext and card clicks set it, and the
     * advert-finish callback clears it once the new video plays.
     */
    boolean bStoped = false;

    /**
     * Slider entries play from their catalog. When the slider names a video id above 0 and that
     * video is in the catalog, it is played; otherwise the first video is, and an empty catalog
     * plays nothing. startPlayingData also sets mSelectedVideo.
     */
    protected void initPlayingVideo(DataObject obj) {
        if (obj instanceof ApiSlider) {
            ApiSlider slider = (ApiSlider) obj;
            mSelectedCatalog = slider.getCatalog();

            mSelectedCatalog.load(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] all) {
                    if (slider.videos_id > 0) {
                        for (ApiVideo o : (ApiVideo[])all) {
                            if (o.getId() == slider.videos_id) {
                                startPlayingDataDelayed(o);
                                return;
                            }
                        }
                    }

                    ApiVideo[] videos = (ApiVideo[]) all;
                    if (videos.length > 0) {
                        ApiVideo o = videos[0];
                        mSelectedVideo = o;
                        startPlayingDataDelayed(o);
                    }
                }

                @Override
                public void onError(int err) {

                }
            });

        }
    }

    /**
     * Posts the call to the current thread's looper and runs it after 1000 ms.
     */
    protected void startPlayingDataDelayed(final ApiVideo obj) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlayingData(obj);
            }
        }, 1000);

    }

    /**
     * An int "ApiVideo" extra of 0 means no video was given, so the serialized "Catalog" extra is
     * loaded and its first video played. Otherwise the video is loaded by id and its ApiPlay
     * yields the video.
     */
    protected void initPlayingData() {
        int video_id = getActivity().getIntent().getIntExtra("ApiVideo", 0);
        if (video_id == 0) {
            mSelectedCatalog = (ApiCatalog) getActivity().getIntent().getSerializableExtra("Catalog");

            if (mSelectedCatalog != null) {
                mSelectedCatalog.load(new DataSource.LoaderAll() {
                    @Override
                    public void onLoad(DataObject[] all) {
                        ApiVideo apiVideo = (ApiVideo) all[0];
                        startPlayingData(apiVideo);
                    }

                    @Override
                    public void onError(int err) {

                    }
                });
            }


        } else {
            ApiVideo.load(video_id, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    ApiPlay play = (ApiPlay) obj;
                    startPlayingData(play.getVideo());
                }

                @Override
                public void onError(int err) {
                }
            });
        }

    }

    /**
     * The metadata is refreshed on every call; the glue, presenters and rows are built only on the
     * first, guarded by bInitRows.
     */
    protected void startPlayingData(final ApiVideo obj) {

        updateMetadata(obj);

        // updateSelectedVideo returns true on every path, so this block always runs.
        if (updateSelectedVideo(obj)) {

            if (!bInitRows) {
                bInitRows = true;
                mGlue = new LBPlaybackControlGlue(getActivity(), this);
                PlaybackControlsRowPresenter playbackControlsRowPresenter;
                playbackControlsRowPresenter = mGlue.createControlsRowAndPresenter();
                playbackControlsRowPresenter.setSecondaryActionsHidden(false);
                PlaybackControlsRow cr = mGlue.getControlsRow();


                mGlue.enableProgressUpdating(true);

                    // On Lollipop and later the glue follows session state through a callback on
                    // the activity's media controller; onDestroy unregisters it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mMediaControllerCallback = mGlue.createMediaControllerCallback();
                        mMediaController = getActivity().getMediaController();
                        mMediaController.registerCallback(mMediaControllerCallback);
                    }

                playbackControlsRowPresenter.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));


                ClassPresenterSelector ps = new ClassPresenterSelector();
                ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
                ps.addClassPresenter(ListRow.class, new ListRowPresenter());
                // The presenter selector is set up before rows are added, so controls and list
                // rows each get their own presenter. setAdapter runs last, after the rows exist.
                mRowsAdapter = new ArrayObjectAdapter(ps);
                mRowsAdapter.add(cr);
                addOtherRows();
                updatePlaybackRow();
                setAdapter(mRowsAdapter);
            }
        }

    }

    /**
     * Shows an error toast, then finishes the activity 200 ms later.
     */
    protected void errorExit() {
        // Display error message here

        Toasty.error(getActivity(), "Не удалось загрузить видео", Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        }, 200);
    }

    /**
     * Runs after Access loads. It makes a fresh playlist and adapter, then reads the VIDEO and
     * CATALOG extras, where 0 means absent.
     */
    protected void loadData() {

        mPlaylist = new Playlist();
        mDataObjectAdapter = new DataObjectAdapter(new GlobalPresenter());

        video_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.VIDEO, 0);
        catalog_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.CATALOG, 0);

        // With only a video id (say VIDEO=42, CATALOG=0), video 42 is loaded first and its
        // category_id becomes catalog_id before the playlist loads. A failure exits.
        if ((catalog_id == 0) && (video_id != 0)) {
            ApiVideo.load(video_id, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    catalog_id = ((ApiPlay)obj).category_id;
                    loadPlaylist();
                }

                @Override
                public void onError(int err) {
                    errorExit();
                }
            });
        } else {
            loadPlaylist();
        }

    }

    /**
     * Resolves catalog_id to a catalog and, unless it is type 3, uses its first child when it has
     * any. The catalog's videos become the playlist and the adapter data.
     */
    protected void loadPlaylist() {

        mSelectedCatalog = ApiChannel.getCatalogAll(catalog_id);
        ApiCatalog list[] = mSelectedCatalog.getChildren();
        if ((list != null) && (list.length>0) && (mSelectedCatalog.tp != 3)) {
            mSelectedCatalog = list[0];
        }

        mSelectedCatalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {

                ApiVideo[] l = (ApiVideo[]) all;
                mPlaylist.setPlayList(l);
                // The playlist is positioned at the requested video and its current entry becomes
                // mSelectedVideo, which startPlaying then loads.
                mPlaylist.setVideo(video_id);

                mDataObjectAdapter.setData(all);

                mSelectedVideo = mPlaylist.current();

                startPlaying();
            }

            @Override
            public void onError(int err) {
                errorExit();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set once the controls row and catalog rows exist, so later loads only update the selection
     * and metadata.
     */
    protected boolean bInitRows = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by requestAudioFocus and abandonAudioFocus, so it is fetched before the Access
        // load can start playback.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Normally already set by initEvents in onAttach; this only covers the case where it was
        // not.
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        }

        setBackgroundType(PlaybackFragment.BG_LIGHT);


        itemViewClickedListener = new ItemViewClickedListener();
        setOnItemViewClickedListener(itemViewClickedListener);

        // Starts the asynchronous load once Access (statistics, adverts) has loaded; playback
        // begins from its callbacks.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                loadData();
            }

            @Override
            public void onError(int err) {
                errorExit();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup mMainView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Lets the controls overlay hide itself after a period without input.
        setControlsOverlayAutoHideEnabled(true);

        return mMainView;
    }


    /**
     * Copies the activity's intent, adds the selected video under "ApiVideo" and sets it as the
     * session activity, so tapping the session in system UI reopens the player on that video.
     * FLAG_UPDATE_CURRENT with request code 0 replaces the extras of the existing pending intent.
     */
    private boolean updateSelectedVideo(ApiVideo selectedVideo) {
        Intent intent = new Intent(getActivity().getIntent());
        intent.putExtra("ApiVideo", selectedVideo);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, flags);
        if (mSession != null) {
            mSession.setSessionActivity(pendingIntent);
        }

        mSelectedVideo = selectedVideo;

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGlue != null && mGlue.isMediaPlaying()) {
            // Keep playing when visible behind or in PiP, otherwise pause.
            boolean isVisibleBehind = getActivity().requestVisibleBehind(true);
            boolean isInPictureInPictureMode = PlaybackOverlayActivity.supportsPictureInPicture(getActivity())
                    && getActivity().isInPictureInPictureMode();
            if (!isVisibleBehind && !isInPictureInPictureMode) {
                pause();
            }
        } else {
            // When not playing, any earlier request to stay visible behind other activities is
            // withdrawn.
            getActivity().requestVisibleBehind(false);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isPictureInPictureMode) {
        if (isPictureInPictureMode) {
            // On entering PiP we want to show the playback fragment as media only, and hide
            // any browsable content.
            mGlue.setFadingEnabled(false);
            setFadingEnabled(true);
            fadeOut();
        } else {
            // To reset when we come back full screen.
            mGlue.setFadingEnabled(true);
        }
    }

    /**
     * Reads the URL from play, which the advert-finish callback sets before playVideo. A null URL
     * throws IllegalStateException, which preparePlayer catches and turns into errorExit, so its
     * message is not shown.
     */
    private VideoPlayerNative.RendererBuilder getRendererBuilder() {
        String url = play.url();
        if (url == null) {
            throw new IllegalStateException("Это видео временно не доступно");
        }
        Log.i(TAG, "Play url:"+ url);

        String userAgent = "Sytario Media";
        return new VideoPlayerNative.ExtractorRendererBuilder(getActivity(), userAgent, url);
    }

    private void preparePlayer() {
        if (getActivity() == null) {
            return;
        }

        try {
            if (mPlayer == null) {
                // First use creates the player and registers this fragment as its listener; later
                // uses rewind to 0 and swap in a renderer builder for the new URL.
                mPlayer = new VideoPlayerNative(getRendererBuilder());
                mPlayer.addListener(this);
                mPlayer.setRendererBuilder(getRendererBuilder());
                mPlayer.seek(0L);
            } else {
                mPlayer.seek(0L);
                mPlayer.setRendererBuilder(getRendererBuilder());
            }

            // Prepare comes before focus and surface. The surface is attached only when the
            // activity offers one that is not null.
            mPlayer.prepare();
            requestAudioFocus();
            if (getActivity() instanceof SurfaceActively) {
                Surface surface = ((SurfaceActively) getActivity()).getSurface();
                if (surface != null) {
                    mPlayer.setSurface(surface);
                }
            }
        } catch (Exception e) {
            // Any failure while building or preparing, including a missing URL, shows the error
            // toast and closes the screen.
            errorExit();
        }
    }

    /**
     * Setting mPlayer to null makes play, pause and the position getters fall back to their
     * no-player branches.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        abandonAudioFocus();
    }

    @Override
    public void onStateChanged(int pbstate) {
        // Only buffering start and end are forwarded to the activity as events, with id 0; other
        // states are ignored.
        switch (pbstate) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("bufferingStart", 0);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                action("bufferingEnd", 0);
                break;
            default:
                break;
        }
    }

    protected long aspectRation = 1;

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.i(TAG, "width:" + width + " height:" + height);
        // Stores the aspect ratio times 1000, truncated: 1920x1080 gives 1.7777778, sent as 1777.
        // A height of 0 makes the float division infinite or NaN, which the long cast turns into
        // Long.MAX_VALUE or 0.
        float setAspect = (float) width/(float) height;
        aspectRation =  (long)(setAspect*1000);
        collEvent("AspectRation", aspectRation, null);
    }


    /**
     * Reads the state back from the activity's media controller; returns STATE_NONE when detached
     * or when no state has been set.
     */
    private int getPlaybackState() {
        int state = PlaybackState.STATE_NONE;
        Activity activity = getActivity();
        if (activity != null) {
            PlaybackState pbstate = activity.getMediaController().getPlaybackState();
            if (pbstate != null) {
                state = pbstate.getState();
            }
        }
        return state;
    }

    /**
     * Each state is published with the current player position (0 without a player), speed 1.0 and
     * the fixed action mask. Nothing is sent when there is no session.
     */
    private void setPlaybackState(int state) {
        long position = getCurrentPosition();
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
                getAvailableActions(state));
        stateBuilder.setState(state, position, 1.0f);
        if (mSession != null) {
            mSession.setPlaybackState(stateBuilder.build());
        }
    }

    protected long duration;
    private void updateMetadata(final ApiVideo video) {
        final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        ApiCatalog cat = video.getCatalog();
        String title = cat.name;
        // Type 2 catalogs are prefixed with their parent's name: parent "Series" and catalog
        // "Season 1" give "Series: Season 1". For type 11, the next check replaces the title with
        // the channel name.
        if (cat.tp == 2) {
            ApiCatalog cp = cat.getParent();
            title = cp.name+": "+title;
        }

        if (cat.tp == 11) {
            title = cat.getChannel().name;
        }


        String StudioSTR = title;

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(video.id));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, video.name+"//+");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,  StudioSTR);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,  StudioSTR);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,  BitmapFactory.decodeResource(getResources(), R.drawable.reocmende_icon));

        duration = video.duration_in_ms;
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, video.name);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, StudioSTR);

        String uri = "android.resource://" + getActivity().getPackageName() + "/drawable/reocmende_icon";
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uri);

        Resources res = getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.playback_overlay_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.playback_overlay_height);

        // Metadata is published right away without art. Glide later loads the card image at the
        // overlay size and publishes again from the same builder, so the second version keeps all
        // earlier fields and adds the art.
        if (mSession != null) {
            mSession.setMetadata(metadataBuilder.build());
        }

        // Set up the image loader to fetch the image, and send new metadata to the
        // MediaSession
        Glide.with(LBPlaybackFragment.this)
                .load(Uri.parse(video.getCardImageUrl()))
                .asBitmap()
                .centerCrop()
                .into(new SimpleTarget<Bitmap>(cardWidth, cardHeight) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation animation) {
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
                        if (mSession != null) {
                            mSession.setMetadata(metadataBuilder.build());
                        }
                    }
                });
    }

    /**
     * Order: point the session activity at the selected video, prepare the player, show the
     * controls, announce the aspect mode, report paused, then play.
     */
    private void playVideo(ApiPlay video, Bundle extras) {
        updateSelectedVideo(mSelectedVideo);

        preparePlayer();

        tickle();
        // Only an aspect_ratio of exactly "4:3" sends 2; a null or any other value sends 1.
        if ((video.aspect_ratio != null) && (video.aspect_ratio.equals("4:3"))) {
            GlobalVar.GlobalVars().action("AspectRation", 2L);
        } else {
            GlobalVar.GlobalVars().action("AspectRation", 1L);
        }

        // Reporting paused first lets play() move the session to playing once the player starts.
        setPlaybackState(PlaybackState.STATE_PAUSED);

        play();
    }

    private void startPlaying() {

        // Subscription catalogs (svod 1) only show an alert that closes the screen when dismissed.
        // Other videos are loaded with this fragment as the loader, so the result arrives in
        // onLoad or onError.
        boolean sub = mSelectedCatalog.svod == 1;
        if (sub) {
            WinTools.Alert("Платный контент", "Этот контенти доступен только по подписке", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
        } else {
            // mSelectedVideo must be set before this call; every caller assigns it first.
            mSelectedVideo.load(this);
        }

    }






    @Override
    public void onLoad(final DataObject obj) {

        // Runs when a video's play data arrives. The first call builds the controls and rows; each
        // call refreshes the metadata and selection.
        final ApiPlay apiPlay = (ApiPlay) obj;
        startPlayingData(apiPlay.getVideo());

        updateSelectedVideo(mSelectedVideo);

        // The glue is given the play data and catalog only once it exists; startPlayingData above
        // creates it on the first load.
        if (mGlue != null) {
            mGlue.setPlay(apiPlay, mSelectedCatalog);
        }

        SytarioStat.setVideo(apiPlay);
        // Without geo access the video is never played: a statistic is recorded and an alert
        // closes the screen when dismissed.
        if (!apiPlay.isGeoAccess) {

            SytarioStat.call(2);

            String msg = "Нам очень жаль, но сейчас видео \""+apiPlay.name+"\" недоступно для просмотра в вашей стране. Мы понимаем, что вас огорчают такие ограничения. Мы прикладываем все усилия, чтобы наше видео стало доступным в любой точке мира.";
            WinTools.AlertMessage(msg, "Ограничение по территории", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }});
        } else {

            Access.self.callGemius(apiPlay.channel_id);

            AdvertStarter a = new AdvertStarter();

            // The player's surface is detached before the advert runs, so the advert can draw
            // there; playback reattaches a surface in preparePlayer.
            if (mPlayer != null) {
                mPlayer.setSurface(null);
            }

            // The main video starts only in the advert's destroy callback. There play is set, a
            // finish event goes to the activity, the video plays and bStoped is cleared.
            a.Run(1, ((ApiPlay) obj).getVideo(), mSelectedCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
                @Override
                public void destroy(AdvertResult result) {

                    SytarioStat.call(9);
                    play = (ApiPlay) obj;
                    setPlaybackState(PlaybackState.STATE_PAUSED);
                    collEvent("adFinish", 0L, null);
                    playVideo(play, mAutoPlayExtras);
                    bStoped = false;

                }
            });
        }
    }

    @Override
    public void onError(int err) {
        errorExit();
    }

    @Override
    public void onCompletion() {
        if (bStoped) {
            return;
        }
    }

    /**
     * Shorthand that sends an event with no intent.
     */
    protected void action(String access, long id) {
        action(access, id, null);
    }

    /**
     * Events reach the hosting activity only when it implements EventsManager; otherwise they are
     * dropped.
     */
    public void action(String access, long id, Intent obj) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).callMain(access, id, obj);
        }
    }



    /**
     * Loads every slider and plays the one whose id matches; with no match nothing happens.
     */
    protected void startSlider(final long id) {
        ApiSlider.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                for (ApiSlider itm: (ApiSlider[]) all) {
                    if (itm.getId() == id) {

                        initPlayingVideo(itm);

                        break;
                    }
                }

            }

            @Override
            public void onError(int err) {
            }
        });
    }


    @Override
    public void onEvent(final String Notice, long newVal, Intent obj) {
        // Handles events routed from the hosting activity by name; unknown names are ignored.
        switch (Notice) {
            case "hide_controls":
                Log.i(TAG, "actionTime: hide_controls:" + isControlsOverlayVisible());
                if (isControlsOverlayVisible()) {
                    Log.i(TAG, "actionTime: hide_controls event");
                    hideControlsOverlay(false);
                }
                break;
            // Starts the slider with the given id after 100 ms.
            case "newPlay":

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSlider(newVal);
                    }
                }, 100);
                break;

            case "play_command":
                int com = (int) newVal;
                // Records a statistic for command codes 1, 2, 3 and 5, with 2 and 3 sharing one
                // code; other codes are ignored.
                switch (com) {
                    case 1:
                        SytarioStat.call(12);
                        break;
                    case 2:
                        SytarioStat.call(13);
                        break;
                    case 3:
                        SytarioStat.call(13);
                        break;
                    case 5:
                        SytarioStat.call(15);
                        break;
                    default:
                        break;
                }
                break;
            // Seeks to the given time, clamped to the media length by setPosition.
            case "setPosition":
                SytarioStat.call(13);
                setPosition(newVal);
                break;

            // Replays a click through the same listener, using the activity's active view holder
            // and the "object" extra; the listener does not use the row arguments, so null is
            // passed.
            case "mainClick":
                Presenter.ViewHolder v = GlobalVar.activeViewHolder;
                Serializable objs = obj.getSerializableExtra("object");
                itemViewClickedListener.onItemClicked(v, objs, null, null);
                break;

            // Restarts the current play at its current position. For example, at 125000 ms the
            // player is prepared again from 0 and then seeks back to 125000. play must already be
            // set by a finished advert.
            case "restart":
                long time = getCurrentPosition();
                playVideo(play, mAutoPlayExtras);
                mPlayer.seek(time);
                break;
            // Pauses the main player while an advert plays.
            case "adPlay":
                Log.i(TAG, "adPlay setSurface(null)");

                if (mPlayer != null) {
                    mPlayer.pause();
                }
                break;
            // Re-sends the last aspect ratio from onVideoSizeChanged, so the activity can restore
            // the video layout after an advert.
            case "adFinish":
                Log.i(TAG, "AdvDestroy");

                if ((mPlayer != null) && (getActivity() instanceof SurfaceActively)) {
                }
                collEvent("AspectRation", aspectRation, null);

                break;
            // Reattaches the activity's current surface to the player, for example after it was
            // detached for an advert.
            case "updateSurface": {
                if ((mPlayer != null) && (getActivity() instanceof SurfaceActively)) {
                    SurfaceActively a = (SurfaceActively) getActivity();
                    Surface b = a.getSurface();
                    mPlayer.setSurface(b);
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void collEvent(String access, long id, Intent obj) {

        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).callMain(access, id, obj);
        }
    }

}
