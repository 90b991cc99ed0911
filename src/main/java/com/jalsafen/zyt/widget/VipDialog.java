package com.jalsafen.zyt.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * VIP privilege prompt of the consume screens: a title picture, the privilege text that the server
 * sent (AppContext.getVipContent() or the intent's "content") and one confirm button. Built once by
 * its Builder and shown again on later taps.
 */
public class VipDialog extends Dialog {

	public VipDialog(Context context) {
		super(context, R.style.MyDialogs);
	}

	public static class VipDialogBuilder {
		private final Context context;
		private String okText;
		private DialogInterface.OnClickListener okListener;

		public VipDialogBuilder(Context context) {
			this.context = context;
		}

		/** ConsumeScreen's name for the confirm button. */
		public VipDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			return setOkButton(text, listener);
		}

		/** NfcConsumeScreen's name for the confirm button. */
		public VipDialogBuilder setOkButton(String text, DialogInterface.OnClickListener listener) {
			this.okText = text;
			this.okListener = listener;
			return this;
		}

		/** The dialog with content as its text; an empty content shows the default privilege text. */
		public VipDialog build(String content) {
			final VipDialog dialog = new VipDialog(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.vip_dialog, null);
			TextView contentView = (TextView) layout.findViewById(R.id.vip_dialog_content);
			if (TextUtils.isEmpty(content)) {
				contentView.setText(R.string.vip_default_content);
			} else {
				contentView.setText(content);
			}
			Button ok = (Button) layout.findViewById(R.id.vip_dialog_ok);
			if (okText != null) {
				ok.setText(okText);
			}
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (okListener != null) {
						okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}
}
