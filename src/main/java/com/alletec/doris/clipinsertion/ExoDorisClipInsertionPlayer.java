/*
 * Lets a second, separately built player take over the screen to show a clip and then hand control
 * back to the main content. While a clip player exists, play, pause and seekTo go to it and not to
 * the content. switchToClip pauses the content, builds and loads the clip player, shows the clip
 * surface and hides the main one. When the clip reports ENDED, or switchToContent is called, the
 * clip player is released, the main surface is shown again and the content resumes. Whether a clip
 * player exists is the only state that decides where controls are routed.
 */
package com.alletec.doris.clipinsertion;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

public class ExoDorisClipInsertionPlayer extends ExoDoris {

    /**
     * Created once per instance in the constructor, and holds no clip player until switchToClip is
     * called.
     */
    private final ClipInsertionPlayer clipInsertionPlayer;

    public ExoDorisClipInsertionPlayer(Context context, boolean playWhenReady, String userAgent, int loadBufferMs,
                                       long httpTimeoutMs, long forwardIncrementMs, long rewindIncrementMs,
                                       boolean enableManifestScte35, PlaybackQuality playbackQuality,
                                       List<Plugin> plugins, SurfaceView surfaceView,
                                       DefaultTrackSelector.Parameters trackSelectorParameters,
                                       RenderersFactory renderersFactory, Clock clock,
                                       Interceptor networkInterceptor, TracksPolicy tracksPolicy,
                                       SurfaceView clipSurfaceView) {
        super(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs, rewindIncrementMs, enableManifestScte35,
                playbackQuality, plugins, surfaceView, trackSelectorParameters, renderersFactory,
                clock, networkInterceptor, tracksPolicy);
        clipInsertionPlayer = new ClipInsertionPlayer(clipSurfaceView);
    }

    @Override
    public void play() {
        // isActive stays true from load until release, including while the clip is paused, so
        // controls never reach the content during that time.
        if (clipInsertionPlayer.isActive()) clipInsertionPlayer.play();
        else super.play();
    }

    @Override
    public void pause() {
        if (clipInsertionPlayer.isActive()) clipInsertionPlayer.pause();
        else super.pause();
    }

    @Override
    public void seekTo(long position) {
        if (clipInsertionPlayer.isActive()) clipInsertionPlayer.seekTo(position);
        else super.seekTo(position);
    }

    @Override
    public void release() {
        // The clip is released and its surface hidden before the base listener is cleared and the
        // base player released.
        clipInsertionPlayer.release();
        super.setDorisListener(null);
        super.release();
    }

    /**
     * The content is paused, not released, so switchToContent can resume it from the same point. A
     * second call replaces the current clip, because load releases the previous one. A null url
     * loads nothing, and play then resumes any clip already present or does nothing at all.
     */
    public void switchToClip(String url) {
        if (getExoPlayer() != null) getExoPlayer().pause();
        clipInsertionPlayer.load(url);
        clipInsertionPlayer.play();
    }

    public void switchToContent() {
        // Returns early when no clip exists, so a call with no clip showing does not start the
        // content.
        if (!clipInsertionPlayer.isActive()) return;
        clipInsertionPlayer.release();
        // Shows again the main surface that ClipInsertionPlayer.play set to GONE.
        if (surfaceView != null) surfaceView.setVisibility(View.VISIBLE);
        if (getExoPlayer() != null) getExoPlayer().play();
    }

    /**
     * Holds at most one clip player and listens to its events. It reads context and surfaceView
     * from the enclosing player.
     */
    private class ClipInsertionPlayer implements DorisPlayerOutput {

        private final SurfaceView clipSurfaceView;
        private ExoDoris clipPlayer;

        public ClipInsertionPlayer(SurfaceView clipSurfaceView) {
            this.clipSurfaceView = clipSurfaceView;
        }

        public void load(String url) {
            if (url == null) return;
            // The previous clip player is released before its field is replaced, so only one
            // exists at a time.
            if (clipPlayer != null) clipPlayer.release();
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(url);
            Source source = new SourceBuilder().setMediaItemBuilder(mediaItemBuilder).build();
            // playWhenReady is false, so nothing plays until play() swaps the surfaces. Only the
            // surface and playWhenReady are set, and every other setting comes from the builder's
            // defaults rather than from the main player.
            clipPlayer = new ExoDorisBuilder(context).setPlayWhenReady(false).setSurfaceView(clipSurfaceView).build();
            clipPlayer.setDorisListener(this);
            clipPlayer.load(source);
        }

        public boolean isActive() {
            return clipPlayer != null;
        }

        public void play() {
            if (clipPlayer != null) {
                if (clipSurfaceView != null) clipSurfaceView.setVisibility(View.VISIBLE);
                if (surfaceView != null) surfaceView.setVisibility(View.GONE);
                clipPlayer.play();
            }
        }

        public void pause() {
            if (clipPlayer != null) clipPlayer.pause();
        }

        /** A clip played to its end gives the screen back to the content. */
        @Override
        public void onPlayerEvent(DorisPlayerEvent event) {
            if (event.details.state == DorisPlayerEvent.State.ENDED) switchToContent();
        }

        public void seekTo(long position) {
            if (clipPlayer != null) clipPlayer.seekTo(position);
        }

        public void release() {
            if (clipPlayer != null) {
                // Hides the clip surface and nulls the field. That makes isActive false and routes
                // controls back to the main player.
                if (clipSurfaceView != null) clipSurfaceView.setVisibility(View.GONE);
                clipPlayer.release();
                clipPlayer = null;
            }
        }
    }
}
