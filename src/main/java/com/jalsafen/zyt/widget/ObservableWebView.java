/*
 * WebView that passes each scroll-position change to an optional listener.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {
	private ScrollListener scrollListener;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface ScrollListener {
		void onScroll(int scrollX, int scrollY);
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only the new horizontal and vertical offsets are forwarded; the old ones are dropped.
		if (scrollListener != null) {
			scrollListener.onScroll(l, t);
		}
	}
}
