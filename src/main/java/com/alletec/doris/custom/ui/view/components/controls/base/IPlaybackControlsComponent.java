package com.alletec.doris.custom.ui.view.components.controls.base;

/**
 * Interface that contains input and output operations.
 *
 * <p>This interface should be implemented by Stateless component.
 */
public interface IPlaybackControlsComponent {

    /**
     * Input operations.
     */
    interface Input {

        /**
         * Show playback controls in playing state.
         */
        default void showPlaying() {
        }

        /**
         * Show playback controls in paused state.
         */
        default void showPaused() {
        }

        /**
         * Show seek time text into view.
         *
         * @param seekTimeMs Seek time to be shown in milliseconds.
         */
        default void showSeekText(long seekTimeMs) {
        }

        /**
         * Hide seek time text from view.
         */
        default void hideSeekText() {
        }

        /**
         * Enable/disable go to live button.
         *
         * @param enable Go to live button enabled state.
         */
        default void enableGoToLive(boolean enable) {
        }
    }

    /**
     * Output operations.
     */
    interface Output {

        /**
         * Called when play button is clicked.
         */
        default void onPlay() {
        }

        /**
         * Called when pause button is clicked.
         */
        default void onPause() {
        }

        /**
         * Called when the seek is started.
         */
        default void onSeekStarted() {
        }

        /**
         * Called when seeking time changing.
         *
         * @param seekTimeMs Seeking time in milliseconds.
         * @param deltaMs Time added to the seek by the last tap, in milliseconds.
         */
        default void onSeekTimeChanged(long seekTimeMs, long deltaMs) {
        }

        /**
         * Called when the seek is ended.
         *
         * @param seekTimeMs Seeking time in milliseconds.
         */
        default void onSeekEnded(long seekTimeMs) {
        }

        /**
         * Called when go to live button is clicked.
         */
        default void onGoToLive() {
        }
    }
}
