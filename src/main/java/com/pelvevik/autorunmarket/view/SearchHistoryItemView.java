/*
 * A single search-history chip: a vertical LinearLayout that inflates the search_item layout and
 * shows one keyword in its latest_name TextView. The parent row builder calls setItemText first
 * and then measureWidth, since the width includes the padding that setItemText applies; getPaint
 * exposes the text paint.
 */
package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorunmarket.config.AppLog;
import com.pelvevik.market.R;

public class SearchHistoryItemView extends LinearLayout {
	private final static String TAG = SearchHistoryItemView.class.getName();
	private Context context;
	private LinearLayout.LayoutParams layoutParams;
	private TextView textView;
	private View view;
	private float scale;
	/**
	 * Keywords longer than this many characters are cut and given a "..." suffix.
	 */
	private final static int MAX_LENGTH = 10;

	public SearchHistoryItemView(Context context, boolean isFirstItemView, float scale) {
		super(context);
		init(context, isFirstItemView);
		// Stored after init, so only setItemText and later calls use it.
		this.scale = scale;
	}

	private void init(Context context, boolean isFirstItemView) {
		this.context = context;
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
	    		LayoutParams.WRAP_CONTENT);
		
        setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(layoutParams);

		inflateView();
	}

	private void inflateView() {
		try {
			// Inflated with no parent and then added explicitly, so this view sets the child's
			// wrap-content size itself.
			view = LayoutInflater.from(context).inflate(
					R.layout.search_item, null);
			
			addView(view, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			textView = view.findViewById(R.id.latest_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int measureWidth() {
		// Text width plus the left padding counted twice, which equals the full width only because
		// setItemText sets equal left and right padding; call it after setItemText.
		return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString())+textView.getPaddingLeft()*2);
	}
	
	public Paint getPaint() {
		try {
			return textView.getPaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when reading the paint throws.
		return null;
		
	}
	
	public void setItemText(String text) {
		try {
			AppLog.log(TAG, "用户searchname： "+text);
			if(text!=null) {
				// For example, "abcdefghijklmn" (14 characters) is shown as "abcdefghij...".
				if(text.length()>MAX_LENGTH) {
					textView.setText(text.substring(0, MAX_LENGTH)+"...");
				} else {
					textView.setText(text);
				}
				
				// With scale 1.5 this gives 51 px horizontal and 30 px vertical padding.
				int paddingLeftAndRight = (int) (34 * scale);
				int paddingTopAndBottom = (int) (20 * scale);
				textView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
