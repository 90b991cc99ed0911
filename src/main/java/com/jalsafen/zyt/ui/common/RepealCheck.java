/*
 * Asks the operator for the login password before a repeal, checks it against the server on a
 * background thread, and on success opens the card-swipe screen that matches the connected reader
 * model. onClick starts the check, and the worker thread posts message 0 to handler, which picks
 * the reader screen and finishes this activity. Back from either the header button or the hardware
 * key returns to OrderScreen. The progress shown on submit is dismissed in the worker's finally
 * block, in handler and in onPause.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.operation.CheckLoginPwdHandler;
import com.jalsafen.utils.client.bean.request.RequestCheckLoginPwdBean;
import com.jalsafen.utils.client.bean.response.ResponseCheckLoginPwdBean;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.dralero.STSwipAndPIN;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

//验证撤销权限
public class RepealCheck extends Activity implements View.OnClickListener {

	private ImageView backButton;

	private Button confirmButton;

	private EditText passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeal_check_layout);
		initViews();
	}

	/**
	 * Binds the header, button and password field, then posts the keyboard request with a 300 ms
	 * delay after requestFocus, so the field already holds focus when the soft input is shown.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.repeal_check);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backButton = (ImageView) findViewById(R.id.main_head_back);
		confirmButton = (Button) findViewById(R.id.check_sure);
		passwordInput = (EditText) findViewById(R.id.repeal_check_password);

		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		passwordInput.setOnClickListener(this);
		passwordInput.requestFocus();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(passwordInput, 0);

				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 300);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			startActivity(new Intent(RepealCheck.this, OrderScreen.class));
			finish();
			break;
		case R.id.check_sure:
			// An empty field shows repeal_check_input and sends nothing; the text is not trimmed,
			// so spaces-only input is sent as typed.
			final String password = passwordInput.getText().toString();
			if (!password.equals("")) {
				// With no network, showNetworkError is shown and neither the progress nor the
				// thread is started.
				if (CommonUtils.isNetworkAvailable(RepealCheck.this)) {
					CommonUtils.showProgress(this);
					// CheckLoginPwdHandler.send is called off the UI thread; password is final so
					// the anonymous thread can read it.
					new Thread() {
						public void run() {
							super.run();
							RequestCheckLoginPwdBean requestBean = new RequestCheckLoginPwdBean();
							// The request carries the device uid and the login, MAC and operator
							// values held in AppContext, and setData receives the password
							// together with AppContext.appData.
							requestBean.field5 = AppContext
									.getTfjDeviceUid();
							requestBean.loginKey = AppContext.getLkValue();
							requestBean.macKey = AppContext.getMkValue();
							requestBean.operatorCode = AppContext.getOcValue();
							requestBean.setData(password, AppContext.appData);
							try {
								ResponseCheckLoginPwdBean responseBean = new CheckLoginPwdHandler()
										.send(requestBean);
								// Only "00" leads on, by posting message 0 so the screen switch
								// runs on the main thread through handler; "04", "05", "01" or
								// "02", and any other code each show their own string resource and
								// keep the user here.
								if ("00".equals(responseBean.responseCode)) {
									// 撤销验证成功，进行走卡业务流程
									handler.sendEmptyMessage(0);
								} else if ("04".equals(responseBean.responseCode)) {
									CommonUtils.showMessage(RepealCheck.this,
											getString(R.string.repeal_check_failed));
								} else if ("05".equals(responseBean.responseCode)) {
									CommonUtils.showMessage(RepealCheck.this,
											getString(R.string.repeal_order_uncalceled));
								} else if ("01".equals(responseBean.responseCode)
										|| "02".equals(responseBean.responseCode)) {
									CommonUtils.showMessage(RepealCheck.this,
											getString(R.string.repeal_check_no_login));
								} else {
									CommonUtils.showMessage(RepealCheck.this,
											getString(R.string.request_failed));
								}
							} catch (Exception e) {
								// An exception from send is only logged; the finally block still
								// dismisses the progress, and no message is shown.
								AppLog.logException("RepealCheck-1", e);
							} finally {
								CommonUtils.dismissProgress();
							}
						}
					}.start();
				} else {
					CommonUtils.showNetworkError(RepealCheck.this);
				}
			} else {
				CommonUtils.showMessage(this, getString(R.string.repeal_check_input));
			}
			break;
		}

	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there. Each reader model
	 * (ME11, M35, C821, ME30) maps to its own SwipAndPIN activity, each started with businessType
	 * 31; a connect style outside these four starts nothing and leaves this activity open.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgress();
			switch (msg.what) {
			case 0:
				if (AppContext.getConnectStyle() == DeviceModel.ME11) {
					Intent intent = new Intent(RepealCheck.this,
							ME11SwipAndPIN.class);
					intent.putExtra("businessType", 31);
					startActivity(intent);
					finish();
				} else if (AppContext.getConnectStyle() == DeviceModel.M35) {
					Intent intent = new Intent(RepealCheck.this,
							LDSwipAndPIN.class);
					intent.putExtra("businessType", 31);
					startActivity(intent);
					finish();
				} else if (AppContext.getConnectStyle() == DeviceModel.C821) {
					Intent intent = new Intent(RepealCheck.this,
							STSwipAndPIN.class);
					intent.putExtra("businessType", 31);
					startActivity(intent);
					finish();
				} else if (AppContext.getConnectStyle() == DeviceModel.ME30) {
					Intent intent = new Intent(RepealCheck.this,
							NLSwipAndPIN.class);
					intent.putExtra("businessType", 31);
					startActivity(intent);
					finish();
				}
				break;

			default:
				break;
			}
		}
	};


	/**
	 * Volume keys are consumed and do nothing; back goes to OrderScreen like the header button,
	 * and any other key falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;

		default:
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				startActivity(new Intent(RepealCheck.this, OrderScreen.class));
				finish();
			}else {
				return super.onKeyDown(keyCode, event);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Closes the progress if the user leaves while the request is still running.
		CommonUtils.dismissProgress();
		super.onPause();
	}
}
