/*
 * Pixel and orientation helpers for sizing views. The real metrics come from the default display
 * through the window manager, system bars included, while getScreenWidth reads the system
 * resources. The padding helpers change one or two sides and copy the rest from the view.
 */
package com.alletec.doris.custom.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int convertDpToPixel(Context context, int dp) {
        // Rounds to the nearest pixel: 8 dp at density 2.75 gives 22 px, 3 dp at density 1.5 gives
        // 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isLandscape(Context context) {
        // Reads the context's current configuration, so the answer follows the latest rotation it
        // has seen.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Width of the whole display in pixels, system bars included.
     */
    public static int getRealScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getRealScreenHeight(Context context) {
        // Height counterpart of getRealScreenWidth, system bars included.
        return getRealMetrics(context).heightPixels;
    }

    /**
     * Width of the screen in pixels as the app sees it, system bars left out.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void resetHorizontalPadding(View view) {
        // Only left and right are zeroed; top and bottom are copied from the view.
        view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
    }

    public static void setPaddingLeft(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingRight(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
