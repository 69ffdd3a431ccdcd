/*
 * Full-screen image viewer. launch copies a list of image URLs and a start index into an intent,
 * and onCreate reads them back and builds one zoomable page per URL in a ViewPager. Views are set
 * up first, then data, then the pager, because setupPager needs the ViewPager, the URL list and
 * the display options. Each page starts its own image load, one shared progress bar is hidden when
 * a load finishes or fails, and a label shows the current page as n/total.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorunmarket.view.ZoomImageView;
import com.pelvevik.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览页面
 */
public class ImageDetailActivity extends Activity {

	private static final String LOG_TAG = "ImageDetailActivity";

	/**
	 * Intent extra keys for the URL list and the start index, written by launch and read by
	 * initData.
	 */
	private static final String EXTRA_IMAGE_URL = "intent_image_url";
	private static final String EXTRA_IMAGE_POS = "intent_image_pos";

	private ImageView backButton;
	private ViewPager viewPager;
	private ProgressBar progressBar;
	private TextView positionView;//图片位置
	
	private List<String> imageUrls;
	private int position = 0;//viewPager初始位置

	/**
	 * Built in initData: a default square icon is shown while loading, for an empty URI and on
	 * failure. Images are cached in memory and on disk and decoded as RGB_565.
	 */
	private DisplayImageOptions displayOptions = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);

		initViews();
		initData();
		setupPager();
	}

	private void initData() {

		try {
			Intent intent = getIntent();
			// Null when the extra is absent; setupPager then builds a pager with no pages.
			imageUrls = intent.getStringArrayListExtra(EXTRA_IMAGE_URL);
			position = intent.getIntExtra(EXTRA_IMAGE_POS, 0);
			

            displayOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.app_default_icon_square)
                    .showImageForEmptyUri(R.drawable.app_default_icon_square)
                    .showImageOnFail(R.drawable.app_default_icon_square)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		
		try {
			backButton = findViewById(R.id.back);
			viewPager = findViewById(R.id.viewPager);
			progressBar = findViewById(R.id.progressBar);
			positionView = findViewById(R.id.posView);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Shows a one-based label; for example, pos 0 with 5 images gives 1/5. Nothing is written when
	 * the list is empty.
	 */
	private void showPosition(int pos){
		if(imageUrls.size() > 0){
			
			positionView.setText((pos +1)+"/"+imageUrls.size());
		}
	}
	
	/**
	 * @param list 传入的图片集合
	 * @param showIndex 显示第几张图片
	 */
	public static void launch(Activity activity, List<String> list,int showIndex) {

		// The list is copied into an ArrayList because putStringArrayListExtra takes only that
		// type. A null list throws inside the try, so nothing starts.
		try {
			ArrayList<String> newList = new ArrayList<String>();
			newList.addAll(list);
			Intent intent = new Intent(activity, ImageDetailActivity.class);
			intent.putStringArrayListExtra(EXTRA_IMAGE_URL, newList);
			intent.putExtra(EXTRA_IMAGE_POS, showIndex);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one item view per URL and starts loading its image asynchronously. The views are
	 * collected into a list that the adapter adds to and removes from the pager.
	 */
	private void setupPager() {
		
		try {
			List<View> viewList = new ArrayList<View>();
			
			if(imageUrls != null && imageUrls.size() > 0){
				
				for (int i = 0; i < imageUrls.size(); i++) {
					// Inflated with the pager as parent for layout params but not attached, since
					// instantiateItem adds the view itself.
					View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.image_detail_viewpager_item, viewPager, false);
					final ZoomImageView zoomImageView = view.findViewById(R.id.zoomImageView);
					ImageLoader.getInstance().displayImage(imageUrls.get(i), zoomImageView, displayOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

							// Success and failure both hide the single shared progress bar, so it
							// disappears when the first load ends, which need not be the image on
							// screen.
							progressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {

							progressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
					
					viewList.add(view);
				}
			}
			

			ViewListPagerAdapter adapter = new ViewListPagerAdapter(viewList);
			viewPager.setAdapter(adapter);
			// Gap between pages, given in pixels.
			viewPager.setPageMargin(10);

			
			// The listener is set after this jump, so the label for the start page is written
			// directly here.
			viewPager.setCurrentItem(position);
			showPosition(position);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					
					showPosition(position);
					
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * Pager adapter over prebuilt views. instantiateItem adds the view for a position to the
	 * container and returns that view as the page key, isViewFromObject compares by identity, and
	 * destroyItem removes the view. saveState returns null, so the adapter keeps no state of its
	 * own.
	 */
	class ViewListPagerAdapter extends PagerAdapter {

		private List<View> views;

		public ViewListPagerAdapter(List<View> list) {
			views = list;
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			// The modulo maps the pager index onto the list; because getCount equals the list
			// size, the index is already in range, so position 2 of 3 stays 2.
			int currentPage = position % views.size();

			((ViewPager) container).removeView(views.get(currentPage));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}


		@Override
		public Object instantiateItem(View container, int position) {
		
			int currentPage = position % views.size();


			((ViewPager) container).addView(views.get(currentPage));


			return views.get(currentPage);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

}
