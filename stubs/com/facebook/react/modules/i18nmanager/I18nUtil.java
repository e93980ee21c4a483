package com.facebook.react.modules.i18nmanager;

import android.content.Context;
import android.view.View;

/** Stand-in for React Native's I18nUtil: whether the layout runs right to left. */
public class I18nUtil {
    private static final I18nUtil INSTANCE = new I18nUtil();

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

    /** Right to left when the context's locale is written right to left. */
    public boolean isRTL(Context context) {
        // This ignores React Native's forceRTL and allowRTL settings, which its own check honours.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
