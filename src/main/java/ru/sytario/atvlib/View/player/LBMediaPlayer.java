/*
 * Thin MediaPlayerGlue subclass whose seek takes a long position and narrows it to int.
 */
package ru.sytario.atvlib.View.player;

import android.content.Context;
import androidx.leanback.media.MediaPlayerGlue;

public class LBMediaPlayer extends MediaPlayerGlue {
    public LBMediaPlayer(Context context) {
        super(context);
    }
    public void seek(long tm) {
        super.seekTo((int) tm);
    }
}
