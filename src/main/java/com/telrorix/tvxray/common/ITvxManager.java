package com.telrorix.tvxray.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.alletec.doris.DorisPlayer;

/**
 * The TV X-Ray overlay over a playing match: its highlights and other matches, which it hands to its
 * callback to be played.
 */
public interface ITvxManager {
    /**
     * The config is read when a player is attached.
     */
    void init(Context context, Bundle tvxConfig);

    void setCallback(Callback callback);

    void setOrientation(boolean isLandscape);

    void attachPlayer(Activity activity, ViewGroup tvxView, DorisPlayer player);

    /**
     * Plays a highlight URL, such as one obtained after onTvxRequestHighlight.
     */
    void switchToHighlight(String url);

    void onResume();

    void onPause();

    void onDestroy();

    interface Callback {
        void onTvxFullScreenPressed(boolean isLandscape);

        void onTvxClosePressed();

        /**
         * id comes from the config's highlights; the URL that results goes to switchToHighlight.
         */
        void onTvxRequestHighlight(String id);

        void onTvxRequestMatch(String guid);
    }
}
