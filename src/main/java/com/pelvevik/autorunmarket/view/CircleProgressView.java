/*
 * Draws a white progress indicator over the image: a thin outline circle almost as wide as the
 * view and a filled pie wedge, 24dp across, that grows clockwise from the top. Callers set the
 * total with setMax and then call setProgress, which turns progress into a sweep angle and
 * requests a redraw. The centre and wedge bounds come from onLayout, so a layout pass must run
 * before onDraw can paint anything.
 */
package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvevik.autorunmarket.tool.AppUtils;

public class CircleProgressView extends ImageView {
    private static final String TAG = CircleProgressView.class.getName();

    private static final int START_ANGLE = 270;
    private static final int FULL_CIRCLE_DEGREES = 360;
    private static final int RING_SIZE_DP = 24;
    private static final int STROKE_WIDTH_DP = 1;
    private static final int ZERO = 0;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private Paint paint;
    private long max;
    private long sweepAngle = 0;
    private int width, height;
    private int centerX, centerY, ringRadius = ZERO, strokeWidth = ZERO;
    private RectF arcBounds;
    private Context context;

    public CircleProgressView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        strokeWidth = AppUtils.dpToPx(context, STROKE_WIDTH_DP);
        // The radius is half the 24dp ring size, so the wedge is 24dp in diameter.
        ringRadius = AppUtils.dpToPx(context, RING_SIZE_DP) / 2;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        paint.setColor(COLOR_WHITE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centre and bounds are recomputed only when size or position changed, because otherwise
        // the earlier values still fit.
        if (!changed) return;
        width = getWidth();
        height = getHeight();

        centerX = width / 2;
        centerY = height / 2;

        arcBounds = new RectF(centerX - ringRadius,
                centerY - ringRadius,
                centerX + ringRadius,
                centerY + ringRadius);
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setProgress(long progress, boolean isCapacity) {
        //计算角度长度
        if (max > 0) {
            long all = FULL_CIRCLE_DEGREES * progress;

            // Outside capacity mode the divisor is max plus ten percent, truncated, so full
            // progress fills about 327 of 360 degrees. For example, max 100 and progress 50 give
            // 18000 / 110 = 163 degrees, against 180 in capacity mode.
            long capacityMax = isCapacity ? max : (long) (max + 0.1 * max);
            sweepAngle = all / capacityMax;
        } else {
            sweepAngle = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sweepAngle >= 0) {
            drawProgress(canvas);
        }
    }

    private void drawProgress(Canvas canvas) {
        try {
            // One Paint serves both shapes, so its style is switched before each draw call.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, centerX - 1, paint);
            //绘制百分比
            paint.setStyle(Paint.Style.FILL);
            // Angle 270 is the top of the circle in Android's clockwise angle system, and
            // useCenter true joins the arc to the centre to form a wedge.
            canvas.drawArc(arcBounds, START_ANGLE, sweepAngle, true, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
