/*
 * Runs one payment request for card data gathered on an earlier screen and shows whether it
 * succeeded. onCreate reads the card fields, PIN block and flags from the Intent, and
 * buildRequestData turns them into one JSON string. startPayment checks the network and the device
 * flag, starts a 60-second countdown and hands the HTTP post to background threads. The worker
 * sends the parsed reply or an error text to the handler as message 100 or -100, and the handler
 * picks the success or failure screen. The inTrading flag is shared by the timer, the result paths
 * and the back key, and keeps the user here until a result arrives.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.BBPOSTransResult;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPOSCCPBTrading extends Activity implements View.OnClickListener {

	/**
	 * Starts true so the back key is refused from the first frame. showSuccess, showFailure and
	 * the early exits in startPayment clear it.
	 */
	private boolean inTrading = true;

	private RelativeLayout transactionLayout, register_result_layout;

	private Button continueButton;

	private TextView transactionResult;

	/**
	 * Written on the UI thread by buildRequestData before the worker starts, then read by the
	 * worker as the "da" parameter. It stays null if building the JSON threw.
	 */
	private String requestData = null;

	private TextView second_change;

	private PayTimeoutTimer timer;

	private String icFlag = "";
	
	private String filed55ForSign = ""; 
	
	private String cardNum= "";
	
	private String IsBigBank = "'";
	
	private String idNoForCCPB = "";

	/**
	 * Both precondition failures return before the timer exists, so showFailure's timer check sees
	 * null and the countdown never starts.
	 */
	private void startPayment() {
		boolean connected = CommonUtils.isNetworkConnected(this);
		if (!connected) {
			inTrading = false;
			showFailure(getString(R.string.network_not_connected));
			return;
		}

		if (!AppContext.flagZ2) {
			inTrading = false;
			showFailure(getString(R.string.device_out));
			return;
		}

		// The countdown runs 60000 ms with a 1000 ms tick. onTick shows 59, 58 and so on, down to
		// the 0 that onFinish writes.
		timer = new PayTimeoutTimer(60000, 1000);
		timer.start();
		inTrading = true;

		// 开启交易线程
		new Thread() {
			@Override
			public void run() {

				try {
					sendRequest();
				} catch (Exception e) {
					// This catch only covers starting sendRequest, which opens its own thread.
					// Errors during the post are caught inside that inner thread.
					MessageSender.send(handler, -100, ":T46");
				}
			}

		}.start();
	}

	/**
	 * The countdown shown while waiting. If it finishes first, the screen keeps waiting for the
	 * request's own result.
	 */
	class PayTimeoutTimer extends CountDownTimer {

		/*
		 * @param millisInFuture 倒计时的总数,如45000表示45秒
		 * 
		 * @param countDownInterval 间隔时间
		 */
		public PayTimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			// When onFinish runs while inTrading is still true, the screen shows 0 and no failure.
			// A failure is shown only if inTrading is already false.
			second_change.setText("0");
			if (inTrading) {
				return;
			}
			if (timer != null) {
				timer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			second_change.setText("" + millisUntilFinished / 1000);
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BBPOSTransResult result = null;
			switch (msg.what) {
			// Success needs both codes to be "00". resultcode "00" with another responseCode is a
			// refused transaction, explained through exCode. Any other resultcode is shown with
			// resultMsg, e.g. "01:xxx".
			case 100: // 有返回
				result = (BBPOSTransResult) msg.obj;
				if ("00".equals(result.resultcode)) {
					if ("00".equals(result.responseCode)) {
						showSuccess();
					} else {
						String msgInfo = "";
						if (!TextUtils.isEmpty(result.exCode)) {
							// exCode "08" opens the device initialization screen and finishes this
							// one. msgInfo stays "", so showFailure below still runs with an empty
							// reason.
							if ("08".equals(result.exCode)) {
								Intent i = new Intent(BBPOSCCPBTrading.this
										, InitializationBBPOS_BT.class);
								startActivity(i);
								finish();
							} else {
								AppLog.debug("result.exCode---" + result.exCode);
								// The text is looked up in AppContext.paramMap by exCode. If the
								// key is missing or empty, it falls back to the router message for
								// responseCode.
								msgInfo = AppContext.paramMap
										.get(result.exCode);
								if (TextUtils.isEmpty(msgInfo)) {
									msgInfo = AppContext.appRouter.getMessage(
											result.responseCode,
											ErrorCategory.TRANS);
								}
							}
						} else {
							msgInfo = AppContext.appRouter.getMessage(
									result.responseCode, ErrorCategory.TRANS);
						}
						showFailure(msg.obj == null ? "" : msgInfo);
					}
				} else {
					showFailure(result.resultcode + ":" + result.resultMsg);
				}

				break;
			// The worker sends -100 with a WSError message, with no object, or with a plain text.
			// A null object becomes an empty reason.
			case -100:
				String m = (String) msg.obj;
				if (null == msg.obj) {
					m = "";
				}
				showFailure(m);
				break;
			}
		}

	};

	private void showFailure(String errInfo) {

		// Sets AppContext.firstRunFlag on every failure path, including the precondition checks in
		// startPayment.
		AppContext.firstRunFlag = true;
		inTrading = false;

		if (timer != null) {
			timer.cancel();
		}

		transactionLayout.setVisibility(View.INVISIBLE);
		register_result_layout.setVisibility(View.VISIBLE);
		// The reason is formatted into the failure template. null and "" both give an empty slot.
		String failInfo = getString(R.string.ccpb_pay_result_failed,
				TextUtils.isEmpty(errInfo) ? "" : errInfo);
		transactionResult.setText(failInfo);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * "Y" marks an IC card. That branch sends the TLV given by the caller and no amount. The other
	 * branch sends TLV as "" and takes amount, track2 and random from AppContext fields. A
	 * JSONException leaves requestData unchanged.
	 */
	private void buildRequestData(String ICFlag, String pinBlock, String TLV) {

		JSONObject json = new JSONObject();
		if ("Y".equals(ICFlag)) {

			try {

				json.put("posCati", AppContext.getTerminalCode());
				json.put("shopNo", AppContext.getSecurityCode());
				json.put("pin", TextUtils.isEmpty(pinBlock) ? ""
						: pinBlock);
				json.put("ICFlag", ICFlag);
				json.put("TLV", TLV);
				// An empty or null login date is sent as "" rather than omitted.
				if (TextUtils.isEmpty(AppContext.getLoginDate())) {
					json.put("loc", "");
				} else {
					json.put("loc", AppContext.getLoginDate());
				}
				json.put("uuid", AppContext.getBankUid());
				json.put("mcc", AppContext.appTagValue);
				json.put("IsBigBank", IsBigBank);
				json.put("idNoForCCPB", idNoForCCPB);
				json.put("creditCardNo", cardNum);

				requestData = json.toString();
				AppLog.debug("");
			} catch (JSONException e) {
				AppLog.error("creatDATA--IC-" + e);
			}
		} else {

			try {

				String pin = TextUtils.isEmpty(pinBlock) ? "" : pinBlock;
				json.put("posCati", AppContext.getTerminalCode());
				json.put("shopNo", AppContext.getSecurityCode());
				json.put("pin", pin);
				json.put("ICFlag", ICFlag);
				json.put("amount", AppContext.stateI);
				json.put("track2", AppContext.deviceVersionFlag);
				json.put("uuid", AppContext.getBankUid());
				json.put("TLV", "");
				if (TextUtils.isEmpty(AppContext.getLoginDate())) {
					json.put("loc", "");
				} else {
					json.put("loc", AppContext.getLoginDate());
				}
				json.put("mcc", AppContext.appTagValue);
				json.put("random", AppContext.deviceNameFlag);
				json.put("IsBigBank", IsBigBank);
				json.put("idNoForCCPB", idNoForCCPB);
				json.put("creditCardNo", cardNum);
				requestData = json.toString();
			} catch (Exception e) {
				AppLog.error("creatDATA-MR--" + e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);

		// Views must be bound before startPayment, because its failure paths and the timer write
		// to these views at once.
		bindViews();
		
		String dataBuild = getIntent().getStringExtra("pinData");
		String pinBlock = getIntent().getStringExtra("pinblock");
		// Missing extras come back null. A null ICFlag takes the non-IC branch of
		// buildRequestData.
		icFlag = getIntent().getStringExtra("ICFlag");
		filed55ForSign = getIntent().getStringExtra("field55ForSign");
		cardNum= getIntent().getStringExtra("cardNum");
		IsBigBank =getIntent().getStringExtra("IsBigBank");
		idNoForCCPB=getIntent().getStringExtra("idNoForCCPB");
		
		AppLog.debug("FLOSG---" + icFlag + "-----TLV----***"
				+ "field55ForSign---***");
		// Must run before startPayment, because the worker thread reads requestData as soon as it
		// starts.
		buildRequestData(icFlag, pinBlock, dataBuild);
		startPayment();
	}

	private void bindViews() {
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		continueButton.setOnClickListener(this);
		transactionLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		register_result_layout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		second_change = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void showSuccess() {
		inTrading = false;
		if (timer != null) {
			timer.cancel();
		}
		transactionLayout.setVisibility(View.INVISIBLE);
		register_result_layout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		// Both buttons reset the device model to M188 and finish this screen. They differ only in
		// the destination: another amount entry, or the main menu.
		case R.id.swipe_continue:
			// 继续交易
			it = new Intent(this, CCPBInputAmount.class);
			startActivity(it);
			CommonUtils.selectDevice(DeviceModel.M188);
			finish();
			break;
		case R.id.result_back:
			it = new Intent(this, CCPBMain.class);
			startActivity(it);
			CommonUtils.selectDevice(DeviceModel.M188);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return true;
		} else if (4 == keyCode) {
			if (inTrading) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				Intent relIntent = new Intent(this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(relIntent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendRequest() {
		new Thread() {

			@Override
			public void run() {

				try {

					// The credentials under oc, pm and lk come from AppContext. da carries the
					// JSON built earlier, and lk is also passed to HttpUtil.post.
					Map<String, String> params = new HashMap<String, String>();
					BBPOSTransResult result = null;

					params.put("oc", AppContext.getOcValue());
					params.put("pm", AppContext.getTfjDeviceUid());
					params.put("lk", AppContext.getLkValue());
					params.put("da", requestData);
					// 转账请求

					String returnStr = HttpUtil.post(params,
							AppContext.getLkValue(), "https://v.payment.example/mes/ccpayBack/payBack");

					// Every outcome, including an exception, is sent to the handler, so the UI
					// thread decides the result. A WSError passes its message, and other
					// exceptions send -100 with no text.
					result = JsonResponseParser.parseBbposTrans(returnStr);
					MessageSender.send(handler, 100, result);
				} catch (WSError wsError) {
					MessageSender.send(handler, -100, wsError.getMessage());
				} catch (Exception e) {
					AppLog.error("final err,", e);
					MessageSender.send(handler, -100);

				}

			}

		}.start();

	}
}
