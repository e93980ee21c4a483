package com.alletec.doris.custom.ui.view.overlay.base;

import android.content.Context;
import android.widget.FrameLayout;

import com.alletec.doris.custom.utils.ScreenUtils;

import java.util.List;

/**
 * A panel of external content that slides over the player. Its size follows the real screen size
 * read at construction.
 */
public abstract class BaseOverlay extends FrameLayout {

    public enum Type { SIDE, EXPANDED, FULL }

    protected final Context context;
    /**
     * Read once at construction; a later rotation does not update these.
     */
    protected final int screenWidth;
    protected final int screenHeight;
    /**
     * Null until setOnCloseListener is called.
     */
    protected OnCloseListener onCloseListener;

    public BaseOverlay(Context context) {
        super(context);
        this.context = context;
        // Real metrics count the system bars as well.
        screenWidth = ScreenUtils.getRealScreenWidth(context);
        screenHeight = ScreenUtils.getRealScreenHeight(context);
    }

    /**
     * The callback runs once the overlay has started to open.
     */
    public abstract void show(Runnable callback);

    /**
     * The callback runs once the overlay is closed.
     */
    public abstract void hide(Runnable callback);

    /**
     * No animation: the overlay hides and the callback runs at once.
     */
    public void hideImmediately(Runnable callback) {
        setVisibility(GONE);
        callback.run();
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public abstract List<IOverlayContentView> getContentViews();

    public abstract Type getType();

    public interface OnCloseListener {
        void onClose();
    }
}
