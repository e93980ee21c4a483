package com.alletec.doris.ui;

/**
 * The app's listener of {@link ExoDorisTvPlayerView}: the control view's clicks, handed on.
 */
public interface ExoDorisPlayerViewListener extends ExoDorisPlayerControlViewListener {
}
