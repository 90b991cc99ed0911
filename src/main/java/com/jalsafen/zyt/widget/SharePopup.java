/*
 * Everything is wired in the constructor: the popup spans the screen width, wraps its content
 * height, and routes all four share items to the one listener the caller passes, which must tell
 * them apart by view id.
 */
package com.jalsafen.zyt.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jalsafen.ttfzf.R;

/**
 * The share panel of UIWebShow: WeChat, Moments, QQ and Weibo, each handed to the caller's click
 * listener (weixin_ll, weixin_circle_ll, qq_ll, sina_ll); a touch above the panel closes it.
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class SharePopup extends PopupWindow {
	private View contentView;

	public SharePopup(Activity context, View.OnClickListener itemOnClick) {
		super(context);
		contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_share, null);
		for (int id : new int[] { R.id.weixin_ll, R.id.weixin_circle_ll, R.id.qq_ll, R.id.sina_ll }) {
			// Each of these ids must exist in popwindow_share, or findViewById yields null and
			// construction fails.
			contentView.findViewById(id).setOnClickListener(itemOnClick);
		}
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int top = contentView.findViewById(R.id.pop_layout).getTop();
				// Y is relative to contentView, so a lift above pop_layout's top edge means a
				// touch outside the panel.
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Consuming ACTION_DOWN is what lets the later ACTION_UP reach this listener.
				return true;
			}
		});
	}
}
