/*
 * Extends the media3 DefaultTimeBar to draw annotation markers above the track and to snap
 * scrubbing to nearby annotations. The bar listens to its own scrub events and keeps local copies
 * of position, buffered position and duration as they are set. While scrubbing it tracks the scrub
 * position, so onDraw can color each marker as played, buffered or unplayed. Scrub and snap events
 * go on to one DorisTimeBar.OnScrubListener, which is cleared on detach. The bar's registration as
 * its own listener is removed on detach and added back on attach.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class DorisTimeBar extends DefaultTimeBar implements TimeBar.OnScrubListener {

    private static final int MARKER_WIDTH_PX = 8;
    /**
     * Fraction of the duration within which a scrub snaps to an annotation; for a 600000 ms
     * duration that is 12000 ms either side.
     */
    private static final float SNAP_RANGE_PERCENTAGE = 0.02f;

    private List<Annotation> annotations = new ArrayList<>();

    private Paint playedPaint;
    private Paint bufferedPaint;
    private Paint unplayedPaint;
    private int defaultBarHeight;
    private Rect progressBar;
    private int scrubberPadding;
    private long position;
    private long bufferedPosition;
    private long scrubPosition;
    private long duration;
    private boolean scrubbing;
    private int annotationMarkerOffset;
    private DorisTimeBar.OnScrubListener listener = DorisTimeBar.OnScrubListener.EMPTY;
    private boolean snappedToAnnotation;

    public DorisTimeBar(Context context) {
        super(context);
        init();
    }

    public DorisTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorisTimeBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    private void init() {
        this.progressBar = new Rect();
        this.playedPaint = new Paint();
        this.bufferedPaint = new Paint();
        this.unplayedPaint = new Paint();
        playedPaint.setColor(getResources().getColor(R.color.color_main_accent));
        unplayedPaint.setColor(0x33FFFFFF);
        bufferedPaint.setColor(0xCCFFFFFF);
        defaultBarHeight = ScreenUtils.convertDpToPixel(getContext(), 4);
        // Converts 16 dp to pixels; onLayout trims half of this from each end of the marker track.
        scrubberPadding = (int) (ScreenUtils.convertDpToPixel(getContext(), 16) + 0.5f);
        annotationMarkerOffset = getResources().getDimensionPixelSize(R.dimen.annotations_marker_offset);
        // Registers with the parent so the scrub callbacks below fire. It is removed on detach and
        // added again on attach.
        addListener(this);
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public void setScrubListener(DorisTimeBar.OnScrubListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(long position) {
        super.setPosition(position);
        this.position = position;
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        super.setBufferedPosition(bufferedPosition);
        this.bufferedPosition = bufferedPosition;
    }

    @Override
    public void setDuration(long duration) {
        super.setDuration(duration);
        this.duration = duration;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int l = getPaddingLeft();
        int r = right - left - getPaddingRight();
        // The marker track is inset by half the scrubber padding on each side. Example: left
        // padding 0, inner right edge 400 and scrubber padding 40 give a track from x 20 to 380,
        // 360 px wide.
        progressBar.set(l + scrubberPadding / 2, top, r - scrubberPadding / 2, bottom);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Markers are scaled by duration, so without a positive duration, or with a null list,
        // only the base bar is drawn.
        if (this.duration <= 0 || annotations == null) {
            super.onDraw(canvas);
            return;
        }
        // While scrubbing, markers are colored against the scrub position instead of playback.
        // Example: track width 360, left 20, position 30000 of 60000 gives playedX 20 + 180 = 200,
        // so markers whose left edge is below 200 use the played paint.
        long position = scrubbing ? scrubPosition : this.position;
        int playedX = (int) (progressBar.width() * position / this.duration);
        playedX = Math.min(progressBar.left + playedX, progressBar.right);
        int bufferedX = (int) (progressBar.width() * bufferedPosition / this.duration);
        bufferedX = Math.min(progressBar.left + bufferedX, progressBar.right);

        for (Annotation annotation : annotations) {
            int markerPositionX = getMarkerPositionX(annotation.getPosition());
            Paint paint = unplayedPaint;
            if (playedX > markerPositionX) {
                paint = playedPaint;
            } else if (bufferedX > markerPositionX) {
                paint = bufferedPaint;
            }
            // The marker's bottom edge, top + 1, equals half the layout height minus half the bar
            // height, which is where a vertically centered bar of that height would begin.
            int top = (progressBar.bottom - progressBar.top) / 2 - defaultBarHeight / 2 - 1;
            canvas.drawRect(markerPositionX, annotationMarkerOffset, markerPositionX + MARKER_WIDTH_PX,
                    top + 1, paint);
        }

        super.onDraw(canvas);
    }

    /**
     * Converts a time to the x of a marker's left edge. The scaled offset is shifted left by half
     * the marker width, then clamped so the whole marker stays inside the track. Example: width
     * 360 and duration 60000; position 0 gives -4, clamped to 0; position 60000 gives 356, clamped
     * to 352. Divides by duration, which must be non-zero.
     */
    protected int getMarkerPositionX(long position) {
        int width = progressBar.width();
        int markerPositionX = (int) (width * position / this.duration) - MARKER_WIDTH_PX / 2;
        markerPositionX = Math.min(width - MARKER_WIDTH_PX, Math.max(0, markerPositionX));
        return progressBar.left + markerPositionX;
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        this.scrubPosition = position;
        scrubbing = true;
        if (listener != null) {
            listener.onScrubStart(position);
        }
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        this.scrubPosition = position;
        // The flag is cleared on every move and set again only if this move snaps.
        snappedToAnnotation = false;

        if (listener != null) {
            listener.onScrubMove(position);
        }

        if (annotations == null || this.duration <= 0) {
            return;
        }

        Annotation snapAnnotation = null;
        long minSnapTime = Long.MAX_VALUE;

        // Picks the annotation nearest the scrub position within the snap range. Because the
        // comparison is strict, on equal distances the one earlier in the list wins.
        for (Annotation annotation : annotations) {
            long distance = Math.abs(position - annotation.getPosition());
            if (distance > this.duration * SNAP_RANGE_PERCENTAGE) {
                continue;
            }

            if (distance < minSnapTime) {
                minSnapTime = distance;
                snapAnnotation = annotation;
            }
        }

        if (snapAnnotation != null) {
            snappedToAnnotation = true;

            // The overridden setPosition updates both the base bar and the local copy that onDraw
            // reads.
            setPosition(snapAnnotation.getPosition());
            int x = getMarkerPositionX(snapAnnotation.getPosition());
            long now = SystemClock.uptimeMillis();
            long sensitiveTime = 100;
            // Move the scrubber to the center of the snapped marker
            MotionEvent motionEvent = MotionEvent.obtain(now, now + sensitiveTime, MotionEvent.ACTION_MOVE, x + MARKER_WIDTH_PX / 2f, 0, 0);
            dispatchTouchEvent(motionEvent);
            motionEvent.recycle();

            if (listener != null) {
                listener.onSnappedToAnnotation(snapAnnotation);
            }
        }
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        // The final position is stored so that onDraw uses it until the next setPosition.
        this.position = position;
        this.scrubPosition = position;
        scrubbing = false;
        if (listener != null) {
            listener.onScrubStop(position);
        }
    }

    public boolean isSnappedToAnnotation() {
        return snappedToAnnotation;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeListener(this);
        // The listener becomes null after detach, which is why every callback checks for null
        // despite the EMPTY default. DorisTimeBarView sets it again when it is attached.
        this.listener = null;
    }

    public interface OnScrubListener {
        OnScrubListener EMPTY = new OnScrubListener() {
        };

        default void onScrubStart(long position) {
        }

        default void onScrubMove(long position) {
        }

        default void onScrubStop(long position) {
        }

        default void onSnappedToAnnotation(Annotation annotation) {

        }
    }
}
