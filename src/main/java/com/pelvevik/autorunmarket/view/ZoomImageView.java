package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred and lets it be zoomed with two fingers or a
 * double tap, and moved while zoomed. While zoomed, the parent (the image pager) does not take
 * the touches.
 */
public class ZoomImageView extends ImageView {
    /**
     * The largest zoom is four times the fitted scale, not four times the image's own size.
     */
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    private Matrix matrix;
    private float baseScale = 1.0f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the last scale event, so each call zooms a step
                // further from the current matrix.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin keeps float rounding after a zoom back to baseScale from counting
                // as zoomed. When zoomed, a double tap returns to the fit; otherwise it doubles
                // the scale around the tap point.
                if (getScale() > baseScale * 1.01f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted scale a drag does not move the image.
                if (getScale() <= baseScale * 1.01f) {
                    return false;
                }
                matrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                return true;
            }
        });
        // Before layout the width and height are 0, so this returns early. onSizeChanged fits the
        // image once the size is known.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image starts fitted, so any zoom on the previous image is dropped.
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
        // During a pinch the gesture detector gets no events, so moving two fingers does not also
        // pan the image.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        if (parent != null) {
            // The pager may take the touches only at the fitted scale with one finger, which is
            // when a swipe should change page.
            parent.requestDisallowInterceptTouchEvent(getScale() > baseScale * 1.01f || event.getPointerCount() > 1);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only uniform scales are posted, so the X scale is the zoom.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the whole image into the view, centred; this is the smallest zoom.
     */
    private void fitImage() {
        // setImageDrawable is also called from ImageView's constructor, before init
        if (matrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable, no laid-out size, or no intrinsic size, the matrix and baseScale are
        // left as they were.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // For a 1000x500 view and a 2000x500 image: min(0.5, 1.0) = 0.5, drawn 1000x250, moved
        // down (500 - 250) / 2 = 125.
        baseScale = Math.min((float) viewWidth / width, (float) viewHeight / height);
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((viewWidth - width * baseScale) / 2, (viewHeight - height * baseScale) / 2);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        float scale = getScale();
        // For baseScale 0.5 the range is 0.5 to 2.0. A scale of 1.5 times a factor of 2 gives 3,
        // clamped to 2.0.
        float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, scale * factor));
        // The factor is recomputed so the posted scale lands exactly on the target, e.g. 2.0 / 1.5
        // = 1.333.
        factor = target / scale;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            // The right edge has moved inside, so push it out to the view's width.
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        // Matrix changes show only after this call; zoomBy and onScroll rely on it.
        setImageMatrix(matrix);
    }
}
