/*
 * Plain stand-in for a Cast device: the Google Cast SDK (com.google.android.gms.cast) is not served
 * by a registry. Only the members the app calls; the metadata are kept in a map.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 7;
    public static final String KEY_TITLE = "title";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
