/*
 * Runs a screen that sends an SMS code to a phone number, checks the typed code and then confirms
 * a bank card with a server. Worker threads post results to the main-thread handler through
 * MessageSender: 4099 or 4100 for the code request, 4097 or 4098 for the confirmation. Message 99
 * drives a 60-second countdown on the send button. The handler writes expectedCode and checkInput
 * reads it. The submitting flag and lastSendTime are shared between the click handlers and the
 * handler.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.client.bean.request.CurrencyResultValue;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.creditrz.UIRzCreditSucc;
import com.jalsafen.zyt.ui.creditrz.UIRzHome;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.HashMap;
import java.util.Map;

public class UIRzVerification extends Activity implements View.OnClickListener {
	private String phoneNum;
	private String cardNumber;
	private EditText codeInput;
	private String icLimit;
	/**
	 * Set before the confirm thread starts and cleared by 4097 or 4098, so only one confirm
	 * request runs at a time.
	 */
	private boolean submitting = false;
	/**
	 * Time in milliseconds when the countdown last started. Because it starts at 0, the first tap
	 * always starts a countdown.
	 */
	private long lastSendTime = 0L;
	/**
	 * Holds whatever the last code request returned. checkInput requires the typed text to equal
	 * it exactly.
	 */
	private String expectedCode = "";
	private KnowDialog knowDialog;
	
	private Button sendCodeButton;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// An empty code counts as a failure, so the countdown is cancelled and the button
			// becomes usable again, as in 4100.
			case 4099:
				String code = (String)msg.obj;
				expectedCode = code;
				if (!TextUtils.isEmpty(code)) {
					CommonUtils.showToast(UIRzVerification.this, "验证码发送成功");
				} else {
					handler.removeMessages(99);
					sendCodeButton.setText(getString(R.string.rz_sms_code_s));
					sendCodeButton.setEnabled(true);
				}
				break;
			case 4100:
				handler.removeMessages(99);
				sendCodeButton.setText(getString(R.string.rz_sms_code_s));
				sendCodeButton.setEnabled(true);
				CommonUtils.showToast(UIRzVerification.this, "验证码发送失败");
				break;
			// Result code "00" is success. Either way, secondary activities are finished and this
			// screen closes; only the target screen and extras differ.
			case 4097:
				submitting = false;
				CommonUtils.dismissLoading();
				CurrencyResultValue cr = (CurrencyResultValue)msg.obj;
				if("00".equals(cr.resultCode)){
				if (!TextUtils.isEmpty(cr.resultMsg)) {
					CommonUtils.showToast(UIRzVerification.this,cr.resultMsg);
				}
				ActivityStack.getInstance().finishSecondaryActivities();
				Intent intent = null;
				// The target screen depends on AppContext.deviceLinkFlag: IC_CARD goes to
				// UIRzCreditSucc, MAGNETIC_CARD goes to UIRzXykTwo, and anything else goes to
				// UIRzHome. Every target gets the same extras.
				if (TextUtils.equals("IC_CARD", AppContext.deviceLinkFlag)) {
					intent = new Intent(UIRzVerification.this, UIRzCreditSucc.class);
				}else if(TextUtils.equals("MAGNETIC_CARD", AppContext.deviceLinkFlag)){
					intent = new Intent(UIRzVerification.this, UIRzXykTwo.class);
				}else {
					intent = new Intent(UIRzVerification.this, UIRzHome.class);
				}
				// The card number is sent under both "pan" and "cardNum", and the card type comes
				// from the parsed objectValue.
				intent.putExtra("pan", cardNumber);
				intent.putExtra("cardNum", cardNumber);
				intent.putExtra("cardType",cr.objectValue);
				intent.putExtra("isgGO", true);
				intent.putExtra("icLimit", icLimit);
				startActivity(intent);
				finish();
				}else{
					if (!TextUtils.isEmpty(cr.resultMsg)) {
						CommonUtils.showToast(UIRzVerification.this,cr.resultMsg);
					}
					ActivityStack.getInstance().finishSecondaryActivities();
					// The failure path opens UIRzHome with no extras.
					Intent intentCall = new Intent(UIRzVerification.this, UIRzHome.class);
					startActivity(intentCall);
					finish();
				}
				
				break;
			case 4098:
				submitting = false;
				CommonUtils.dismissLoading();
				CommonUtils.showToast(UIRzVerification.this, "数据请求异常01");
				break;
			// arg1 is the number of seconds left. Each tick reposts a new message with arg1 - 1
			// after 1000 ms, so starting from 60 the label shows 60 down to 1 and then the default
			// text at 0, which is 61 ticks.
			case 99:
				sendCodeButton.setText(msg.arg1 + "秒");
				if (msg.arg1<=0) {
					sendCodeButton.setText(getString(R.string.rz_sms_code_s));
					sendCodeButton.setEnabled(true);
				} else {
					Message message = new Message();
					message.arg1 = msg.arg1 - 1;
					msg.arg2 = 0;
					message.what = 99;
					handler.sendMessageDelayed(message, 1000);
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Help dialog for the "can't get the code" link. Its button dismisses through the outer
	 * knowDialog field, which onClick assigns before show().
	 */
	class KnowDialog extends Dialog implements android.view.View.OnClickListener {
		public KnowDialog(Context context, int themeResId) {
			super(context, themeResId);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.rz_rv_dia);
			findViewById(R.id.rz_rv_dia_know).setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rz_rv_dia_know:
				knowDialog.dismiss();
				break;
			}
		}
		
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("填写验证码");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		codeInput = (EditText) findViewById(R.id.sk_verification_edi);
		findViewById(R.id.sk_verification_btn).setOnClickListener(this);
		// The phone number, card number and icLimit come from the launching intent, are used in
		// the requests and are forwarded to the next screen.
		phoneNum = getIntent().getStringExtra("phonenum");
		cardNumber = getIntent().getStringExtra("cardNum");
		sendCodeButton = (Button) findViewById(R.id.sk_verification_btn);
		findViewById(R.id.sk_verification_finish).setOnClickListener(this);
		// 无法获取验证码
		findViewById(R.id.sk_verification_unget).setOnClickListener(this);
		((TextView) findViewById(R.id.sk_verificationcode_phonenum)).setText(phoneNum);
		icLimit = getIntent().getStringExtra("icLimit");
	}

	/**
	 * Posts the phone number as "pn" on a worker thread and sends the parsed code to the handler
	 * as 4099. Any exception leads to 4100.
	 */
	private void requestSmsCode() {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
		} else {
			new Thread() {
				public void run() {
					try {
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("pn", phoneNum);
						// The signing key passed here is a fixed string, unlike the confirm call,
						// which uses AppContext.getLkValue().
						String responseData = HttpUtil.post(parameters, "YOUR_SIGN_KEY", "https://api.service.example/mes/murc/svc");
						String result = JsonResponseParser.parseVerifyCode(responseData);
						MessageSender.sendMessage(handler, 4099, result);
					} catch (Exception e) {
						CommonUtils.showToast(UIRzVerification.this, ""+e);
						MessageSender.sendMessage(handler, 4100);
					}
				}
			}.start();
		}
	}

	/**
	 * Runs only when the network is up and checkInput passes. The loading indicator is shown
	 * before the submitting check, and 4097 or 4098 dismisses it.
	 */
	private void submitVerification() {
		if (!CommonUtils.isNetworkConnected(this)) {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
		} else if (checkInput()) {
			CommonUtils.showLoading(this);
			if (!submitting) {
				submitting = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo", AppContext.getCompanyName());
							parameters.put("bankCardNo", cardNumber);
							parameters.put("bankPhoneNo", phoneNum);
							// isIC is "Y" only when deviceLinkFlag is IC_CARD, and "N" otherwise.
							if("IC_CARD".equals(AppContext.deviceLinkFlag)){
								parameters.put("isIC", "Y");
							}else{
								parameters.put("isIC", "N");
							}
							String responseData = HttpUtil.post(parameters, AppContext.getLkValue(), "https://api.service.example/mes/auth/confirmCredit");
							// The response is parsed with the key "bankCode", and the resulting
							// CurrencyResultValue goes to the handler as 4097.
							CurrencyResultValue cr = JsonResponseParser.parseCurrencyValue(responseData, "bankCode");
							MessageSender.sendMessage(handler, 4097, cr);
						} catch (Exception e) {
							MessageSender.sendMessage(handler, 4098);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Shows a toast and returns false if the input is empty or differs from expectedCode;
	 * otherwise returns true.
	 */
	private boolean checkInput() {
		boolean bool = false;
		if (TextUtils.isEmpty(codeInput.getText().toString())) {
			CommonUtils.showToast(this, "请输入验证码");
		} else if (!expectedCode.equals(codeInput.getText().toString())) {
			CommonUtils.showToast(this, "请输入正确的验证码");
		} else {
			bool = true;
		}
		return bool;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.sk_verification_btn:
			// Elapsed time is floored to whole seconds, so the countdown restarts only after at
			// least 61 s. A new SMS request is sent on every tap either way.
			if (60L < ((System.currentTimeMillis() - lastSendTime)/1000)) {
				Message message = new Message();
				message.what = 99;
				message.arg1 = 60;
				// Removing pending ticks first keeps two countdown chains from running at once.
				handler.removeMessages(99);
				handler.sendMessage(message);
				lastSendTime = System.currentTimeMillis();
			}
			sendCodeButton.setEnabled(false);
			requestSmsCode();
			break;
		case R.id.sk_verification_finish:
			submitVerification();
			break;
		case R.id.sk_verification_unget:
			knowDialog = new KnowDialog(this, R.style.MyDialogs);
			knowDialog.show();
			break;
		}
	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sk_verificationcode);
		initViews();
	}
	/**
	 * Clearing the handler's queue stops any countdown tick from running after the activity is
	 * gone.
	 */
	protected void onDestroy() {
		super.onDestroy();
		CommonUtils.dismissLoading();
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}
	
}
