/*
 * Lays out search-history keywords as a wrapping flow: setHistory clears old children, drops null
 * or empty keywords, then builds horizontal rows inside this vertical layout. Each keyword becomes
 * a SearchHistoryItemView whose measured width is added to a running row width, and a new row
 * starts when that width exceeds the screen width. Every chip forwards clicks with its keyword to
 * the listener passed to setHistory.
 */
package com.pelvevik.autorunmarket.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevik.autorunmarket.config.AppLog;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryLinearLayout extends LinearLayout {
	private final static String TAG = SearchHistoryLinearLayout.class.getName();
	private Context context;
	private List<String> items;
	private static final int ITEM_LIMIT = 3;
	private SearchHistoryItemView[] itemViews;
	/**
	 * Running pixel width of the row being filled, including the scaled side padding and the gaps
	 * between chips.
	 */
	private int currentRowWidth = 0;
	/**
	 * Read at click time, so the listener in force when a chip is tapped is the one used.
	 */
	public OnItemClickListener itemClickListener;
	private LinearLayout.LayoutParams itemLayoutParams;

	public SearchHistoryLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchHistoryLinearLayout(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		try {
			this.context = context;
			itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			this.setOrientation(LinearLayout.VERTICAL);
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			this.setClipChildren(false);
			this.setClipToPadding(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void layoutItems() {
		try {
			System.out.println("list.size() : " + items.size());
		    // Sizes scale from the full display width, not the width of this view.
		    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		    // scale relative to a 720px-wide design
		    final float scale = screenWidth * 1.0f / 720;
		    
	        if(items!=null && items.size()>0) {
	        	
	        	itemViews = new SearchHistoryItemView[items.size()];
	        	
			    LinearLayout linearLayout = null;
			    

			    AppLog.log(TAG, "getPaddingLeft="+getPaddingLeft());
		   	    // Start each layout with the row holding only the side padding.
		   	    currentRowWidth = (int)((getPaddingLeft()+getPaddingRight())*scale);
		        int index = 0;
		        int count = 0;
		        LinearLayout.LayoutParams linearLayoutParams = null;
		        for(final String item:items){
		            // 获取每一个item的view实例
		        	SearchHistoryItemView view;
		        	if(index==0){
		        		view = new SearchHistoryItemView(context,true,scale);
		        	}else{
		        		view = new SearchHistoryItemView(context,false,scale);
		        	}
	
		        	view.setItemText(item);
		        	int width = view.measureWidth();
		        	
		        	if(index==0){
		        		currentRowWidth=currentRowWidth+width;
		        	}else{
		        		// Every chip after the first also adds a 26-unit gap.
		        		currentRowWidth=currentRowWidth+width+(int)(scale*26.0f);
		        	}
	
		            // Example on a 720 px screen (scale 1, no padding) with three 300 px chips:
		            // 300 fits, then 300+26+300=626 fits, then 626+26+300=952 overflows and the
		            // third chip starts a new row.
		            if (currentRowWidth <= screenWidth) {
		            	// Only the very first chip opens the first row here; if it is too wide
		            	// even alone, the else branch opens that row instead.
		            	if(index==0){
		            		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		            		linearLayout = new LinearLayout(context);
		                    linearLayout.setLayoutParams(linearLayoutParams);
		                    linearLayout.setPadding(0, 0, 0, 0);
		            		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		            		
		            		linearLayout.setClipChildren(false);
		            		linearLayout.setClipToPadding(false);
		            	}
		            
		            	// Left padding on every chip except a row's first gives the 26-unit gap
		            	// that the width sum counted.
		            	if(0!=count) {
		            		view.setPadding((int)(26.0f*scale), 0, 0, 0);
		            	}
		            	count++;
		                linearLayout.addView(view);
		            } else {
		            	// row is full: flush it and start a new one with this item
		            	if(index!=0){
			            	// The finished row is added only when one exists; a first chip that
			            	// overflows has no earlier row to flush.
			            	this.addView(linearLayout);
		            		count = 0;
		            	}
		            	view.setPadding(0, 0, 0, 0);
		            	// The new row's width restarts from this chip plus the side padding, with
		            	// no gap.
		            	currentRowWidth=(int)(width+(getPaddingLeft()+getPaddingRight())*scale);
	            		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
	            		linearLayout = new LinearLayout(context);
	                    linearLayout.setLayoutParams(linearLayoutParams);
	                    // Top padding on every wrapped row spaces it 26 units below the previous
	                    // one.
	                    linearLayout.setPadding(0, (int)(26.0f*scale), 0, 0);
	            		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
	            		
	            		linearLayout.setClipChildren(false);
	            		linearLayout.setClipToPadding(false);
	            		linearLayout.addView(view);
	            		count++;
		            }
		            
		            // The captured keyword is the trimmed text's untruncated value, so the
		            // listener gets the full string.
		            view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								AppLog.log(TAG, "click:"+item);
								if(itemClickListener != null) {
									itemClickListener.onItemClick(v, item);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		            
		            itemViews[index] = view;
		            index++;
		        }
		        // The last row is never flushed inside the loop, so it is added here.
		        if (linearLayout!=null)
		        	this.addView(linearLayout);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void removeEmptyItems() {
		if(items!=null) {
			List<String> removeList = new ArrayList<String>();
			for(int i=0;i<items.size();i++) {
				String item = items.get(i);
				// TextUtils.isEmpty is true for both null and "".
				if(TextUtils.isEmpty(item)){
					removeList.add(item);
				}
			}
			// The caller's list is changed in place, since items is the same reference passed to
			// setHistory.
			items.removeAll(removeList);
		}
	}
	
	public void clear() {
		this.removeAllViews();
	}
	
	public void setHistory(List<String> items,OnItemClickListener itemClickListener) {
		try {
			// Removing the old rows first keeps repeated calls from stacking new rows under old
			// ones.
			clear();
			this.items = items;
			this.itemClickListener = itemClickListener;
			removeEmptyItems();
			layoutItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the tapped chip view and its full keyword.
	 */
	public static interface OnItemClickListener{
		public void onItemClick(View view,String keyword);
	}

}
