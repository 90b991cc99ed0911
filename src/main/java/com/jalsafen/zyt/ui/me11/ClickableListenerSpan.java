/*
 * Wraps a View.OnClickListener so a span inside styled text forwards its clicks, passing the
 * clicked widget, to that listener.
 */
package com.jalsafen.zyt.ui.me11;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link span of a text that hands its click to a view click listener.
 */
public class ClickableListenerSpan extends ClickableSpan {

	private final View.OnClickListener listener;

	public ClickableListenerSpan(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		listener.onClick(widget);
	}
}
