package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import javax.annotation.Nullable;

/**
 * Stand-in for React Native's ReactRootView: the view that an RN component renders in. There is no
 * JS here, so the component it is started with renders nothing and the view stays empty.
 */
public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, @Nullable Bundle initialProperties) {
    }
}
