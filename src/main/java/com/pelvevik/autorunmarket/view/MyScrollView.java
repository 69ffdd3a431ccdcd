/*
 * A ScrollView whose finger scrolling can be switched off with setScrollable, and which notifies
 * an optional ScrollListener on each scroll change.
 */
package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView{
	public interface ScrollListener {
		public void onScroll();
	}
	private ScrollListener scrollListener = null;
	private boolean scrollable = true;
	public MyScrollView(Context context) {
		super(context);
		init();
	}
	public MyScrollView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	public MyScrollView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init();
	}
	private void init() {
		scrollable = true;
		// A touch listener that returns true consumes the event before the ScrollView's own touch
		// handling. So while scrollable is false, drags do not scroll, but scrolling from code
		// still works.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !scrollable;
			}
		});
	}
	public boolean isScrollable() {
		return scrollable;
	}
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	@Override
	protected void onScrollChanged(int l,int t,int oldl,int oldt) {
		super.onScrollChanged(l,t,oldl,oldt);
		if (scrollListener != null) {
			// The listener receives no positions and must read them from the view if it needs
			// them.
			scrollListener.onScroll();
		}
	}
}
