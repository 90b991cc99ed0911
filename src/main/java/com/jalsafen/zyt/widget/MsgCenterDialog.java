/*
 * A dialog that inflates its own message layout and sizes itself to 66% of the device width. It
 * then hands its three text views to a static listener, so the caller can fill them and attach
 * clicks.
 */
package com.jalsafen.zyt.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;

public class MsgCenterDialog extends Dialog {
	
	private Context context;
	private View contentView;
	private TextView tvContent;
	private TextView tvCancel;
	private TextView tvToStart;
	public MsgCenterDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		inflateView(context);
	}
	/**
	 * Finds the views, makes the layout the dialog content and widens the window; a
	 * 1080-pixel-wide device gives (int)(1080 * 0.66) = 712 pixels.
	 */
	private void bindViews() {
		tvContent = (TextView) contentView.findViewById(R.id.tv_content);
		tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
		tvToStart = (TextView) contentView.findViewById(R.id.tv_to_start);
		setContentView(contentView);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.width = (int) (AppContext.getDeviceWidth()*0.66);
		dialogWindow.setAttributes(layoutParams);
		// Runs inside the constructor, so a listener set after construction never sees this
		// dialog's views.
		if(listener!=null) {
			listener.onViewsReady(tvContent,tvCancel,tvToStart);
		}
	}
	/**
	 * Called from the constructor while contentView is still null, so the inflate branch runs
	 * then.
	 */
	private void inflateView(Context context) {
		if(contentView==null) {
			contentView = LayoutInflater.from(context).inflate(R.layout.msg_center_home_dialog, null);
			bindViews();
		} else {
			bindViews();
		}
	}
	/**
	 * Static: one listener is shared by every instance and kept until replaced.
	 */
	private static ViewsListener listener;
	public static void setListener(ViewsListener callback) {
		listener = callback;
	}
	public interface ViewsListener {
		public void onViewsReady(TextView tvContent,TextView tvCancel,TextView tvToStart);
	}
}
