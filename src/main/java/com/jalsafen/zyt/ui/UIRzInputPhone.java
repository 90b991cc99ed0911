/*
 * Asks for the phone number linked to a bank card, whose number comes from the "pan" extra. The
 * number is checked, then sent from a background thread, and the handler chooses the next screen.
 * Result code "00" opens UIRzVerification with the phone, card number and icLimit. Any other
 * result shows the server message, closes the secondary screens and opens UIRzHome. An exception
 * opens UIRzVerification with an empty failReason. The requesting flag lets only one submit run at
 * a time.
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
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.request.CurrencyResult;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.creditrz.UIRzHome;

import java.util.HashMap;
import java.util.Map;

/**
 * 填写预留手机号界面
 */
public class UIRzInputPhone extends Activity implements
		View.OnClickListener {
	private EditText phoneInput;
	private String cardNum;
	private boolean requesting = false;
	private String icLimit;

	/**
	 * Built with the activity on the main thread; it clears the requesting flag and the loading
	 * dialog before acting on any message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			requesting = false;
			CommonUtils.dismissLoading();
			switch (msg.what) {
				case 4097: // request answered
					CurrencyResult CR = (CurrencyResult) msg.obj;
					// Only result code "00" counts as success; any other code, including null,
					// takes the UIRzHome path.
					if ("00".equals(CR.resultCode)) {
						Intent intent = new Intent(
								UIRzInputPhone.this,
								UIRzVerification.class);
						intent.putExtra("phonenum", phoneInput.getText().toString());
						intent.putExtra("cardNum", cardNum);
						intent.putExtra("icLimit", icLimit);
						startActivity(intent);
					} else {
						if (!TextUtils.isEmpty(CR.resultMsg)) {
							CommonUtils.showToast(UIRzInputPhone.this, CR.resultMsg);
						}
						Intent intent = new Intent(UIRzInputPhone.this,
								UIRzHome.class);
						// Closes the screens registered as secondary, this one included, before
						// UIRzHome is opened.
						ActivityStack.getInstance().finishSecondaryActivities();
						startActivity(intent);
					}
					break;

				// Posted when the request or parsing throws; icLimit is passed on and failReason
				// is left empty.
				case 4098: // request failed
					Intent intentFailed = new Intent(UIRzInputPhone.this,
							UIRzVerification.class);

					intentFailed.putExtra("failReason", "");
					intentFailed.putExtra("icLimit", icLimit);
					ActivityStack.getInstance().finishSecondaryActivities();
					startActivity(intentFailed);
					break;

				default:
					break;
			}
		}
	};

	private void initViews() {
		// Card number from the "pan" extra; it is shown formatted, then trimmed when not empty, so
		// a null value stays null.
		cardNum = getIntent().getStringExtra("pan");

		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText("填写预留手机号");

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		TextView card = (TextView) findViewById(R.id.rz_reserve_cardnum_phone_cardnum);
		String tmpCard = CommonUtils.formatCardNum(cardNum);
		card.setText(tmpCard);

		if (!TextUtils.isEmpty(cardNum)) {
			cardNum = cardNum.trim();
		}

		findViewById(R.id.rz_resever_cardnum_phonenum_btn)
				.setOnClickListener(this);

		phoneInput = (EditText) findViewById(R.id.rz_resever_cardnum_phonenum_phone);
		// Passed on to UIRzVerification on both the success and the failure paths.
		icLimit = getIntent().getStringExtra("icLimit");
	}

	/**
	 * Checks the network first and then the phone number; a request starts only when both pass and
	 * no other request is running.
	 */
	private void submitPhone() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showToast(this, getString(R.string.network_not_connected));
		} else if (checkPhone()) {
			CommonUtils.showLoading(this);
			if (!requesting) {
				requesting = true;
				new Thread() {
					@Override
					public void run() {
						try {
							String API_USER_REQUEST_BIND_CARD_URL = "https://app.paygate.example/mes/auth/creditPass";
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCompanyName());
							params.put("bankCardNo", cardNum);
							// isIC is "TRUE" only when deviceLinkFlag equals "IC_CARD" and "FALSE"
							// otherwise.
							if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
								params.put("isIC", "TRUE");
							} else {
								params.put("isIC", "FALSE");
							}
							params.put("bankPhoneNo", phoneInput.getText().toString());

							String responseBody = HttpUtil.post(params, AppContext.getLkValue(),
									API_USER_REQUEST_BIND_CARD_URL);
							CurrencyResult result = JsonResponseParser
									.parseCurrencyResult(responseBody);
							// The parsed result goes to the handler as is; its result code is
							// checked there.
							MessageSender.sendMessage(handler,
									4097, result);

						} catch (Exception e) {
							MessageSender.sendMessage(handler,
									4098);
						}

					}
				}.start();

			}
		}
	}

	/**
	 * Checks for an empty field first so that each case shows its own toast, then checks the
	 * format with CommonUtils.isValidPhone.
	 */
	private boolean checkPhone() {

		if (TextUtils.isEmpty(phoneInput.getText().toString())) {
			CommonUtils.showToast(this, "请填写手机号");
			return false;
		} else if (!CommonUtils.isValidPhone(phoneInput.getText().toString())) {
			CommonUtils.showToast(this, "请正确填写手机号");
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rz_resever_cardnum_phonenum_btn:
			submitPhone();
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered as secondary so that finishSecondaryActivities also closes this screen.
		ActivityStack.getInstance().registerSecondary(this);
		setContentView(R.layout.rz_reserve_cardnum_phonenum);
		initViews();
	}

}
