package com.jalsafen.zyt.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * SwipeRefreshLayout whose scrolling child may sit deeper in the layout (a ListView inside a
 * ScrollView or a LinearLayout): the pull to refresh starts only when that child is scrolled to
 * its top.
 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {

	public ScrollSwipeRefreshLayout(Context context) {
		super(context);
	}

	public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		View target = getChildCount() > 0 ? findScrollable(getChildAt(getChildCount() - 1)) : null;
		if (target == null) {
			return super.canChildScrollUp();
		}
		if (target instanceof AbsListView) {
			AbsListView list = (AbsListView) target;
			return list.getChildCount() > 0
					&& (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop());
		}
		return target.getScrollY() > 0;
	}

	private View findScrollable(View v) {
		if (v instanceof AbsListView || v instanceof android.widget.ScrollView) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findScrollable(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
