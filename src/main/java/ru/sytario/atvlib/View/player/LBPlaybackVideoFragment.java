/*
 * Plays catalog videos in a Leanback fragment through LBMediaPlayerGlue, publishes them on a
 * MediaSessionCompat and trades string-named events with an EventsManager activity. loadData reads
 * the video and catalog ids from the activity intent. When the catalog id is missing, it first
 * loads the video to learn its category. loadPlaylist then fills the Playlist and adapter and
 * hands the chosen video to play. play publishes the video on the session, loads its playback data
 * and starts an advert. Once the advert ends, an "adFinish" event reaching onEvent sets the glue's
 * URL. onAttach creates the session, and it must exist before onStart and play use it.
 */
package ru.sytario.atvlib.View.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import androidx.annotation.RequiresApi;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.widget.Presenter;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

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
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.model.AdvertResult;

/**
 * Плеер ATV
 */
public class LBPlaybackVideoFragment extends VideoSupportFragment implements EventsListener {

    private static final String TAG = LBPlaybackVideoFragment.class.getSimpleName();
    private MediaController mMediaController;
    private MediaController.Callback mMediaControllerCallback;
    /**
     * Starts as the intent's VIDEO extra and is overwritten with the id of each video passed to
     * play.
     */
    protected int video_id;
    protected int catalog_id;
    /**
     * Playback data loaded by play; the "adFinish" case reads its url() from here.
     */
    protected ApiPlay mApiPlay;
    protected ApiVideo mVideo;
    protected DataObjectAdapter mDataObjectAdapter;
    protected  SurfaceTexture surfaceTextureLocal;

    private MediaSessionCompat mSession;
    private LBMediaPlayerGlue mMediaPlayerGlue;
    protected VideoSupportFragmentGlueHost glueHost;

    /**
     * Name under which this fragment registers with the activity's EventsManager; built once, by
     * whichever of onAttach or onCreate runs first.
     */
    protected String key;
    protected Playlist mPlaylist;
    protected ApiCatalog mCatalog;
    protected ApiVideo currentVideo = null;
    protected AdvertStarter ad = new AdvertStarter();

    protected ScheduledExecutorService myScheduledExecutorService;
    /** The position a "restart" goes back to once the reloaded video is prepared; -1 for none. */
    protected long restartPosition = -1;

    /**
     * play appends one item on each call without clearing, so restarting the same video adds it to
     * the session queue again.
     */
    private List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a host to handle lifecycle and input events
        glueHost = new VideoSupportFragmentGlueHost(this);

