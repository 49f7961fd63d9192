/*
 * Drives an android.widget.VideoView supplied by the owner and reports its events to the inherited
 * callbacks. setVideoView must come before anything else, because it stores the view and installs
 * the listeners. setVideoPath then records a start offset and hands the path to the view. Info
 * events keep mCurrentPlaybackState in step with rendering and buffering. On prepare, the owner
 * first gets the video size; then it either takes over through onInitPlayer or playback seeks to
 * the offset and starts. pause, resume and seekTo notify the callbacks and refresh the published
 * state.
 */
package ru.sytario.player;

import android.app.Activity;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.widget.VideoView;

public class VideoViewPlayer extends AbstractPlayer {

    /**
     * Start offset in milliseconds; a nonzero value makes onPrepared seek there itself instead of
     * asking the owner.
     */
    protected int nStartPlay = 0;

    @Override
    public void onEvent(String eventName, long iData, Intent intent) {

    }

    @Override
    public void collEvent(String eventName, long iData, Intent intent) {

    }

    @Override
	public void seekTo(int position) {
        // The owner hears onSeek before the view moves, including the seek that onPrepared makes
        // for a nonzero start offset.
        if(mPlayerCallbacks != null){
            mPlayerCallbacks.onSeek(mApiPlay);
        }
		mVideoView.seekTo(position);
	}
	
	@Override
	public void finishPlayback(){
		// Stopping, suspending and clearing the URI drops the view's current media before the base
		// class finishes its own teardown.
		if(mVideoView != null){
			mVideoView.stopPlayback();
			mVideoView.suspend();
			mVideoView.setVideoURI(null);
		}
		super.finishPlayback();
	}
	
	@Override
	public int getBufferPercentage(){
		// The view exposes no buffering figure here, so 0 is reported.
		return 0;
	}
	
	@Override
	public int getCurrentPosition(){
		if(mVideoView == null){
			return 0;
		}
		return mVideoView.getCurrentPosition();
	}

	private VideoView mVideoView;
	
	public VideoViewPlayer(Activity activity){
		super(activity);
	}
	
	/**
	 * Stores the view and wires its listeners; mVideoView stays null until this runs, and seekTo
	 * and setVideoPath read it without a null check.
	 */
	public void setVideoView(VideoView videoView){
		mVideoView = videoView;
        setupCallbacks();
	}
	
	@Override
	protected void setupCallbacks(){
	    mVideoView.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                // Rendering start and buffering end both map to STATE_PLAYING, and buffering start
                // maps to STATE_BUFFERING. Other codes leave the state as it is, and returning
                // false marks the event as unhandled.
                switch(what){
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    setCurrentPlaybackState(PlaybackState.STATE_BUFFERING);
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
                    break;
                }
                return false;
            }
        });
		// Errors stop playback, are reported as code 2 and reset the state to STATE_NONE.
		mVideoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                 @Override
                 public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                     mVideoView.stopPlayback();
                     if(mPlayerCallbacks != null){
                     	mPlayerCallbacks.onError(mApiPlay, 2);
                     }
                     mCurrentPlaybackState = PlaybackState.STATE_NONE;
                     return false;
                 }
             });
		mVideoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                 @Override
                 public void onPrepared(android.media.MediaPlayer player) {
                	 // The video size is reported on every prepare, before the check on the
                	 // playback state.
                	 int h = player.getVideoHeight();
                	 int w = player.getVideoWidth();
                	 if(mPlayerCallbacks != null){
                		 mPlayerCallbacks.onVideoSize(mApiPlay, w, h);
                	 }
                 	if(mCurrentPlaybackState == PlaybackState.STATE_PLAYING){
                         // For example, with callbacks set and nStartPlay 0 the owner decides
                         // through onInitPlayer; with nStartPlay 3000 the player seeks to 3000 ms
                         // and starts regardless of callbacks.
                         if(mPlayerCallbacks != null && nStartPlay == 0){
                             mPlayerCallbacks.onInitPlayer(mApiPlay);
                         } else {
                             seekTo(nStartPlay);
                             start();
                         }
                     }
                 }
             });
         mVideoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
                mCurrentPlaybackState = PlaybackState.STATE_NONE;
				// With callbacks the owner handles the end; without them the view is simply
				// started again.
				if(mPlayerCallbacks != null){
                	mPlayerCallbacks.onCompletion(mApiPlay);
                } else {
                    start();
                }
			}
		});
     }
	
	@Override
	public void start() {
		if(mVideoView != null){
			mVideoView.start();
		}		
	}
	
	@Override
	public void setVideoPath(String _videoUrl, int _nPlayTime) {
        this.nStartPlay = _nPlayTime;
		super.setVideoPath(_videoUrl, _nPlayTime);
		mVideoView.setVideoPath(videoUrl);
	}
	
	@Override
	public void pause() {
        // The owner hears onPause before the view pauses, and the published state is refreshed
        // afterwards.
        if(mPlayerCallbacks != null){
            mPlayerCallbacks.onPause(mApiPlay);
        }
		if(mVideoView != null){
			mVideoView.pause();
		}
        updatePlaybackState();
	}
	
	@Override
	public void resume(){
		if(mVideoView != null){
			mVideoView.start();
            // STATE_PLAYING is set only when a view exists; without one, resume does nothing.
            setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
            updatePlaybackState();
		}
	}
}
