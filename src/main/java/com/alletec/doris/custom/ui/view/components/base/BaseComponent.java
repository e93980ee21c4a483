/*
 * Wraps a BaseView subclass as a component. The constructor registers the component as the view's
 * attach and detach listener. The show, hide and setAlpha methods act on the view and do nothing
 * when it is null. onAttached, onDetached and onRotation are empty here for subclasses to
 * override. Equality also holds against a BaseComponentProxy whose wrapped component equals this
 * one.
 */
package com.alletec.doris.custom.ui.view.components.base;

import android.view.View;

import com.alletec.doris.custom.ui.view.plugin.appearance.BaseComponentProxy;

public abstract class BaseComponent<T extends BaseView> implements IBaseComponentInput, BaseView.Listener {

    protected final T view;

    public BaseComponent(T view) {
        this.view = view;
        if (this.view != null) {
            view.setBaseViewListener(this);
        }
    }

    public void onRotation(boolean isFullScreen) {
    }

    @Override
    public void show() {
        if (view == null) {
            return;
        }
        // Alpha is reset to fully opaque, so showing after setAlpha(0) still makes the view
        // visible.
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        if (view == null) {
            return;
        }

        view.setVisibility(View.GONE);
    }

    public void setAlpha(float alpha) {
        if (view == null) {
            return;
        }

        view.setAlpha(alpha);
    }

    public float getAlpha() {
        return view.getAlpha();
    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onDetached() {

    }

    public T getView() {
        return view;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        if (obj instanceof BaseComponentProxy) {
            return ((BaseComponentProxy) obj).getComponent().equals(this);
        }

        return false;
    }
}
