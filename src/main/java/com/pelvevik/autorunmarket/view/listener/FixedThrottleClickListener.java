/*
 * Subclasses get ThrottledClickListener behaviour with the interval fixed at 500 milliseconds.
 */
package com.pelvevik.autorunmarket.view.listener;

public abstract class FixedThrottleClickListener extends ThrottledClickListener {
    
    public FixedThrottleClickListener() {
        super(500);
    }
}
