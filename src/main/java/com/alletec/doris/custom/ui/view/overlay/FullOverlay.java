/*
 * Fills the overlay with one content view and fades it in or out over 300 ms. The content is told
 * of a show or hide as soon as the fade starts, not when it ends. The overlay starts hidden, so
 * show must be called first.
 */
package com.alletec.doris.custom.ui.view.overlay;

import android.view.View;

import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

import java.util.Collections;
import java.util.List;

/**
 * Content covering the whole player, faded in and out.
 */
public class FullOverlay extends BaseOverlay {

    private final IOverlayContentView overlayContentView;

    public FullOverlay(IOverlayContentView overlayContentView) {
        super(overlayContentView.getAsView().getContext());
        this.overlayContentView = overlayContentView;
        addView(overlayContentView.getAsView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    @Override
    public void show(Runnable callback) {
        // Starting from fully transparent makes the fade run the whole 0 to 1 range, even if an
        // earlier hide left the alpha in between.
        setAlpha(0f);
        setVisibility(View.VISIBLE);
        // Clears any listener left on the view's reused animator, so an older one cannot fire at
        // the end of this fade.
        animate().alpha(1f).setDuration(300).setListener(null);
        // Runs right away, while the fade has only just begun.
        callback.run();
        overlayContentView.onShow();
    }

    @Override
    public void hide(Runnable callback) {
        // Visibility drops to GONE and the callback runs only after the 300 ms fade ends.
        animate().alpha(0f).setDuration(300).withEndAction(() -> {
            setVisibility(View.GONE);
            callback.run();
        });
        // The content hears of the hide at once, before the fade finishes.
        overlayContentView.onHide();
    }

    @Override
    public List<IOverlayContentView> getContentViews() {
        return Collections.singletonList(overlayContentView);
    }

    @Override
    public Type getType() {
        return Type.FULL;
    }
}
