package com.telrorix.video;

import android.widget.FrameLayout;

import com.telrorix.video.dorisui.DorisPlayerView;

/**
 * The view that JS places for a video: it holds the player view and the emitter of its JS events,
 * which address this view by its React tag.
 */
public class RNDorisPlayerView extends FrameLayout {
    private final RNDiceVideoEventEmitter eventEmitter;
    private final DorisPlayerView playerView;
    /**
     * Last source URL passed to init for this view, so the first videoData of a new view always
     * initialises its player.
     */
    String currentSrcUrl;

    public RNDorisPlayerView(RNDiceAppContext context) {
        super(context);
        // Created first because the player view takes the emitter in its constructor.
        eventEmitter = new RNDiceVideoEventEmitter(context);
        playerView = new DorisPlayerView(context, eventEmitter);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public DorisPlayerView getPlayerView() {
        return playerView;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The inner view takes the same id, so its events carry this view's React tag.
        playerView.setId(id);
    }

    /** The view is gone from JS: the player and everything it holds are released. */
    public void onDropViewInstance() {
        // The player is released before its view is detached.
        playerView.onDropViewInstance();
        removeAllViews();
    }
}
