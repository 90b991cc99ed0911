/*
 * Shows the roll-in success screen: the profit label string followed by the earningsTime extra,
 * with the header back button, the confirm button and the back key each closing it.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

public class UIHqbRollInSuccess extends Activity implements View.OnClickListener {

	private Button confirmButton;
	private String earningsTime;

	/**
	 * Runs from onCreate after earningsTime is read. The text is the label joined directly to that
	 * value, with no separator added between them.
	 */
	public void initViews() {
		confirmButton = (Button) findViewById(R.id.hqb_rollin_success_callback);
		confirmButton.setOnClickListener(this);
		TextView profitView=(TextView) findViewById(R.id.hqb_rolin_success_reason);
		String first=getResources().getString(R.string.hqb_rollin_profits);
		String second=earningsTime;
		profitView.setText(first+second);
		
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_rollin_success_callback:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.hqb_rollin_success);
		Intent intent = getIntent();
		earningsTime = intent.getStringExtra("earningsTime");
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIHqbRollInSuccess.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
