/*
 * Passes a click on to onDebouncedClick only when more than a second has gone by since the last
 * click it passed on.
 */
package com.jalsafen.zyt.ui.listener;

import android.view.View;

import java.util.Calendar;

/**
 * 抖动点击监听器<br/>
 * 用来解决按钮快速多次点击时，触发多次事件的问题。<br/>
 * 重写{@link #onDebouncedClick(View)}方法替代{@link #onClick(View)}方法<br/>
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
	/**
	 * 最后一次点击时间,用来记录按钮最后一次点击时间，判断用户是否是连续的快速点击。
	 */
	private long lastClickTime = 0;

	@Override
	public void onClick(View view) {
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		long delta = currentTimeMillis - lastClickTime;
		// Only passed-on clicks update lastClickTime, so taps at t, t+600 and t+1200 ms pass on
		// the first and third.
		if (delta > 1000) {
			lastClickTime = currentTimeMillis;
			onDebouncedClick(view);
		}
	}

	/**
	 * 距上次触发超过1秒的点击时执行<br/>
	 */
	public abstract void onDebouncedClick(View view);
}
