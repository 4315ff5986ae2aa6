/*
 * The view draws through one Matrix that three paths rewrite: fitImage resets it when the drawable
 * or the size changes, zoomBy scales it around a focus point, and the scroll callback translates
 * it. Zooming and panning both end in applyMatrix, which clamps the mapped image bounds before the
 * matrix is applied. onTouchEvent feeds each event to both gesture detectors and only stops the
 * parent from intercepting multi-finger gestures.
 */
package com.elnemex.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * ImageView that fits its image in the view and lets the user zoom it (pinch or double tap, up to
 * 4x) and pan it while zoomed. While the image can still move sideways it reports that it can
 * scroll horizontally, so a ViewPager turns the page only at the image's edges.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Maps drawable coordinates to content-area coordinates; it is used by fitting, zooming,
     * panning and canScrollHorizontally.
     */
    private Matrix matrix;
    /** Zoom relative to the fitted image, 1 to MAX_ZOOM. */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector go on to report scrolls and double
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distance is the previous position minus the current one, so the negation
                // moves the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: when zoomed at all it refits, otherwise it doubles the
                // zoom around the tap point.
                if (zoom > 1f)
                    fitImage();
                else
                    zoomBy(2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        ViewParent parent = getParent();
        // Single-finger pans stay interceptable so a parent pager can still swipe once
        // canScrollHorizontally returns false at an edge.
        if (parent != null && (event.getPointerCount() > 1 || scaleDetector.isInProgress()))
            parent.requestDisallowInterceptTouchEvent(true);
        // Consuming every event keeps the moves and ups of the gesture coming to the detectors.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = imageBounds();
        if (bounds == null)
            return false;
        // The 1px slack absorbs float rounding after applyMatrix has pinned an edge exactly to 0
        // or to the width.
        if (direction < 0)
            return bounds.left < -1f;
        return bounds.right > viewWidth() + 1f;
    }

    /** Shows the whole image centred in the view, zoom 1. */
    private void fitImage() {
        Drawable d = getDrawable();
        // matrix is still null when the superclass constructor sets a drawable from XML before
        // this constructor assigns it, hence the check.
        if (matrix == null || d == null || viewWidth() <= 0 || viewHeight() <= 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        // Example: a 1000x500 content area and a 2000x2000 image give min(0.5, 0.25) = 0.25, a
        // 500x500 image, and a translation of (250, 0).
        float scale = Math.min(viewWidth() / d.getIntrinsicWidth(), viewHeight() / d.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth() - d.getIntrinsicWidth() * scale) / 2f,
                (viewHeight() - d.getIntrinsicHeight() * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: at zoom 3 a factor of 2 is clamped to 4, so the factor actually applied becomes
        // 4/3 and the matrix stays in step with zoom.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        // The focus is shifted by the padding because ImageView applies the matrix inside the
        // padded content area.
        matrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        applyMatrix();
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view, and its edges at the
     * view's edges otherwise.
     */
    private void applyMatrix() {
        RectF bounds = imageBounds();
        if (bounds == null)
            return;
        matrix.postTranslate(correction(bounds.left, bounds.right, viewWidth()),
                correction(bounds.top, bounds.bottom, viewHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, float size) {
        // Smaller than the view: centre it, e.g. a 300-wide image starting at 50 in a 500 view
        // gets (500-300)/2-50 = 50. Larger: pull a gap at either edge back flush.
        if (end - start <= size)
            return (size - (end - start)) / 2f - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0f;
    }

    private RectF imageBounds() {
        Drawable d = getDrawable();
        if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return null;
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    private float viewWidth() {
        // Content-area size excluding padding, the space the matrix maps into.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
