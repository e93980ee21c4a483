package com.telrorix.video.dorisui;

/**
 * How the player is seen, sent to JS with each progress event: in picture-in-picture, or with the
 * app in the background.
 */
public class JsViewType {
    /**
     * Both start false. The progress plugin holds this same instance, so a change shows in the
     * next progress event.
     */
    private boolean pipActive;
    private boolean appBackgrounded;

    public void setPipActive(boolean pipActive) {
        this.pipActive = pipActive;
    }

    public boolean isPipActive() {
        return pipActive;
    }

    public void setAppBackgrounded(boolean appBackgrounded) {
        this.appBackgrounded = appBackgrounded;
    }

    public boolean isAppBackgrounded() {
        return appBackgrounded;
    }
}
