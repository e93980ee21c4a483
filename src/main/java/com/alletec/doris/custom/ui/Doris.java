package com.alletec.doris.custom.ui;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ext.audioonly.AudioService;

/**
 * The player with its UI: the glue, the view controller, the player and, for audio-only sources,
 * the audio service that owns the player. The host passes its lifecycle on to the view controller.
 */
public class Doris {

    public final DorisGlue glue;
    public final DorisViewController viewController;
    public final DorisPlayer player;
    public final AudioService audioService;

    public Doris(DorisGlue glue, DorisViewController viewController, DorisPlayer player, AudioService audioService) {
        this.glue = glue;
        this.viewController = viewController;
        this.player = player;
        this.audioService = audioService;
    }

    /**
     * Only the player is called. The view is not touched here.
     */
    public void load(Source source) {
        player.load(source);
    }

    /**
     * The host's lifecycle goes only to the view controller, which turns it into hostStarted,
     * hostStopped and hostDestroyed view events for the glue.
     */
    public void onStart() {
        viewController.onStart();
    }

    public void onStop() {
        viewController.onStop();
    }

    /**
     * The controller also stops its view timer before sending the destroyed event.
     */
    public void onDestroy() {
        viewController.onDestroy();
    }
}
