/*
 * Image icon that shows a floating text label beneath itself while it has focus. The label is a
 * separate TextView placed into a caller-given parent; it starts hidden and is shown, hidden and
 * repositioned on focus and layout changes of the icon. It is centered under the icon's on-screen
 * location and pushed left when it would cross the screen edge minus a margin.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class LabeledImageView extends AppCompatImageView implements View.OnLayoutChangeListener {

    /**
     * Pixel gap between the icon's bottom and the label, and the band at the screen's right edge
     * the label must stay clear of.
     */
    private static final int VERTICAL_MARGIN = 25;
    private static final int PARENT_END_MARGIN = 90;
    private TextView textView;
    private ViewGroup parent;
    private String label;
    /**
     * Measured once in setLabel; new label text needs another setLabel call to be re-measured.
     */
    private float textViewWidth;

    public LabeledImageView(Context context) {
        super(context);
        init();
    }

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LabeledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textView = new TextView(this.getContext(), null, 0, R.style.DorisText_IconLabel);
        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout
                .LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setVisibility(View.GONE);
    }

    public void setLabel(final ViewGroup parent, final String label) {
        if (parent == null) {
            return;
        }
        this.parent = parent;
        this.label = label;
        textViewWidth = measureTextViewWidth(textView, label);

        // Uses the current focus so a label set on an already focused icon appears at once.
        showLabel(isFocused());
    }

    public void setEnable(boolean enable) {
        // A disabled icon loses focusability, so it can no longer gain focus and its label stays
        // hidden.
        setFocusable(enable);
        if (!enable) {
            final Drawable wrapDrawable = DrawableCompat.wrap(getDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.gray_disabled));
        } else {
            final Drawable wrapDrawable = DrawableCompat.wrap(getDrawable());
            DrawableCompat.setTintList(wrapDrawable, null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The label is attached only if setLabel ran before this view was attached; a parent given
        // later is never used for attaching. A label kept from an earlier attach stays where it is.
        if (!isInEditMode() && parent != null && textView.getParent() == null) {
            parent.addView(textView);
        }

        // Registered on every attach and removed on detach, so the label follows the icon whenever
        // its bounds change while attached.
        addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        removeOnLayoutChangeListener(this);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        showLabel(gainFocus);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        showLabel(v.isFocused());
    }

    private void showLabel(boolean show) {
        // Posting defers the work until after the current layout pass, so the screen location read
        // for placement reflects the latest layout.
        post(() -> {
            if (show) {
                textView.setText(label);
                textView.setVisibility(View.VISIBLE);
                textView.setX(getTargetX());
                textView.setY(getTargetY());
                return;
            }
            textView.setVisibility(View.GONE);
        });
    }

    private float getTargetX() {
        final float endScreenX = getResources().getDisplayMetrics().widthPixels - PARENT_END_MARGIN;
        // Example: on a 1920 px screen the limit is 1830; a 40 wide icon at x 1780 centers at
        // 1800, so a 100 wide label spans 1750 to 1850 and is shifted left by 20 to 1730.
        final float startTextViewX = getXY()[0] + getWidth() / 2f - textViewWidth / 2f;
        final float endTextViewX = startTextViewX + textViewWidth;
        if (endTextViewX > endScreenX) {
            return startTextViewX - (endTextViewX - endScreenX);
        }
        return startTextViewX;
    }

    private float getTargetY() {
        // An icon whose top is at y 500 and height 40 puts the label at y 565.
        return getXY()[1] + getHeight() + VERTICAL_MARGIN;
    }

    private int[] getXY() {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        return location;
    }

    private int measureTextViewWidth(final TextView textView, final String text) {
        final float textSize = textView.getTextSize();
        final Paint paint = new Paint();
        // Width uses the font1 typeface at the TextView's text size, truncated to whole pixels.
        paint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font1));
        paint.setTextSize(textSize);

        return (int) paint.measureText(text);
    }
}
