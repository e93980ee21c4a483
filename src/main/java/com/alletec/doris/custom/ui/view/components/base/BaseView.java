/*
 * Base for component views, built as a RelativeLayout on the given parent's context and holding
 * that parent and a MainViewModel. Each view starts GONE and may force left-to-right layout. It
 * then runs the subclass's init and forwards window attach and detach to one optional Listener.
 */
package com.alletec.doris.custom.ui.view.components.base;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public abstract class BaseView extends RelativeLayout {

    protected final ViewGroup parent;
    protected final MainViewModel viewModel;
    private Listener listener;

    public BaseView(ViewGroup parent, MainViewModel viewModel) {
        super(parent.getContext());
        this.parent = parent;
        this.viewModel = viewModel;

        this.setVisibility(GONE);
        if (shouldForceLtrLayoutDirection()) {
            this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }

        // init runs inside this constructor, before any subclass field initializers run, so a
        // subclass's init must not depend on its own initialized fields.
        init();
    }

    public abstract void init();

    public boolean shouldForceLtrLayoutDirection() {
        return false;
    }

    public void setBaseViewListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onDetached();
        }
    }

    public interface Listener {
        void onAttached();
        void onDetached();
    }
}
