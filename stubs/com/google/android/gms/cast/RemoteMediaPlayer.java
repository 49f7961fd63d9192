/*
 * Plain stand-in for a Cast device: the Google Cast SDK (com.google.android.gms.cast) is not served
 * by a registry. Only the members the app calls. It plays nothing: it keeps what a receiver would
 * report (the loaded media, playing or not, the position, which runs on while playing).
 */
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer {

    public interface MediaChannelResult extends Result {
    }

    private MediaInfo media;
    private boolean playing;
    private long position;
    private long since;

    public MediaInfo getMediaInfo() {
        return media;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info, boolean autoplay) {
        media = info;
        position = 0;
        since = SystemClock.elapsedRealtime();
        playing = autoplay;
        return done();
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        this.position = position;
        since = SystemClock.elapsedRealtime();
        return done();
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        if (media != null && !playing) {
            since = SystemClock.elapsedRealtime();
            playing = true;
        }
        return done();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        position = getApproximateStreamPosition();
        playing = false;
        return done();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        media = null;
        position = 0;
        playing = false;
        return done();
    }

    public long getApproximateStreamPosition() {
        return playing ? position + SystemClock.elapsedRealtime() - since : position;
    }

    private PendingResult<MediaChannelResult> done() {
        return PendingResults.immediatePendingResult((MediaChannelResult) () -> Status.RESULT_SUCCESS);
    }
}
