/*
 * TextView that always reports itself focused, so marquee text keeps scrolling, since TextView
 * only runs its marquee for focused or selected views.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView{
	public AlwaysMarqueeTextView(Context context) {
	super(context);
	}
	public AlwaysMarqueeTextView(Context conext , AttributeSet attrs) {
	super(conext ,attrs);
	}
	public AlwaysMarqueeTextView(Context context , AttributeSet attrs , int defStyle){
	super(context,attrs,defStyle);
	}
	@Override
	public boolean isFocused() {
	return true;
	}
}
