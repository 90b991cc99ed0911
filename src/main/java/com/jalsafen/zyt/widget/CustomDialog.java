/*
 * Builds non-cancelable dialogs with up to two buttons through a fluent Builder. Setters store the
 * title, message, button texts and listeners, and create() inflates one layout and fills it from
 * them. A button with no text is hidden, and a click reaches its stored listener along with the
 * dialog and the button constant.
 */
package com.jalsafen.zyt.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

public class CustomDialog extends Dialog {
	
	/**
	 * Neither the back key nor an outside touch cancels it, so closing it is left to the button
	 * listeners.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
	}
	
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		/**
		 * OnClickListener here resolves to DialogInterface.OnClickListener, inherited through
		 * Dialog.
		 */
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		
		public Builder setPositiveButton(String positiveText, OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}
		
		@SuppressLint("InflateParams")
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Created first, so the click handlers below can pass this same dialog to the
			// listeners.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.custom_dialog_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title)).setText(title);
			if(positiveText!=null) {
				((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
				// Text without a listener leaves the button visible, but with no click handler
				// attached.
				if(positiveListener!=null) {
					((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}
			if(negativeText!=null) {
				((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
				if(negativeListener!=null) {
					((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}
			// A message takes precedence; the content view replaces the content area only when no
			// message was set.
			if(message!=null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if(contentView!=null){
				((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * create() sets the title unconditionally, so an unset title leaves the title view empty.
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setNegativeButton(String negativeText, OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}
	}
}
