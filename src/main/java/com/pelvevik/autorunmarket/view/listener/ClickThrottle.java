package com.pelvevik.autorunmarket.view.listener;

import android.util.Log;
import android.view.View;

/**
 * Each wrapper returned by a wrap method shares this instance's interval, timestamp, first-click
 * flag and target listener. Wrapping again through the same instance replaces the target and
 * interval for wrappers returned earlier too.
 */
public class ClickThrottle {

    private int interval = 0;
    private long lastClickTime = 0;
    private boolean firstClick = true;

    private View.OnClickListener clickListener;
    private RepeatClickListener repeatListener;

    /**
     * 构造函数
     */
    public ClickThrottle() {
        // A negative interval is clamped to 0, so the default instance does not throttle until a
        // wrap method sets the interval.
        this(-1);
    }

    /**
     * 构造函数
     *
     * @param interval 点击间隔时间（毫秒）
     */
    public ClickThrottle(int interval) {
        setInterval(interval);
    }

    /**
     * 重复点击监听器接口
     */
    public interface RepeatClickListener extends View.OnClickListener {
        /**
         * 重复点击时的回调
         *
         * @param view 点击的View
         * @param firstClick 是否为首次被过滤的点击
         */
        void onRepeatClick(View view, boolean firstClick);
    }

    /**
     * 通知重复点击
     *
     * @param view 点击的View
     */
    private void dispatchRepeat(View view) {
        // Filtered clicks are silently dropped unless a repeat listener was registered through
        // wrapRepeatListener.
        if (repeatListener == null) {
            return;
        }
        if (firstClick) {
            firstClick = false;
            repeatListener.onRepeatClick(view, true);
        } else {
            repeatListener.onRepeatClick(view, false);
        }
    }

    /**
     * 静态工厂方法，创建一个不受间隔限制的点击监听器
     *
     * @param originalListener 原始点击监听器
     * @return 不受间隔限制的点击监听器
     */
    public static View.OnClickListener create(View.OnClickListener originalListener) {
        return new ClickThrottle().wrapListener(originalListener);
    }

    /**
     * 静态工厂方法，创建一个带有固定间隔的点击监听器
     *
     * @param originalListener 原始点击监听器
     * @param intervalMs 点击间隔（毫秒）
     * @return 带有间隔控制的点击监听器
     */
    public static View.OnClickListener createWithInterval(View.OnClickListener originalListener, int intervalMs) {
        // The interval is passed twice, but the one given to wrapListenerWithInterval is what
        // finally applies.
        return new ClickThrottle(intervalMs).wrapListenerWithInterval(originalListener, intervalMs);
    }

    /**
     * 静态工厂方法，创建一个重复点击监听器
     *
     * @param repeatListener 重复点击监听器
     * @return 重复点击监听器
     */
    public static View.OnClickListener createRepeat(RepeatClickListener repeatListener) {
        // Clicks within the default 500 ms are filtered and reported to onRepeatClick.
        return new ClickThrottle(500).wrapRepeatListener(repeatListener);
    }

    /**
     * 静态工厂方法，创建一个间隔为500毫秒的点击监听器
     *
     * @param originalListener 原始点击监听器
     * @return 带有间隔控制的点击监听器
     */
    public static View.OnClickListener createWithDefaultInterval(View.OnClickListener originalListener) {
        // The no-argument constructor starts at 0, and the wrap call then sets 500.
        return new ClickThrottle().wrapListenerWithInterval(originalListener, 500);
    }

    /**
     * 获取当前间隔时间
     *
     * @return 间隔时间（毫秒）
     */
    public int getInterval() {
        return interval;
    }

    /**
     * 创建不受间隔限制的点击包装器
     *
     * @param originalListener 原始点击监听器
     * @return 不受间隔限制的点击监听器
     */
    public View.OnClickListener wrapListener(View.OnClickListener originalListener) {
        return wrapListenerWithInterval(originalListener, 0);
    }

    /**
     * 创建带固定间隔的点击包装器
     *
     * @param originalListener 原始点击监听器
     * @param intervalMs 点击间隔（毫秒）
     * @return 带有间隔控制的点击监听器
     */
    public View.OnClickListener wrapListenerWithInterval(View.OnClickListener originalListener, int intervalMs) {
        // A null listener gives a null wrapper, and the instance's state is left unchanged.
        if (originalListener == null) {
            return null;
        }

        // This is stored on the instance instead of being captured. A later wrap call on the same
        // instance redirects this wrapper as well.
        clickListener = originalListener;
        setInterval(intervalMs);

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查间隔是否需要验证
                if (interval > 0) {
                    long timeSinceLastClick = System.currentTimeMillis() - lastClickTime;
                    // A negative difference, caused by the clock going back, is treated as an
                    // accepted click.
                    if (timeSinceLastClick < interval && timeSinceLastClick >= 0) {
                        // 间隔太短，忽略此次点击
                        Log.e("TAG","repeat click");
                        dispatchRepeat(view);
                        return;
                    }
                    // 记录点击时间
                    Log.e("TAG","click");
                    lastClickTime = System.currentTimeMillis();
                }else{
                    Log.e("TAG","click2");
                }

                // Reset so that the next run of filtered clicks reports firstClick=true once.
                firstClick = true;
                clickListener.onClick(view);
            }
        };
    }

    /**
     * 创建重复点击监听器
     *
     * @param repeatListener 重复点击监听器
     * @return 重复点击监听器
     */
    public View.OnClickListener wrapRepeatListener(RepeatClickListener repeatListener) {
        this.repeatListener = repeatListener;
        // The repeat listener is also the target of normal clicks, with this instance's interval.
        return wrapListenerWithInterval(repeatListener, interval);
    }

    /**
     * 设置间隔时间
     *
     * @param interval 间隔时间（毫秒）
     */
    public final ClickThrottle setInterval(int interval) {
        // Negative values are clamped to 0, which disables throttling.
        this.interval = (interval < 0) ? 0 : interval;
        return this;
    }
}
