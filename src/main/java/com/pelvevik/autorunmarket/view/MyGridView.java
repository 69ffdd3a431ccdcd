/*
 * A GridView whose only addition is the public isMeasuring flag. The flag turns true when
 * onMeasure begins and false when onLayout begins, so other code can tell whether a measure pass
 * has not yet been followed by layout.
 */
package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean isMeasuring;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        isMeasuring = false;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        isMeasuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
