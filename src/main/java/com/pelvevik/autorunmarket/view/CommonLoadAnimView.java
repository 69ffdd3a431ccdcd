/*
 * Shows one of three placeholder states inside a FrameLayout: a frame animation while loading, a
 * failure view that can act as a retry button, or a text message such as the empty-data notice.
 * inflateView or inflateWithRetry must run first; they inflate the shared layout into this view
 * and look up the three child views. Each show method makes the whole view visible, shows its own
 * child and hides the other two. Each hide method makes the whole view invisible.
 */
package com.pelvevik.autorunmarket.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.market.R;

public class CommonLoadAnimView extends FrameLayout {
    private Context context;
    private TextView emptyText;
    private View failView;
    private ImageView loadingImage;
    private FrameLayout container;
    private OnClickListener retryListener;
    private AnimationDrawable animationDrawable = null;

    public interface LoadStateListener {

    }

    public CommonLoadAnimView(Context context) {
        super(context);
        init(context);
    }

    public CommonLoadAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonLoadAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    /**
     * The show methods test one of these children for null as a sign that this lookup ran, and
     * then use the other two as well.
     */
    private void bindViews() {
        try {
            loadingImage = findViewById(R.id.common_loading);
            failView = findViewById(R.id.common_loadfail);
            emptyText = findViewById(R.id.common_loadnothing);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inflateView() {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, the layout's views become children of this view.
            inflater.inflate(R.layout.load_data_view_layout, this, true);
            bindViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void inflateWithRetry(OnClickListener listener) {
        try {
            retryListener = listener;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.load_data_view_layout, this, true);
            bindViews();

            // Tapping the failure view calls the given listener, which is also kept in
            // retryListener.
            failView.setOnClickListener(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideLoadFail() {
        setVisibility(INVISIBLE);
        if (failView != null) {
            failView.setVisibility(View.INVISIBLE);
        }
    }

    public void hideEmpty() {
        setVisibility(INVISIBLE);
        if (emptyText != null) {
            emptyText.setVisibility(View.INVISIBLE);
        }
    }

    public void showLoadFail() {
        setVisibility(VISIBLE);
        if (failView != null) {
            failView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
        }
    }

    public void showText(String text) {
        setVisibility(VISIBLE);
        if (emptyText != null) {
            failView.setVisibility(View.INVISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
            emptyText.setText(text);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    public void showDataEmpty() {
        // Shows the data_is_empty string through the same path as showText.
        showText(getResources().getString(R.string.data_is_empty));
    }

    public void showLoading() {
        try {
            setVisibility(VISIBLE);
            // The loading image's background is fetched once and cached, and the cast requires it
            // to be an AnimationDrawable. Any exception, including one from calling this before
            // inflation, is caught and printed.
            if(animationDrawable == null) {
                animationDrawable = (AnimationDrawable) loadingImage.getBackground();
            }
            if(animationDrawable != null) {
                failView.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                loadingImage.setVisibility(View.VISIBLE);
                animationDrawable.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideLoading() {
        setVisibility(INVISIBLE);
        // The animation is stopped only if showLoading has already cached a drawable.
        if(animationDrawable != null) {
            animationDrawable.stop();
            loadingImage.setVisibility(View.INVISIBLE);
        }
    }
}
