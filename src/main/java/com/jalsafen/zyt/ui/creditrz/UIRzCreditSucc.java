/*
 * Shows the credit success screen, putting the icLimit extra from the launching intent into the
 * rz_my_limit_credit_rz_credit_succ format string; the back button is its only clickable view and
 * closes it.
 */
package com.jalsafen.zyt.ui.creditrz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 信用认证成功页
 * 
 *
 */
public class UIRzCreditSucc extends Activity implements OnClickListener {

	private void initViews() {
		// 标题
		TextView titleText = (TextView) findViewById(R.id.main_head_title);
		titleText.setText(UIRzCreditSucc.this.getString(R.string.rz_my_limit_credit_rz_title));
		//返回按钮
		ImageView backView = (ImageView) findViewById(R.id.main_head_back);
		backView.setVisibility(View.VISIBLE);
		// 设置点击事件
		backView.setOnClickListener(this);
		
		String icLimit = this.getIntent().getStringExtra("icLimit");
		TextView limitText = (TextView)findViewById(R.id.tv_limit);
		// If the extra is missing, null is passed as the format argument.
		limitText.setText(getResources().getString(R.string.rz_my_limit_credit_rz_credit_succ, icLimit));
	}
	
	@Override
	public void onClick(View v) {
		// Finishes whatever view was clicked; only the back button is given this listener.
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_credit_succ);
		initViews();
	}

}
