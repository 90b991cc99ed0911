/*
 * Static help page: the layout carries the text, and onCreate only sets the title and shows the
 * back arrow. A tap on that arrow finishes the activity.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 使用说明 of WeChat scan payment (opened from UISharAndWXpay's title bar): the steps a merchant
 * follows with the QR code.
 */
public class UIWxPayHelp extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_pay_help);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.wx_pay_help_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back arrow is the only view with this listener.
		finish();
	}
}
