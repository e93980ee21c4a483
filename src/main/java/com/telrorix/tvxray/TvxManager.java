package com.telrorix.tvxray;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.clipinsertion.ExoDorisClipInsertionPlayer;
import com.alletec.doris.entity.Source;
import com.telrorix.tvxray.common.ITvxManager;

import java.util.Collections;
import java.util.List;

/**
 * The TV X-Ray overlay. Its config (the TVX component's initial props) lists the match's
 * "highlights" (ids) and other "matches" (guids); once attached to a playing player it shows them as
 * buttons in the overlay's view, with a full-screen and a close button, and passes each press to the
 * callback. A highlight URL that comes back plays in the attached player. While paused or destroyed
 * it shows nothing.
 */
public class TvxManager implements ITvxManager {
    @Nullable private Bundle config;
    @Nullable private Callback callback;
    @Nullable private ViewGroup tvxView;
    @Nullable private DorisPlayer player;
    private boolean isLandscape;

    @Override
    public void init(Context context, Bundle tvxConfig) {
        config = tvxConfig;
    }

    @Override
    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setOrientation(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    @Override
    public void attachPlayer(Activity activity, ViewGroup tvxView, DorisPlayer player) {
        // With no config, the view and player stay unattached, so switchToHighlight and the
        // lifecycle calls do nothing.
        if (config == null) {
            return;
        }
        this.tvxView = tvxView;
        this.player = player;
        // Clears buttons from an earlier attach so repeated attaches don't stack them.
        tvxView.removeAllViews();
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // isLandscape is read at press time, so the press passes the latest setOrientation value.
        addButton(list, "Full screen", () -> callback.onTvxFullScreenPressed(isLandscape));
        addButton(list, "Close", () -> callback.onTvxClosePressed());
        // A key that is missing or is not a List gives no buttons.
        for (Object id : items("highlights")) {
            // The id is passed as text whatever type the config holds.
            addButton(list, String.valueOf(id), () -> callback.onTvxRequestHighlight(String.valueOf(id)));
        }
        for (Object guid : items("matches")) {
            addButton(list, String.valueOf(guid), () -> callback.onTvxRequestMatch(String.valueOf(guid)));
        }
        tvxView.addView(list);
    }

    @Override
    public void switchToHighlight(String url) {
        // A clip-insertion player switches the clip itself. Any other player loads the URL as a
        // new source. With no player attached, the URL is dropped.
        if (player instanceof ExoDorisClipInsertionPlayer) {
            ((ExoDorisClipInsertionPlayer) player).switchToClip(url);
        } else if (player != null) {
            player.load(Source.fromUri(url));
        }
    }

    @Override
    public void onResume() {
        if (tvxView != null) {
            tvxView.setVisibility(ViewGroup.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        if (tvxView != null) {
            tvxView.setVisibility(ViewGroup.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (tvxView != null) {
            tvxView.removeAllViews();
        }
        // Dropping the view and player lets them be collected; attachPlayer must run again before
        // the overlay shows anything.
        tvxView = null;
        player = null;
    }

    private List<?> items(String key) {
        // config is non-null here because attachPlayer returns early without it.
        Object items = config.getSerializable(key);
        return items instanceof List ? (List<?>) items : Collections.emptyList();
    }

    private void addButton(LinearLayout list, String text, Runnable onPress) {
        Button button = new Button(list.getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            // Checked at press time, since the callback can be set or cleared after the buttons
            // are made.
            if (callback != null) {
                onPress.run();
            }
        });
        list.addView(button);
    }
}
