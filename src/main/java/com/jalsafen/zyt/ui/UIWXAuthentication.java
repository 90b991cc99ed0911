/*
 * Lets the user submit a code to the server and, once it is accepted, opens a payment screen.
 * submitCode checks the network and that the input is not empty, then posts the code on a worker
 * thread; the parsed outcome returns to resultHandler on the main thread. The requesting flag is
 * set before the thread starts and cleared in the handler, so only one request is in flight at a
 * time. The "flag" extra read in onCreate decides which screen follows success.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.TYResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UIWXAuthentication extends Activity implements View.OnClickListener {

	private EditText codeInput;
	
	/**
	 * Read from the "flag" intent extra, defaulting to 0 when absent; only 1 leads to
	 * UISharAndWXpay, and every other value leads to UINfcPay.
	 */
	private int payFlag; //	1=UISharAndWXpay  其他=UINfcPay
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.nfc_authentication_btn:
			submitCode();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_authentication);
		((TextView) findViewById(R.id.main_head_title)).setText("激活码");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.nfc_authentication_btn).setOnClickListener(this);
		codeInput = (EditText) findViewById(R.id.nfc_authentication_edi);
		payFlag = getIntent().getIntExtra("flag", 0);
	}
	
	private boolean validateInput(){
		boolean success = true;
		if(TextUtils.isEmpty(this.codeInput.getText().toString())){
			success = false;
			CommonUtils.showToast(this, "请输入激活码");
		}
		return success;
	}
	
	/**
	 * Written only on the main thread, in submitCode and resultHandler, so a tap while a request
	 * is pending starts no second thread.
	 */
	private boolean requesting = false;
	private void submitCode(){
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
			return ;
		}
		if(!validateInput()){
			return ;
		}
		CommonUtils.showLoading(this);
		if(!requesting){
			requesting = true;
			new Thread(){
				@Override
				public void run() {
					try {
						Map<String, String> map = new HashMap<String, String>();
						map.put("oc", AppContext.getOperatorCode());
						map.put("lk", AppContext.getLoginKey());
						map.put("pm", AppContext.getPromoCode());
						map.put("rc", codeInput.getText().toString());
						map.put("cn", AppContext.getChannelNo());
						String response = HttpUtil.post(map, AppContext.getLoginKey(), "https://app.paygate.example/mes/regCode/rcc");
						TYResult result = JsonResponseParser.parseTyResult(response);
						// Both outcomes go through resultHandler, which belongs to the main
						// looper, so views are touched only there; 4097 carries the parsed result,
						// which may be null, and any exception from posting or parsing becomes
						// 4098.
						MessageSender.send(resultHandler, 4097, result);
					} catch (Exception e) {
						MessageSender.sendEmpty(resultHandler, 4098);
					}
				}
			}.start();
		}
	}
	
	
	private  Handler resultHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Cleared first for every message code, so another tap can submit whatever the outcome
			// was.
			requesting = false;
			CommonUtils.dismissLoading();
			switch (msg.what) {
			case 4097:
				TYResult result = (TYResult) msg.obj;
				if(result != null){
					// Only result code "00" counts as accepted; any other code is shown with its
					// message and the screen stays open for another try.
					if("00".equals(result.resultCode)){
						if(1 == payFlag){
							startActivity(new Intent(UIWXAuthentication.this, UISharAndWXpay.class));
							finish();
						}else{
							startActivity(new Intent(UIWXAuthentication.this, UINfcPay.class));
							finish();
						}
					}else{
						CommonUtils.showToast(UIWXAuthentication.this, result.resultCode+":"+result.resultMsg);
					}
				}else{
					CommonUtils.showToast(UIWXAuthentication.this, "数据异常F01");
				}
				break;
			case 4098:
				CommonUtils.showToast(UIWXAuthentication.this, "数据异常F02");
				break;
			}
		}
	};
	
}
