/*
 * Wraps its first inflated child with a hidden label above and below and turns a vertical drag
 * into a refresh. onInterceptTouchEvent records where a touch starts. It takes over the gesture
 * once the drag passes 10 px in a direction the content allows, checked with atTop and atEnd.
 * onTouchEvent then waits for the release and starts a refresh if the drag covered
 * PULL_DISTANCE_DP. headerRefreshing and footerRefreshing each hold a flag until the matching
 * complete method clears it. While either flag is set, no new pull is caught.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A vertical layout around a list (or scroll view) that refreshes on a pull: pulled down while the
 * list is at its top it calls the header listener (OnRefreshListener / OnHeaderRefreshListener),
 * pulled up while the list is at its end it calls the footer listener. The screen ends a refresh
 * with finishRefresh / onHeaderRefreshComplete / onFooterRefreshComplete or stopRefresh.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshView view);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * This is converted to pixels at release. For example, at density 3 the release must be at
	 * least 180 px from the touch-down point.
	 */
	private static final int PULL_DISTANCE_DP = 60;

	private TextView header;
	private TextView footer;
	private View content;
	private OnRefreshListener refreshListener;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;
	private boolean refreshEnabled = true;
	private boolean headerRefreshing;
	private boolean footerRefreshing;
	private float downY;
	private int pullDirection; // 1 down at the top, -1 up at the end
	private String lastUpdate = "";

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		header = makeLabel();
		footer = makeLabel();
	}

	private TextView makeLabel() {
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.CENTER);
		t.setVisibility(GONE);
		return t;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The content is taken before the header is inserted at index 0, because afterwards child
		// 0 would be the header.
		content = getChildCount() > 0 ? getChildAt(0) : null;
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		headerListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		footerListener = l;
	}

	/** Turns the pull on or off; a refresh can still be started by code. */
	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	public void setLastUpdateText(String text) {
		lastUpdate = text == null ? "" : text;
	}

	public void setLastUpdated(String text) {
		setLastUpdateText(text);
	}

	/** Starts the header refresh as a pull down would. */
	public void headerRefreshing() {
		// A second start while the header refresh is running is ignored, so the listeners are not
		// called twice.
		if (headerRefreshing) {
			return;
		}
		// The flag is set even when no listener is registered. It then stays set until
		// onHeaderRefreshComplete is called.
		headerRefreshing = true;
		showLabel(header, "正在刷新…");
		if (refreshListener != null) {
			refreshListener.onRefresh(this);
		}
		if (headerListener != null) {
			headerListener.onHeaderRefresh(this);
		}
	}

	/** Starts the footer refresh as a pull up would. */
	public void footerRefreshing() {
		// Without a footer listener no footer refresh ever starts, and the pull up is not caught
		// either.
		if (footerRefreshing || footerListener == null) {
			return;
		}
		footerRefreshing = true;
		showLabel(footer, "正在加载…");
		footerListener.onFooterRefresh(this);
	}

	public void finishRefresh() {
		onHeaderRefreshComplete();
	}

	public void stopRefresh() {
		onHeaderRefreshComplete();
		onFooterRefreshComplete();
	}

	public void onHeaderRefreshComplete() {
		headerRefreshing = false;
		header.setVisibility(GONE);
	}

	public void onFooterRefreshComplete() {
		footerRefreshing = false;
		footer.setVisibility(GONE);
	}

	public boolean isRefreshing() {
		return headerRefreshing || footerRefreshing;
	}

	private void showLabel(TextView label, String text) {
		// When last-update text has been set, it appears on a second line under the status text.
		label.setText(lastUpdate.length() > 0 ? text + "\n" + lastUpdate : text);
		label.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing or turned off, every touch passes through to the content.
		if (!refreshEnabled || isRefreshing()) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The starting Y is kept for both the threshold below and the release distance in
			// onTouchEvent.
			downY = ev.getY();
			pullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// The 10 px threshold, in raw pixels, lets small movements and taps reach the content.
			// Returning true takes the rest of the gesture away from the content, which receives a
			// cancel.
			if (dy > 10 && atTop()) {
				pullDirection = 1;
				return true;
			}
			if (dy < -10 && footerListener != null && atEnd()) {
				pullDirection = -1;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pull caught, the touch is handled as an ordinary LinearLayout.
		if (pullDirection == 0) {
			return super.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			float pulled = Math.abs(ev.getY() - downY);
			int needed = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
			int direction = pullDirection;
			// Resetting the direction here means the next gesture starts uncaught. A cancel ends
			// the pull without any refresh.
			pullDirection = 0;
			// For example, at density 2 the needed distance is 120 px. A release 130 px below the
			// touch-down point starts the header refresh.
			if (ev.getAction() == MotionEvent.ACTION_UP && pulled >= needed) {
				if (direction > 0) {
					headerRefreshing();
				} else {
					footerRefreshing();
				}
			}
		}
		// Every event of a caught pull is consumed.
		return true;
	}

	private boolean atTop() {
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			// An empty list counts as at the top. Otherwise the first item must be shown and its
			// top must be at or below the list's top padding.
			return list.getChildCount() == 0
					|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		// Any other view counts as at the top when it is not scrolled down, and so does a missing
		// content view.
		return content == null || content.getScrollY() <= 0;
	}

	private boolean atEnd() {
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			int count = list.getCount();
			// An empty list counts as at its end.
			if (count == 0 || list.getChildCount() == 0) {
				return true;
			}
			View last = list.getChildAt(list.getChildCount() - 1);
			// The last item must be the last one visible and must also fit fully within the list's
			// height.
			return list.getLastVisiblePosition() == count - 1 && last.getBottom() <= list.getHeight();
		}
		if (content instanceof ScrollView && ((ScrollView) content).getChildCount() > 0) {
			View child = ((ScrollView) content).getChildAt(0);
			// For example, a scroll of 400 plus a height of 800 reaches the end of a 1200 px
			// child.
			return content.getScrollY() + content.getHeight() >= child.getHeight();
		}
		// Content that is neither a list nor a ScrollView with a child always counts as at its
		// end.
		return true;
	}
}
