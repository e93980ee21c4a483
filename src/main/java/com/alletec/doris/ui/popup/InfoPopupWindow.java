/*
 * Shows a non-focusable popup with a title and a description, horizontally centered over a parent
 * view and a fixed distance from its top. The text setters write into views found in the content
 * view once at construction, and `show` re-opens the popup at its configured width.
 */
package com.alletec.doris.ui.popup;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alletec.doris.ui.R;

public class InfoPopupWindow extends PopupWindow {
    
    private final static int MARGIN_TOP = 60;

    private final View infoView;
    private final int windowWidth;
    private final TextView infoTitleTextView;
    private final TextView infoDescriptionTextView;
    
    public InfoPopupWindow(View infoView) {
        // Passing `false` as the focusable argument keeps the popup from taking focus, so input
        // stays with the underlying screen.
        super(infoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        
        this.infoView = infoView;
        this.windowWidth = (int)infoView.getResources().getDimension(R.dimen.doris_info_window_width);
        this.infoTitleTextView = infoView.findViewById(R.id.infoTitleTextView);
        this.infoDescriptionTextView = infoView.findViewById(R.id.infoDescriptionTextView);
    }

    public void show(View parent) {
        // Dismissing first lets `show` be called repeatedly, re-placing an already visible popup
        // instead of stacking another one.
        dismiss();
        setWidth(windowWidth);
        // The x offset centers the popup over the parent. For example, a parent 1920 pixels wide
        // and a window 600 pixels wide give 960 − 300 = 660.
        showAtLocation(parent, Gravity.NO_GRAVITY, parent.getWidth() / 2 - this.windowWidth / 2, MARGIN_TOP);
    }

    /**
     * Does nothing when the layout has no title view, since the lookup in the constructor would
     * then have returned null.
     */
    public void setTitle(String title) {
        if (infoTitleTextView != null) {
            infoTitleTextView.setText(title);
        }
    }

    public void setDescription(String description) {
        if (infoDescriptionTextView != null) {
            infoDescriptionTextView.setText(description);
        }
    }
}