        // Build a glue that ties a player implementation to the fragment through the host
        mMediaPlayerGlue = new LBMediaPlayerGlue(getActivity());
        // The host links the glue to this fragment's lifecycle and input, and lets the advert
        // callback in play reach showControlsOverlay.
        mMediaPlayerGlue.setHost(glueHost);
        glueHost.setControlsOverlayAutoHideEnabled(true);
        mMediaPlayerGlue.setMode(0);
        // Runs on every prepared-state change; play is only called while the glue reports
        // prepared.
        mMediaPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            // As soon the media source has been loaded, start playback
            @Override
            public void onPreparedStateChanged(PlaybackGlue glue) {
                if (glue.isPrepared() && restartPosition >= 0) {
                    // Seeks to the position saved by "restart" before playing. Resetting it to -1
                    // keeps later prepared changes from seeking again.
                    setPosition(restartPosition);
                    restartPosition = -1;
                }
                if (glue.isPrepared()) mMediaPlayerGlue.play();
            }
        });

    // The framework MediaController API exists only from Lollipop. getMediaController returns null
    // when the activity has none set, and then no callback is registered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaControllerCallback = mMediaPlayerGlue.createMediaControllerCallback();
            mMediaController = getActivity().getMediaController();
            if (mMediaController != null) {
                mMediaController.registerCallback(mMediaControllerCallback);
            }

        }
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // onAttach normally runs first and has already set key. Otherwise the shared counter is
        // bumped before use: fragment id 7 with nKey at 3 gives "7_4".
        if(key==null){
            EventsListenerObject.nKey++;
            key = getId()+"_"+EventsListenerObject.nKey;
        }
        setBackgroundType(BG_LIGHT);
    }

    void updatePlaybackRow() {

    }

    /**
     * Builds the session only on the first call. It handles media buttons and transport controls,
     * and routes them to MediaSessionCallback. It also installs a compat controller for the
     * session token on the activity.
     */
    private void createMediaSession(){
        if (mSession == null) {
            mSession = new MediaSessionCompat(getActivity(), getActivity().getPackageName());
            mSession.setCallback(new MediaSessionCallback());
            mSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            try {
                MediaControllerCompat.setMediaController(getActivity(),
                        new MediaControllerCompat(getActivity(), mSession.getSessionToken()));
                setPlaybackState(PlaybackStateCompat.STATE_NONE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Called from onAttach, before onCreate builds the glue, so setPlaybackState reports
            // position 0 here.
            setPlaybackState(PlaybackStateCompat.STATE_NONE);
        }
    }

    /**
     * Position comes from the glue, or 0 while the glue does not exist yet, at speed 1.0. The
     * state is built either way but is only published when a session exists.
     */
    private void setPlaybackState(int state) {
        long position;
        if(mMediaPlayerGlue==null) position=0;
        else position=mMediaPlayerGlue.getCurrentPosition();
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(getAvailableActions(state));

            stateBuilder.setState(state, position, 1.0f);

        if(mSession!=null)
            mSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * PAUSE is already in the base mask, so the result is the same mask for every state.
     */
    private long getAvailableActions(int nextState) {
        long actions = PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        if(nextState == PlaybackStateCompat.STATE_PLAYING){
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }



    /**
     * Clamps to the range from 0 to the media duration. With a duration of 60000, a request of
     * 75000 seeks to 60000, -5 seeks to 0, and 30000 seeks to 30000 after the int cast.
     */
    private void setPosition(long position) {
        if(position>mMediaPlayerGlue.getMediaDuration()) mMediaPlayerGlue.seek(mMediaPlayerGlue.getMediaDuration());
        else if(position<0) mMediaPlayerGlue.seek(0);
        else mMediaPlayerGlue.seek((int) position);
    }

    /**
     * These four methods only delegate to the glue and keep no state of their own.
     */
    public void skipToNext(){
        mMediaPlayerGlue.next();
    }

    public void skipToPrevious(){
        mMediaPlayerGlue.previous();
    }

    public void rewind(){
        mMediaPlayerGlue.rewind();
    }

    public void fastForward(){
        mMediaPlayerGlue.fastForward();
    }


    /**
     * ЗАгружаем данные
     */
    protected void loadData(){
        // Every call starts a fresh Playlist and adapter; onEvent calls this on "newVideo", for
        // example after the activity receives a new intent.
        mPlaylist = new Playlist();

        mDataObjectAdapter = new DataObjectAdapter(new GlobalPresenter());

        // Missing extras read as 0; a catalog id of 0 triggers the extra load below.
        video_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.VIDEO,0);
        catalog_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.CATALOG,0);

        if(catalog_id==0){
            ApiVideo.load(video_id, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    // The loaded object is cast to ApiPlay, and its category_id becomes the
                    // catalog to build the playlist from.
                    catalog_id = ((ApiPlay)obj).category_id;
                    loadPlaylist();
                }

                @Override
                public void onError(int code) {
                    errorExit();
                }
            });
        }
        else loadPlaylist();
    }

    protected void loadPlaylist(){
        // When the catalog has children, the first child's videos are played; otherwise the
        // catalog's own videos are.
        mCatalog = ApiChannel.getCatalogAll(catalog_id);
        ApiCatalog[] list = mCatalog.getChildren();
        if(list!=null && list.length>0) mCatalog = list[0];
        mCatalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                ApiVideo[] list = (ApiVideo[]) all;
                mPlaylist.setPlayList(list);
                // current() falls back to the first video when video_id is not in the list, for
                // example when the id was 0.
                mPlaylist.setVideo(video_id);
                mDataObjectAdapter.setData(all);
                mVideo = mPlaylist.current();
                play(mVideo);
            }

            @Override
            public void onError(int code) {
                errorExit();
            }
        });
    }

    /**
     * Both the media id, as a string, and the queue id are the video's id. These are the ids
     * onPlayFromMediaId receives back.
     */
    private MediaSessionCompat.QueueItem getQueueItem(ApiVideo v){
        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setDescription(v.description)
                .setMediaId("" + v.id)
                .setIconUri(Uri.parse(v.getCardImageUrl()))
                .setSubtitle(v.getStudio())
                .setTitle(v.name).build();

        return new MediaSessionCompat.QueueItem(desc, v.id);
    }

    /**
     * Обработчик ошибок загрузки
     */
    protected void errorExit(){
        Toasty.error(getActivity(), "Не удалось загрузить видео",Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        },200);
    }

    /**
     * Session details are updated before loading, so the queue, title and relaunch intent reflect
     * the video even if its load fails.
     */
    private void play(final ApiVideo video){

        mQueue.add(getQueueItem(video));
        mSession.setQueue(mQueue);
        Intent intent = new Intent(getActivity().getIntent());
        intent.putExtra(LBPlayerActivity.VIDEO, video.getId());
        intent.putExtra(LBPlayerActivity.CATALOG, video.category_id);
        // Carries this video's id and category, so reopening the activity from the session loads
        // the same video. Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
        // replaces its extras on each call.
        PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);
        mSession.setQueueTitle(video.getTitle());

        // Kept so that "restart" can replay the same video.
        currentVideo = video;
        mMediaPlayerGlue.onMetadataChanged(video);

        video_id = video.getId();
        mMediaPlayerGlue.setTitle(video.getTitle());
        mMediaPlayerGlue.setArtist(video.description);
        video.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                mApiPlay = (ApiPlay) obj;
                SytarioStat.setVideo(mApiPlay);
                // Sent with value 1, which onEvent's "play_command" case maps to its first stat
                // call; that case reads mCatalog.channel_id, so mCatalog must already be set.
                action("play_command",1);
                ad.Run(1,mApiPlay.getVideo(),mCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
                    @Override
                    public void destroy(AdvertResult result) {
                        // Value 1 is the only "adFinish" value onEvent handles, and that case
                        // loads mApiPlay's URL into the glue.
                        collEvent("adFinish",1,null);
                        mMediaPlayerGlue.getHost().showControlsOverlay(true);
                    }
                });
            }

            @Override
            public void onError(int code) {
                errorExit();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerGlue  != null) {
            mMediaPlayerGlue.pause();
        }
    }

    /**
     * Registers with an EventsManager activity so events can reach onEvent, then creates the
     * session that onStart, play and onDestroy expect to exist.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(key==null){
            EventsListenerObject.nKey++;
            key = getId()+"_"+EventsListenerObject.nKey;
        }
        if(getActivity() instanceof EventsManager) ((EventsManager) getActivity()).addFrame(key,this);

        createMediaSession();

    }

    @Override
    public void onStart() {
        super.onStart();
        mSession.setActive(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Inactive while stopped, active again from onStart; onDestroy releases it.
        mSession.setActive(false);
    }

    /**
     * Undoes onAttach and onCreate: deregisters from the activity, removes the controller callback
     * if one was registered, and releases the session.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getActivity() instanceof EventsManager) ((EventsManager) getActivity()).deleteFrame(key);
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
        }
        mSession.release();
    }


    /**
     * Both collEvent and action forward to the activity's callMain; nothing is sent when the
     * activity is not an EventsManager.
     */
    @Override
    public void collEvent(String action, long newVal, Intent intent){
        if(getActivity() instanceof EventsManager) ((EventsManager) getActivity()).callMain(action,newVal, intent);
    }

    /**
     * Events are matched by name; names with no case fall through without effect.
     */
    @Override
    public void onEvent(String action, long newVal, Intent intent) {
        switch (action) {
            case "newVideo":
                loadData();
                break;
            case "play_command":
                // Values 2 and 3 make the same stat call; values not listed here, such as 4, are
                // ignored.
                switch ((int) newVal) {
                    case 1:
                        Access.self.callGemius(mCatalog.channel_id);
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
                }
                break;
            case "newPlay":
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 100);
                break;
            case "setPosition":
                SytarioStat.call(13);
                break;
            case "mainClick":
                Presenter.ViewHolder vh = GlobalVar.activeViewHolder;
                intent.getSerializableExtra("object");
                break;
            case "restart":
                // Position is read before play() replaces the metadata. It is sought once the
                // reloaded video is prepared, where setPosition clamps it to its duration.
                restartPosition = mMediaPlayerGlue.getCurrentPosition();
                play(currentVideo);
                break;
            case "adPlay":
                Log.i(TAG,"adPlay setSurface(null)");
                // Pauses the content while an advert plays; the content resumes through the
                // "adFinish" path.
                mMediaPlayerGlue.pause();
                break;
            case "adFinish":
                Log.i(TAG,"AdvDestroy");
                switch ((int)newVal) {
                    case 1:
                        SytarioStat.call(9);
                        mMediaPlayerGlue.setVideoUrl(mApiPlay.url());
                        break;
                }
                break;
            case "AspectRation":
            case "hide_controls":
            case "progress":
                break;
            default:
                break;
        }
    }

    protected void action(String action,long newVal){
        action(action,newVal,null);
    }

    public void action(String action,long newVal,Intent obj){
        if(getActivity() instanceof EventsManager) ((EventsManager) getActivity()).callMain(action,newVal, obj);
    }


    /**
     * Play and pause go straight to the glue. Seeks pass through setPosition, so they are clamped
     * to the media duration.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            mMediaPlayerGlue.play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Bundle bundle = new Bundle();
            int index = 0;
            ApiVideo[] list = mPlaylist.getPlayList();
           for(ApiVideo item : list) {
               if (item.getId() == Integer.parseInt(mediaId)) break;
               index++;
           }
        }

        @Override
        public void onPause() {
            mMediaPlayerGlue.pause();
        }

        @Override
        public void onSkipToNext() {

        }

        @Override
        public void onSkipToPrevious() {

        }

        @Override
        public void onFastForward() {

        }

        @Override
        public void onRewind() {

        }

        @Override
        public void onSeekTo(long position) {
            setPosition(position);
        }

    }

}
