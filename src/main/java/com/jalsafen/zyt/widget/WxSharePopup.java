/*
 * A popup that shows a share panel from its own layout. It is sized to its content, focusable,
 * animated from the bottom and drawn over a semi-transparent background, and it closes when a
 * touch is released above the panel.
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

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class WxSharePopup extends PopupWindow {
	private View contentView;
	public WxSharePopup(Activity context,View.OnClickListener itemOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popwindow_wx, null);
		// 设置弹出窗体的View
	    this.setContentView(contentView);
	    // 设置弹出窗体的宽
	    this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // 设置弹出窗体的高
	    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // 设置弹出窗体可点击
	    this.setFocusable(true);
	    // 设置弹出窗体动画效果
	    this.setAnimationStyle(R.style.AnimBottom);
	    // 实例化一个ColorDrawable颜色为半透明
	    ColorDrawable dw = new ColorDrawable(0xb0000000);
	    // 设置弹出窗体的背景
	    this.setBackgroundDrawable(dw);

	    // contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
	    contentView.setOnTouchListener(new View.OnTouchListener() {

	      // Compares the release point with the top edge of pop_layout. With the panel top at 400
	      // px, a release at y = 250 dismisses the popup, while y = 500 does not. Returning true
	      // consumes every touch on the content view here.
	      public boolean onTouch(View v, MotionEvent event) {
	        int height = contentView.findViewById(R.id.pop_layout).getTop();
	        int y=(int) event.getY();
	        if(event.getAction()==MotionEvent.ACTION_UP){
	          if(y<height){
	            dismiss();
	          }
	        }				
	        return true;
	      }
	    });
	}
}
