/*
 * Places a semi-transparent watermark image in one corner of a CoordinatorLayout parent. The
 * watermark is read from the view model once, in the constructor. After init inflates the layout,
 * loadWatermark sizes and places the view, then loads a size-specific image URL. The same size
 * rule is reapplied on configuration changes.
 */
package com.alletec.doris.custom.ui.view.components.watermark;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

public class DorisWatermarkView extends BaseView {

    /**
     * Applied to the whole view, so the watermark draws at 75% opacity.
     */
    private static final float OPACITY = 0.75f;
    /**
     * Raw pixels, not density-scaled, used as the margin on all four sides.
     */
    private static final int MARGIN_PX = 48;

    private ImageView imageWatermark;
    private Watermark watermark;

    public DorisWatermarkView(ViewGroup container, MainViewModel viewModel) {
        super(container, viewModel);
        // Captured once, so a later change to the view model's watermark is not seen here.
        watermark = viewModel.metadataViewModel.watermark;
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_watermark, this);
        imageWatermark = findViewById(R.id.image_view_watermark);
    }

    public boolean loadWatermark() {
        // An invalid watermark loads nothing and reports false, letting the caller skip showing
        // the view.
        if (!Watermark.isValid(watermark)) {
            return false;
        }

        applyStyle(watermark);
        Glide.with(this).load(replaceUrl(watermark.getUrl())).into(imageWatermark);
        return true;
    }

    private void applyStyle(Watermark watermark) {
        if (!Watermark.isValid(watermark)) {
            return;
        }

        setAlpha(OPACITY);
        int size = getTargetSize();

        // Only the side named by the dimension gets the computed size; the other stays
        // wrap_content so the image keeps its aspect ratio.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                watermark.getDimension() == Watermark.Dimension.WIDTH ? size : ViewGroup.LayoutParams.WRAP_CONTENT,
                watermark.getDimension() == Watermark.Dimension.HEIGHT ? size : ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = MARGIN_PX;
        params.rightMargin = MARGIN_PX;
        params.topMargin = MARGIN_PX;
        params.bottomMargin = MARGIN_PX;

        // No default branch, so any other position leaves the gravity at its initial value.
        switch (watermark.getPosition()) {
            case TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }

        setLayoutParams(params);
    }

    private int getTargetSize() {
        if (!Watermark.isValid(watermark)) {
            return -1;
        }

        int screenWidth = ScreenUtils.getRealScreenWidth(getContext());
        // In portrait the reference height is that of a full-width 16:9 area, not the screen: a
        // 1080 px wide screen gives 1080*9/16 = 607.
        int screenHeight = ScreenUtils.isLandscape(getContext())
                ? ScreenUtils.getRealScreenHeight(getContext())
                : ScreenUtils.getRealScreenWidth(getContext()) * 9 / 16;

        // Worked example: WIDTH with ratio 0.2 on a 1080 px wide screen gives 216; HEIGHT with
        // ratio 0.1 in portrait on that screen gives 607*0.1 = 60.
        return (int) (watermark.getDimension() == Watermark.Dimension.WIDTH
                ? screenWidth * watermark.getSizeRatio()
                : screenHeight * watermark.getSizeRatio());
    }

    /**
     * Rewrites only the first "original" in the URL into a size token, using the same size as the
     * layout, e.g. 216 for WIDTH gives "216xAUTO" and 60 for HEIGHT gives "AUTOx60"; a null URL
     * yields null.
     */
    private String replaceUrl(String url) {
        if (url == null || !Watermark.isValid(watermark)) {
            return null;
        }

        int size = getTargetSize();
        return watermark.getDimension() == Watermark.Dimension.WIDTH
                ? url.replaceFirst("original", size + "xAUTO")
                : url.replaceFirst("original", "AUTOx" + size);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!Watermark.isValid(watermark)) {
            return;
        }

        final int size = getTargetSize();
        // Assumes loadWatermark already set CoordinatorLayout params, so this cast succeeds; width
        // and height are recomputed in place for the new orientation.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getLayoutParams();
        params.width = watermark.getDimension() == Watermark.Dimension.WIDTH ? size : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = watermark.getDimension() == Watermark.Dimension.HEIGHT ? size : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

}
