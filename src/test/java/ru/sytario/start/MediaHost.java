package ru.sytario.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part of playback on the Robolectric host, TV and phone (each test names the shadows
 * it needs in @Config): the system's media session service, which Robolectric leaves out (a
 * session's state and metadata reach the controllers of its token; a controller's transport
 * controls reach the session's callback, posted as the service does); a VideoView that plays
 * through MediaPlayer (the framework's own, instead of Robolectric's recording stand-in) on a
 * surface created when it is attached; a TextureView whose texture is made at its first draw while
 * shown; and the decoder's media info for the API server's videos.
 */
public class MediaHost {
    private static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
    private static final Map<MediaSession.Token, List<MediaController>> controllers = new HashMap<>();

    /** Media info for both qualities of every video of the API server, each DURATION ms long. */
    public static void media(int durationMs) {
        for (int id = 1001; id <= 1024; id++)
            for (String q : new String[]{"360", "720"}) media(id + "-" + q + ".mp4", durationMs);
    }

    /** The stream of the API server's media/NAME, DURATION ms long, ready 100 ms after opening. */
    public static ShadowMediaPlayer.MediaInfo media(String name, int durationMs) {
        String url = RuntimeEnvironment.getApplication().getString(ru.sytario.common.R.string.api_url) + "media/" + name;
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            callbacks.put(session.getSessionToken(), callback);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            for (MediaController c : controllers(session.getSessionToken()))
                ((ShadowMediaController) shadowOf(c)).executeOnPlaybackStateChanged(state);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController c : controllers(session.getSessionToken()))
                ((ShadowMediaController) shadowOf(c)).executeOnMetadataChanged(metadata);
        }
    }

    private static List<MediaController> controllers(MediaSession.Token token) {
        List<MediaController> list = controllers.get(token);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            if (!controllers.containsKey(token)) controllers.put(token, new ArrayList<>());
            controllers.get(token).add(controller);
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        @RealObject private Object controls;

        private void post(java.util.function.Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession.Callback callback = callbacks.get(controller.getSessionToken());
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(callback));
        }

        @Implementation protected void play() { post(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { post(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { post(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { post(MediaSession.Callback::onSkipToNext); }
        @Implementation protected void skipToPrevious() { post(MediaSession.Callback::onSkipToPrevious); }
        @Implementation protected void fastForward() { post(MediaSession.Callback::onFastForward); }
        @Implementation protected void rewind() { post(MediaSession.Callback::onRewind); }
        @Implementation protected void seekTo(long pos) { post(c -> c.onSeekTo(pos)); }
        @Implementation protected void playFromMediaId(String id, Bundle extras) { post(c -> c.onPlayFromMediaId(id, extras)); }
    }

    @Implements(VideoView.class)
    public static class Video extends ShadowSurfaceView {
        @Override
        @Implementation
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
                callback.surfaceCreated(getFakeSurfaceHolder());
        }
    }

    /**
     * The device makes a TextureView's texture when it first draws the view shown (Robolectric
     * makes none): here at the first pre-draw pass that finds it shown, told to its listener.
     */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            reflector(Direct.class, view).setSurfaceTextureListener(listener);
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    if (!view.isShown()) return true;
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    listener.onSurfaceTextureAvailable(new SurfaceTexture(false), view.getWidth(), view.getHeight());
                    return true;
                }
            });
        }

        /** The texture's frames are not decoded here: the view draws nothing (no layer of its own). */
        @Implementation
        protected int getLayerType() {
            return View.LAYER_TYPE_NONE;
        }

        @ForType(TextureView.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);
        }
    }
}
