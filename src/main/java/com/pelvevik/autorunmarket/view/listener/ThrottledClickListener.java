/*
 * Clicks arriving within a set interval of the last accepted click are dropped before they reach
 * the subclass. onClick is final: it compares the current time with lastClickTime, sends accepted
 * clicks to onThrottledClick and dropped ones to the optional onClickFiltered hook. The firstClick
 * flag links the two paths. Each accepted click sets it, and the first dropped click after that
 * clears it, so a burst of rejected taps reports true only once.
 */
package com.pelvevik.autorunmarket.view.listener;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    
    private int interval = 0;
    private long lastClickTime = 0;
    private boolean firstClick = true;
    
    /**
     * 构造函数
     */
    public ThrottledClickListener() {
        // setInterval clamps -1 to 0, so this constructor turns throttling off and every click
        // passes.
        this(-1);
    }
    
    /**
     * 构造函数
     * 
     * @param interval 点击间隔时间（毫秒）
     */
    public ThrottledClickListener(int interval) {
        setInterval(interval);
    }
    
    /**
     * 抽象方法，子类必须实现
     * 
     * @param v 点击的View
     * @param interval 当前间隔时间
     */
    public abstract void onThrottledClick(View v, int interval);
    
    /**
     * 可选的过滤点击回调
     * 
     * @param v 点击的View
     * @param firstClick 是否为首次被过滤的点击
     */
    public void onClickFiltered(View v, boolean firstClick) {
        // 默认空实现，子类可选择性覆盖
    }
    
    /**
     * 通知点击过滤
     * 
     * @param v 点击的View
     */
    private void notifyClickFiltered(View v) {
        if (firstClick) {
            firstClick = false;
            onClickFiltered(v, true);
        } else {
            onClickFiltered(v, false);
        }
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
     * 设置间隔时间
     * 
     * @param interval 间隔时间（毫秒）
     */
    public final void setInterval(int interval) {
        this.interval = (interval < 0) ? 0 : interval;
    }
    
    /**
     * 重写onClick方法，实现节流逻辑
     * 此方法为final，子类不应再重写
     */
    @Override
    public final void onClick(View v) {
        int currentInterval = interval;
        
        // 如果间隔时间小于等于0，直接执行点击事件
        if (currentInterval <= 0) {
            firstClick = true;
            onThrottledClick(v, currentInterval);
            return;
        }
        
        // 计算距离上次点击的时间
        long timeSinceLastClick = System.currentTimeMillis() - lastClickTime;
        
        // 判断是否忽略此次点击
        if (timeSinceLastClick < currentInterval && timeSinceLastClick >= 0) {
            // Example: with interval 500 and the last accepted click at 1000, a click at 1300
            // gives 300 and is dropped. A click at 1600 gives 600 and is accepted. A negative
            // difference, from a clock moved back, is always accepted.
            notifyClickFiltered(v);
            return;
        }
        
        // 更新上次点击时间
        lastClickTime = System.currentTimeMillis();
        firstClick = true;
        
        onThrottledClick(v, currentInterval);
    }
}
