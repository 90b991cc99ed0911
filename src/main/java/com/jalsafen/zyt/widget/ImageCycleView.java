/*
 * Shows a swipeable banner of ad images with one dot per item and advances it every 3 seconds.
 * setData builds the dots and a page adapter that recycles its views and hands image loading and
 * clicks to a BannerCallback. The scroll task moves one page, the page listener reschedules it
 * when the pager goes idle, and touches on the pager pause it. Page positions are offset by one
 * from item indexes. Tracking URLs of each newly selected item are requested in the background
 * during the first round of selections.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.ArrayList;

public class ImageCycleView extends LinearLayout {

	private CycleViewPager pager = null;
	private ImageView pointView = null;
	private ImageView[] points = null;
	private float density;
	private ViewGroup pointContainer;

	private Context context;
	private ArrayList<AdItem> bannerInfos;

	/**
	 * 开始当前页面位置
	 */
	private int currentIndex = 1;
	private CyclePagerAdapter adapter;
	private Handler handler = new Handler();
	/**
	 * Steps currentIndex through 1..points.length and wraps; with 3 items, 3 becomes 4 and is
	 * reset to 1. It does not repost itself: the next run is scheduled by startAutoScroll when the
	 * pager reports the idle state.
	 */
	private Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (points != null) {
				currentIndex++;
				if (currentIndex == points.length + 1) {
					currentIndex = 1;
				}
				pager.setCurrentItem(currentIndex);
			}
		}
	};

	/**
	 * 图片轮播视图
	 * 
	 * @param context
	 */
	public ImageCycleView(Context context) {
		this(context, null);
	}

	/**
	 * 图片轮播视图
	 * 
	 * @param context
	 * @param attrs
	 */
	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;

		LayoutInflater.from(context).inflate(R.layout.view_banner_content, this);
		pager = (CycleViewPager) findViewById(R.id.pager_banner);
		pager.setOnPageChangeListener(new PageChangeListener());
		// Any action other than up, including moves and cancel, pauses auto-scroll; returning
		// false leaves the touch for the pager to handle.
		pager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					stopAutoScroll();
					break;

				case MotionEvent.ACTION_UP:
					startAutoScroll();
					break;

				default:
					stopAutoScroll();
					break;
				}
				return false;
			}
		});
		pointContainer = (ViewGroup) findViewById(R.id.viewGroup);
	}

	/**
	 * Removing the pending task first keeps at most one run scheduled.
	 */
	private void startAutoScroll() {
		stopAutoScroll();
		handler.postDelayed(autoScrollTask, 3000);
	}
	private void stopAutoScroll() {
		handler.removeCallbacks(autoScrollTask);
	}

	/**
	 * 设置广告条目
	 * 
	 * @param infos
	 * @param callback
	 */
	public void setData(ArrayList<AdItem> infos, BannerCallback callback) {
		// 移除所有点
		pointContainer.removeAllViews();

		// Dots and adapter are rebuilt on each call; infos must be non-null, and an empty list
		// yields no dots.
		this.bannerInfos = infos;

		int len = infos.size();
		points = new ImageView[len];
		for (int i = 0; i < len; i++) {
			pointView = new ImageView(context);

			int arc = (int) (density * 20 + 0.5f);
			int padding = (int) (density * 5 + 0.5f);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels, not scaled by density.
			mLayoutParams.setMargins(3, 0, 3, 0);
			
			pointView.setLayoutParams(mLayoutParams);
			
			points[i] = pointView;
			// The first dot starts highlighted, matching the first item.
			if (i == 0) {
				points[i].setBackgroundResource(R.drawable.icon_point_pre);
			} else {
				points[i].setBackgroundResource(R.drawable.icon_point);
			}

			pointContainer.addView(points[i]);
		}

		adapter = new CyclePagerAdapter(context, infos, callback);
		pager.setAdapter(adapter);

		startAutoScroll();

	}

	/**
	 * Keeps views removed by destroyItem and hands them out again in instantiateItem, so a pager
	 * holding a few pages creates only a few ImageViews.
	 */
	private class CyclePagerAdapter extends PagerAdapter {

		private ArrayList<ImageView> recycledViews;
		private ArrayList<AdItem> items = new ArrayList<AdItem>();
		private Context context;
		private BannerCallback listener;

		/**
		 * 
		 * @param context
		 * @param items
		 * @param callback
		 */
		public CyclePagerAdapter(Context context, ArrayList<AdItem> items, BannerCallback callback) {
			super();
			this.context = context;
			this.items = items;
			this.listener = callback;
			recycledViews = new ArrayList<ImageView>();
		}

		/**
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView view = (ImageView) object;
			container.removeView(view);
			recycledViews.add(view);
		}

		/**
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			// An empty item list leaves the URL empty instead of indexing into it.
			String imageUrl = "";

			if (items != null && items.size() > 0) {
				imageUrl = items.get(position).getImageUrl();
			}
			final ImageView view;
			if (recycledViews.isEmpty()) {
				view = new ImageView(this.context);
				view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				view.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				view = recycledViews.remove(0);
			}
			// The click listener is set again on each use, since the view may be recycled from
			// another position. The callback must be non-null, as loadImage below is called on it
			// unconditionally.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (items != null && items.size() > 0) {
						listener.onItemClick(items.get(position), position, v);
					}
				}
			});
			view.setTag(imageUrl);
			container.addView(view);
			listener.loadImage(imageUrl, view);
			return view;
		}

		/**
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Counts page selections across all data sets, since setData does not reset it; reporting
	 * stops once it exceeds the item count.
	 */
	int pushCount = 0;

	private final class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int pos) {
			// Scroll state 0 is idle, the point where the next auto-scroll is scheduled; dragging
			// (1) and settling (2) do nothing.
			switch (pos) {
			case 1:
				break;
			case 2:
				break;
			case 0: // 滑动停止
				startAutoScroll();
				break;
			}
		}

		@Override
		public void onPageScrolled(int pos, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			// Positions 0 and points.length + 1 are skipped; any other pos maps to item pos - 1,
			// e.g. pos 2 is item 1.
			if (pos == 0 || pos == points.length + 1) {
				// 首尾两页不处理
			} else {
				currentIndex = pos;
				int index = pos - 1;
				try {
					pushCount++;
					// 只在第一轮轮播时上报展示
					if (pushCount <= bannerInfos.size()) {
						com.jalsafen.utils.AppLog.debug("index--====" + index + "--------infos-size==" + bannerInfos.size() + "------push--==");
						if (bannerInfos.get(index).pushUrls != null && bannerInfos.get(index).pushUrls.length > 0) {
							int v = bannerInfos.get(index).pushUrls.length;
							for (int i = 0; i < v; i++) {
								final String pushUrl = bannerInfos.get(index).pushUrls[i];
								com.jalsafen.utils.AppLog.debug("onPageSelected===pushUrl==" + pushUrl);
								if (!TextUtils.isEmpty(pushUrl)) {
									if (CommonUtils.isNetworkAvailable(context)) {
										// Each non-empty URL is fetched on its own thread, only
										// when the network is available; failures are logged and
										// not retried.
										Thread t = new Thread() {
											public void run() {
												try {
													HttpUtil.get(AppContext.getInstance(), pushUrl);
													com.jalsafen.utils.AppLog.debug("begin  bobobo==" + pushUrl);
												} catch (Exception e) {
													com.jalsafen.utils.AppLog.error("letou--boguang---fail==" + e);
												}
											};
										};
										t.start();
									}
								}
							}
						} else {
							com.jalsafen.utils.AppLog.error("pm======null---" + index);
						}
					}
				} catch (Exception e) {
					com.jalsafen.utils.AppLog.error("letou--boguang---Exception==" + e);
				}
				// Highlights the selected dot and resets the rest; this runs even when reporting
				// threw, because that block catches its exceptions.
				points[index].setBackgroundResource(R.drawable.icon_point_pre);
				for (int i = 0; i < points.length; i++) {
					if (index != i) {
						points[i].setBackgroundResource(R.drawable.icon_point);
					}
				}
			}
		}
	}

	/**
	 * 轮播接口
	 * 
	 */
	public static interface BannerCallback {
		public void onItemClick(AdItem info, int position, View imageView);

		public void loadImage(String url, ImageView view);
	}
}
