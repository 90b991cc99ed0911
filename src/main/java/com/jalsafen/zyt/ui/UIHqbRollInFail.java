/*
 * Shows the roll-in failure screen. The reason extra from the intent is put in a text view, and
 * the header back button, the callback button and the back key each close the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

public class UIHqbRollInFail extends Activity implements View.OnClickListener {
	
	private String reason;
	private TextView reasonView;
	
	/**
	 * Called from onCreate after setContentView and after reason is read, since it puts that text
	 * on screen.
	 */
	public void initViews(){
		findViewById(R.id.hqb_rollin_fail_callback).setOnClickListener(this);
		reasonView=(TextView) findViewById(R.id.hqb_rollinfail_reason);
		reasonView.setText(reason);
		
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollin_result);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
		case R.id.hqb_rollin_fail_callback:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.hqb_rollin_fail);
		Intent intent=getIntent();
		reason=intent.getStringExtra("reason");
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIHqbRollInFail.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
