/*
 * Security center screen: the change-password row opens UIChgPwd, and the header back button
 * closes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.util.CommonUtils;

/**
 * 安全中心
 */
public class UISafeCenter extends Activity implements View.OnClickListener {

	/**
	 * 点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.safe_center_changepwd : {//修改密码
				Intent mIntent = new Intent(UISafeCenter.this,UIChgPwd.class);
				startActivity(mIntent);
				break;
			}
			case R.id.main_head_back : {//返回退出
				this.finish();
				break;
			}
			default:
				break;
		}
	}

	private boolean isRequesting = false;

	
	
	
	/**
	 * For every message it clears isRequesting and dismisses the loading dialog, whatever the what
	 * value.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isRequesting = false;
			CommonUtils.dismissLoading();
			switch(msg.what){
				
			}
		}	
	};
	

	/**
	 * 组件初始化及点击监听
	 */
	private void initView(){
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.safe_center_titile);// 安全中心
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.safe_center_changepwd).setOnClickListener(this);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_center);
		initView();
	}
	
}
