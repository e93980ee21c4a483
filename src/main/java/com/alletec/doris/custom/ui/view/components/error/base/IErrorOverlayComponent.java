package com.alletec.doris.custom.ui.view.components.error.base;

/**
 * Interface that contains input and output operations.
 *
 * <p>This interface should be implemented by Stateless component.
 */
public interface IErrorOverlayComponent {

    /**
     * Input operations.
     */
    interface Input {

        /**
         * Show error overlay with a custom error message.
         *
         * @param errorMessage The string containing the error message.
         */
        default void showError(String errorMessage) {
        }

        /**
         * Show error overlay with a custom error message with details.
         *
         * @param errorMessage The string containing the error message.
         * @param details      The string containing the details.
         */
        default void showError(String errorMessage, String details) {
        }
    }

    /**
     * Output operations.
     */
    interface Output {

        /**
         * Called when retry button is clicked.
         */
        default void onRetry() {
        }
    }
}
