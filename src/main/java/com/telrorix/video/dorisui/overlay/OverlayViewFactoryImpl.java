package com.telrorix.video.dorisui.overlay;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;

import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.telrorix.tvxray.TvxManager;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.overlay.tvxray.TvxOverlayView;

/**
 * Makes the overlay's content views from the overlay config: the TV X-Ray view for the "tvx"
 * component, an RN root view running the named component with its initial props for any other.
 * No config, or no component at a place, gives no view there.
 */
public class OverlayViewFactoryImpl implements OverlayViewFactory {
    private final Activity activity;
    @Nullable private final OverlayConfig config;

    /**
     * tvxManager is not kept. Nothing here fills the TV X-Ray view.
     */
    public OverlayViewFactoryImpl(Activity activity, @Nullable OverlayConfig config, TvxManager tvxManager) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public IOverlayContentView getSideView() {
        // Each call builds a new view, and for an RN component it also starts a new React app.
        return create("side");
    }

    @Override
    public IOverlayContentView getBottomView() {
        return create("bottom");
    }

    @Override
    public IOverlayContentView getFullView() {
        return create("full");
    }

    @Nullable
    private IOverlayContentView create(String place) {
        OverlayConfig.Component component = config == null ? null : config.getComponent(place);
        if (component == null) {
            return null;
        }
        // Checked by name first, so "tvx" never starts an RN app and its initial props are not
        // used here.
        if (OverlayConfig.TVX.equals(component.name)) {
            return new TvxOverlayView(activity);
        }
        ReactRootView rootView = new ReactRootView(activity);
        // The activity's application must be a ReactApplication, or this cast throws
        // ClassCastException.
        rootView.startReactApplication(((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager(),
                component.name, component.initialProps);
        // onShow and onHide do nothing: the RN component runs from creation on, whether shown or
        // hidden.
        return new IOverlayContentView() {
            @Override
            public View getAsView() {
                return rootView;
            }

            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
            }
        };
    }
}
