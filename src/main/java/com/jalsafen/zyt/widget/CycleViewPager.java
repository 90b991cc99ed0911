/*
 * A ViewPager that, while a touch gesture is in progress, asks its parent views not to take the
 * touch events.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The banner pager of ImageCycleView: a ViewPager that keeps its swipe from the scrolling parent
 * around it, so a horizontal drag turns the banner instead of scrolling the page.
 */
public class CycleViewPager extends ViewPager {

	public CycleViewPager(Context context) {
		super(context);
	}

	public CycleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getParent() != null) {
			int action = ev.getAction();
			// Every event other than the end of a gesture keeps the parent from intercepting. Up
			// or cancel releases it again, so later gestures can scroll the page.
			getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
