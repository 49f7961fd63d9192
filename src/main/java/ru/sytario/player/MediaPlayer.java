/*
 * Wraps an android.media.MediaPlayer, created in the constructor, behind the AbstractPlayer
 * contract. setVideoPath records the start offset, resets the player and prepares the new source
 * asynchronously. From then on, the listeners installed by setupCallbacks drive playback. The
 * prepared listener starts playback or hands control to the owner, the completion listener reports
 * the end or loops back to the start offset, and the error listener resets the player. The
 * inherited state mCurrentPlaybackState, mPlayerCallbacks and mApiPlay links these callbacks to
 * the owner.
 */
package ru.sytario.player;

import android.app.Activity;
import android.content.Intent;
import android.media.session.PlaybackState;

import java.io.IOException;

public class MediaPlayer extends AbstractPlayer {

    protected int nBufferPercentage = 0;
    /**
     * Start offset in milliseconds given to setVideoPath; the completion listener restarts from it
     * whenever it is nonzero.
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
		mMediaPlayer.seekTo(position);
	}
	
	@Override
	public void finishPlayback(){
		// stop followed by reset returns the player to the Idle state, so a later setVideoPath can
		// set a new data source on the same instance.
		if(mMediaPlayer != null){
            mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		super.finishPlayback();
	}
	
	@Override
	public int getBufferPercentage(){
		return nBufferPercentage;
	}
	
	@Override
	public int getCurrentPosition(){
		// Reports 0 instead of failing when no player exists.
		if(mMediaPlayer == null){
			return 0;
		}
		return mMediaPlayer.getCurrentPosition();
	}
	
	private android.media.MediaPlayer mMediaPlayer;
	
	public MediaPlayer(Activity activity){
		super(activity);
		// The player is created eagerly, so it exists from construction and listeners can be
		// attached to it at once.
		mMediaPlayer = new android.media.MediaPlayer();
	}

	@Override
	protected void setupCallbacks(){
		// Playback errors reach the owner as code 2; failures to open a source are reported as
		// code 3 by setVideoPath.
		mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
	            @Override
	            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
	                // The MediaPlayer has moved to the Error state, must be reset!
	                mMediaPlayer.reset();
	                if(mPlayerCallbacks != null){
                    	mPlayerCallbacks.onError(mApiPlay, 2);
                    }
                    mCurrentPlaybackState = PlaybackState.STATE_NONE;
                    // Returning true keeps Android from also calling the completion listener, which
                    // would restart the player just reset.
                    return true;
	            }
	        });
		mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer player) {
                	// Only a player in STATE_PLAYING goes on. With callbacks, the owner decides
                	// through onInitPlayer; without them, playback starts at once.
                	if(mCurrentPlaybackState == PlaybackState.STATE_PLAYING){
                        if(mPlayerCallbacks != null){
                            mPlayerCallbacks.onInitPlayer(mApiPlay);
                        } else {
                            start();
                        }
                    }
                }
            });
        mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
                mCurrentPlaybackState = PlaybackState.STATE_NONE;
				// For example, with callbacks set and nStartPlay 0, the owner gets onCompletion;
				// with nStartPlay 5000 the player seeks to 5000 ms and plays again even when
				// callbacks are set.
				if(mPlayerCallbacks != null && nStartPlay == 0){
                	mPlayerCallbacks.onCompletion(mApiPlay);
                } else {
                    // restart from the configured start position
                    seekTo(nStartPlay);
                    start();
                }
			}
		});
    }

    @Override
	public void start() {
		if(mMediaPlayer != null){
			mMediaPlayer.start();
		}		
	}
	
	@Override
	public void setVideoPath(String _videoUrl, int _nPlayTime) {
        // The offset is stored before the super call, and the URL used below is the inherited
        // videoUrl read after that call.
        this.nStartPlay = _nPlayTime;
		super.setVideoPath(_videoUrl, _nPlayTime);
		try {
			// setDataSource is only valid in the Idle state, so the player is reset first in case
			// it already holds a source.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(videoUrl);
			// Prepared as VideoView prepares its source; onPrepared then goes on.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from setDataSource is reported as code 3, and no preparation starts.
			if(mPlayerCallbacks != null){
            	mPlayerCallbacks.onError(mApiPlay, 3);
            }
		}
	}

    @Override
    public void pause() {
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        // Resuming calls start on the paused player, which continues from the paused position.
        if(mMediaPlayer != null){
            mMediaPlayer.start();
        }
    }
}
