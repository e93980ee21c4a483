package com.telrorix.video.beacon.entity;

import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel.UiTranslationViewModel.StringId;

/**
 * A beacon failure by HTTP code (500 for a beacon exception, 0 for anything else), shown to the user
 * as an error overlay: 409 means the account watches on another device, 403 that the video is
 * forbidden.
 */
public class BeaconError {
    private final int code;

    /**
     * Made only through error(code).
     */
    private BeaconError(int code) {
        this.code = code;
    }

    public static BeaconError error(int code) {
        return new BeaconError(code);
    }

    public Info getInfo(UiTranslationViewModel translation) {
        // Any other code, 0 and 500 included, gets the generic try-again message.
        StringId message = code == 409 ? StringId.watchingVideoOnAnotherDevice
                : code == 403 ? StringId.youreNotAllowedVideoForbidden : StringId.pleaseTryAgainVideoError;
        // The title is the same for every code.
        return new Info(translation.string(StringId.errorLoadingVideo), translation.string(message));
    }

    public static class Info {
        public final String title;
        public final String message;

        Info(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
}
