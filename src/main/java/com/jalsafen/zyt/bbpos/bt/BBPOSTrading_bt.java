/*
 * Runs one card payment after a BBPOS reader swipe: it builds a JSON request from intent extras
 * and AppContext globals, posts it on a worker thread, and turns the reply into either a jump to
 * the signature screen or an on-screen failure. onCreate builds the request, then either sends at
 * once or first gets a GPS fix when no location is stored. A fix posts code 800, which rebuilds
 * the request so its loc field is filled and then sends. Worker threads reach the UI only through
 * resultHandler messages. A 60-second TransactionTimer shows a timeout failure unless showFailure
 * cancels it first.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.BBPOSTransResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.location.LocationCallback;
import com.jalsafen.zyt.location.LocationData;
import com.jalsafen.zyt.location.LocationHelper;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks only so the continue button, shown after a failure, can leave this screen.
 */
public class BBPOSTrading_bt extends Activity implements View.OnClickListener {

	private RelativeLayout contentLayout;
	private TextView titleView, countDownView, secondsView, secondsLabel,
			failLabel, failReason;
	private ImageView resultImage;
	private Button continueButton;

	/**
	 * Created in startTrading and null before that, which is why onFinish and showFailure check it
	 * before cancelling.
	 */
	private TransactionTimer timer;

	private boolean proceed = true;
	/**
	 * requestData holds the JSON body from buildRequestData and is read later by the worker thread
	 * in sendTransaction; if the first build throws it stays null.
	 */
	private String requestData = null, retrievalNumber, settlementDate,
			field55;
	// 保存刷卡标志
	private String cardType = "";
	/**
	 * Assigned only when requestLocation finds GPS enabled; the cancel path there calls
	 * stopTracking on it.
	 */
	private LocationHelper helper;

	/**
	 * Drives the on-screen seconds counter and ends the wait with a timeout failure if no reply
	 * has cancelled it.
	 */
	class TransactionTimer extends CountDownTimer {

		public TransactionTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondsView.setText("0");
			if (timer != null)
				timer.cancel();
			// The error_operator_timeout text is formatted with error_net as its argument, so the
			// message shown is a network timeout.
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,400 ms left shows as "59".
			long second = millisUntilFinished / 1000;
			secondsView.setText("" + second);
		}

	}

	/**
	 * Created on the main thread, so every case runs there and may touch views. Code 100 carries
	 * the parsed reply, -100 a send failure, 32 a service error, and 800 a saved location. Other
	 * codes are ignored.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A reply counts as a sale only when both resultcode and responseCode are "00"; any
			// other resultcode is shown raw as "code:message".
			case 100:
				BBPOSTransResult result = (BBPOSTransResult) msg.obj;
				String errMsg = "";
				if ("00".equals(result.resultcode)) {
					if ("00".equals(result.responseCode)) {
						// 交易成功
						AppContext.successCount++;
						AppContext.hasTraded=true;
						retrievalNumber = result.externalId;
						AppLog.debug("retrievalReferenceNumber---=" + retrievalNumber);
						settlementDate = result.dateSettlement;
						
						
						AppLog.debug("BBPOS-TRANS_SUCC-------");
						// 跳到签名界面
						Intent intent = new Intent(
								BBPOSTrading_bt.this,
								BTBBPOSSign.class);
						
						intent.putExtra("retrievalReferenceNumber", retrievalNumber);
						// The sign screen gets the settlement date and reference number joined
						// with no separator, so "1234" and "567890" give "1234567890".
						String uniqueSrc = settlementDate + retrievalNumber;
						intent.putExtra("uniqueSrc", uniqueSrc);
						intent.putExtra("field55ForSign", field55);
						intent.putExtra("card_type", cardType);
						startActivity(intent);
						// Return skips the showFailure call below, which would otherwise reset
						// this screen to the failure layout.
						finish();
						return;
					} else {
						if (!TextUtils.isEmpty(result.exCode)) {
							// exCode "08" sends the user back to reader initialization; control
							// still falls through to showFailure with an empty errMsg, so the
							// default failure text is set while the activity finishes.
							if ("08".equals(result.exCode)) {
								Intent intent = new Intent(
										BBPOSTrading_bt.this,
										InitializationBBPOS_BT.class);
								startActivity(intent);
								finish();
							} else {
								AppLog.debug("result.exCode---" + result.exCode);
								// A message configured for this exCode in paramMap wins; the
								// router's TRANS message for the response code is used only when
								// that lookup is empty.
								errMsg = AppContext.paramMap
										.get(result.exCode);
								if (TextUtils.isEmpty(errMsg)) {
									errMsg = AppContext.appRouter.getErrorMessage(
											result.responseCode,
											ErrorCategory.TRANS);
								}
							}
						} else {
							errMsg = AppContext.appRouter.getErrorMessage(
									result.responseCode, ErrorCategory.TRANS);
						}
						showFailure((msg.obj == null) ? "" : errMsg);
					}
				} else {
					showFailure(result.resultcode + ":" + result.resultMsg);
				}
				break;
			case -100:
				// Only a toast is shown here and the timer is not cancelled, so the screen keeps
				// counting down until onFinish shows the timeout failure.
				CommonUtils.showToast(BBPOSTrading_bt.this,"交易失败E00");
				break;
			case 32:
				// The service error's own message becomes the failure reason.
				showFailure(((WSError) msg.obj).getMessage());
				break;
			case 800:
				// The request is rebuilt because the first build in onCreate ran before a location
				// was saved and sent an empty loc.
				buildRequestData(cardType, getIntent().getStringExtra("pinblock"),
						getIntent().getStringExtra("pinData"));
				startTrading();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);

		bindViews();

		// pinblock is passed as buildRequestData's track2 argument and becomes the "pin" field;
		// pinData is passed as TLV.
		String tempStr1 = getIntent().getStringExtra("pinData");
		String tempStr2 = getIntent().getStringExtra("pinblock");

		cardType = getIntent().getStringExtra("ICFlag");
		field55 = getIntent().getStringExtra("field55ForSign");
		AppLog.debug("FLOSG---" + cardType + "-----TLV----***"
				+ "----PINBLOK---***" + "field55ForSign---***");
		// With no stored location string, sending waits for requestLocation, whose success posts
		// code 800 to resultHandler.
		buildRequestData(cardType, tempStr2, tempStr1);
		// 交易开始
		if (TextUtils.isEmpty(AppContext.getLoginDate().trim())) {
			requestLocation();
		} else {
			startTrading();
		}
	}

	/**
	 * Checks network, then reader connection, then stored location, stopping at the first that
	 * fails; the timer starts before the location check, so an invalid location still finishes the
	 * activity with the timer running.
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkAvailable(BBPOSTrading_bt.this)) {
			if (AppContext.btBbposConnectState) {
				// 开始倒计时
				timer = new TransactionTimer(60 * 1000, 1000);
				// Counts down 60 seconds, ticking once per second.
				timer.start();
				proceed = true;
				// 如果没有获取到经纬度,提示用户并退出
				if (!CommonUtils.isLocationValid(AppContext
						.getLoginDate())) {
					// The activity closes without a request being sent.
					proceed = false;
					CommonUtils.showToast(BBPOSTrading_bt.this,
							getString(R.string.location_failed_tip));
					finish();

				} else {
					// Any exception from sendTransaction reaches resultHandler as code -100, the
					// toast-only path.
					new Thread() {
						@Override
						public void run() {
							try {
								sendTransaction();
							} catch (Exception e) {
								MessageSender.send(resultHandler,
										-100,":bbposE45");
								return;
							}
						}
					}.start();
				}
			} else {
				proceed = false;
				// Each early failure goes through showFailure, so the user sees the reason and the
				// continue button.
				showFailure(getString(R.string.device_out));
			}
		} else {
			proceed = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Puts the screen into its failed state: hides the countdown, shows the cross image, the
	 * reason and the continue button, and substitutes a default text when msg is null or empty.
	 */
	private void showFailure(String msg) {
		if (TextUtils.isEmpty(msg))
			msg = "交易失败 server err";
		// Cancelling here keeps a later onFinish from replacing the real reason with the timeout
		// message.
		if (timer != null)
			timer.cancel();
		// AppContext.firstRunFlag is set to true on every failure.
		AppContext.firstRunFlag = true;
		proceed = false;
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondsLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReason.setText(msg);
	}


	/**
	 * ICFlag "Y" selects the chip-card body with the TLV data; any other value, null included,
	 * builds the body with empty TLV plus track2 and random taken from AppContext.
	 */
	private void buildRequestData(String ICFlag,String track2,String TLV){
		JSONObject jsonObj = new JSONObject();
		
		if ("Y".equals(ICFlag)) {
			try {
				jsonObj.put("posCati", AppContext
						.getTerminalCode());
				jsonObj.put("shopNo", AppContext.getSecurityCode());
				// A null or empty track2 is sent as an empty string rather than omitted.
				jsonObj.put("pin", TextUtils.isEmpty(track2) ? ""
						: track2);
				jsonObj.put("ICFlag", ICFlag);
				jsonObj.put("TLV", TLV);
				//经纬度--如果为空传空字符串
				if (TextUtils.isEmpty(AppContext.getLoginDate())) {
					// The key is always present; a missing location is sent as "".
					jsonObj.put("loc", "");
				} else {
					jsonObj.put("loc", AppContext.getLoginDate());
				}
				jsonObj.put("mcc",AppContext.appTagValue);
				jsonObj.put("uuid",AppContext.getBankUid());
				jsonObj.put("amount", AppContext.transAmount);
				//行业代码/产品类型/VIP标识，优先使用识别的行业代码、产品类型，后使用VIP标识
				String mccCode = AppContext.getIndustryCode();
				// mccCode and industryCode go out only as a pair when both are non-empty;
				// otherwise a vip value of "S" or "Y" is added, and any other flag adds no vip
				// key.
				String industryCode = AppContext.getMccCode();
				if((!TextUtils.isEmpty(mccCode)) && (!TextUtils.isEmpty(industryCode))){
					jsonObj.put("mccCode", mccCode);
					jsonObj.put("industryCode",industryCode);
				}else{
					AppLog.debug("VIP标识----"+AppContext.getVipFlag());
					if (TextUtils.equals("S", AppContext.getVipFlag())) {
						jsonObj.put("vip","S");
					} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
						jsonObj.put("vip","Y");
					}
				}
				// A non-empty product type overwrites any industryCode set above, because
				// JSONObject.put replaces the existing key.
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					jsonObj.put("industryCode", AppContext
							.getProductType());
				}
				
				// 手机imei码/手机型号/APP版本
				jsonObj.put("phoneImei", AppContext.getTfjDeviceUid());
				// appInfo joins platform, model, version and a fixed tag with "|", so model "X1"
				// and version "2.0" give "Android|X1|2.0|TTF"; an empty model becomes "OTHER".
				String deviceType = Build.MODEL;
				StringBuffer tfjAppInfo = new StringBuffer();
				tfjAppInfo.append("Android|");
				String appVersion = AppContext.appVersionName;
				if (!TextUtils.isEmpty(deviceType)) {
					tfjAppInfo.append(deviceType + "|" + appVersion);
				} else {
					tfjAppInfo.append("OTHER" + "|" + appVersion);
				}
				tfjAppInfo.append("|TTF");
				jsonObj.put("appInfo", tfjAppInfo);
				// requestData is only replaced after every put succeeds; a JSONException leaves
				// the previous value in place.
				requestData = jsonObj.toString();
				AppLog.debug("");
			} catch (JSONException e) {
				AppLog.error("creatDATA--IC-" + e);
			}
		} else {
			// This branch catches every Exception, not only JSONException.
			try {
				String pin = TextUtils.isEmpty(track2) ? "" : track2;
				jsonObj.put("posCati", AppContext
						.getTerminalCode());
				jsonObj.put("shopNo", AppContext.getSecurityCode());
				jsonObj.put("pin", pin);
				jsonObj.put("ICFlag", ICFlag);
				jsonObj.put("amount", AppContext.transAmount);
				// track2 and random are filled from AppContext.deviceVersionFlag and
				// deviceNameFlag, not from the method's track2 argument.
				jsonObj.put("track2", AppContext.deviceVersionFlag);
				jsonObj.put("uuid",AppContext.getBankUid());
				jsonObj.put("TLV", "");
				//经纬度--如果为空传空字符串
				if(TextUtils.isEmpty(AppContext.getLoginDate())){
					jsonObj.put("loc", "");
				}else{
					jsonObj.put("loc", AppContext.getLoginDate());
				}
				jsonObj.put("mcc",AppContext.appTagValue);
				jsonObj.put("random", AppContext.deviceNameFlag);
				
				String mccCode = AppContext.getIndustryCode();
				String industryCode = AppContext.getMccCode();
				if((!TextUtils.isEmpty(mccCode)) && (!TextUtils.isEmpty(industryCode))){
					jsonObj.put("mccCode", mccCode);
					jsonObj.put("industryCode",industryCode);
				}else if (TextUtils.equals("S", AppContext.getVipFlag())) {
					jsonObj.put("vip","S");
				} else if (TextUtils.equals("Y", AppContext
						.getVipFlag())) {
					jsonObj.put("vip","Y");
				}
				if (!TextUtils.isEmpty(AppContext
						.getProductType())) {
					jsonObj.put("industryCode", AppContext
							.getProductType());
				}
				
				// 手机imei码/手机型号/APP版本
				jsonObj.put("phoneImei", AppContext.getTfjDeviceUid());
				String deviceType = Build.MODEL;
				StringBuffer tfjAppInfo = new StringBuffer();
				tfjAppInfo.append("Android|");
				String appVersion = AppContext.appVersionName;
				if(! TextUtils.isEmpty(deviceType)){
					tfjAppInfo.append(deviceType+"|"+appVersion);
				}else{
					tfjAppInfo.append("OTHER"+"|"+appVersion);
				}
				tfjAppInfo.append("|TTF");
				jsonObj.put("appInfo",tfjAppInfo);
				
				requestData = jsonObj.toString();
			} catch (Exception e) {
				AppLog.error("creatDATA-MR--" + e);
			}
		}
		
	}
	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondsLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);

		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(BBPOSTrading_bt.this);
	}

	/**
	 * Posts the form on its own thread and reports back with code 100 and the parsed result, 32
	 * and the WSError, or -100 with no object.
	 */
	private void sendTransaction() {
		new Thread() {
			@Override
			public void run() {
				try {
					// 表单数据
					Map<String, String> map = new HashMap<String, String>();
					map.put("oc", AppContext.getOcValue());

					map.put("pm", AppContext.getTfjDeviceUid());
					
					map.put("lk", AppContext.getLkValue());
					
					// The da field carries the JSON built by buildRequestData.
					map.put("da", requestData);
					// lk is passed to HttpUtil.post as well as placed in the form.
					String str = HttpUtil.post(map, AppContext.getLkValue(),
							"https://v.payment.example/mes/bb/tr");
					BBPOSTransResult result = JsonResponseParser
							.parseBbposTrans(str);
					MessageSender.send(resultHandler, 100,
							result);
				} catch (WSError err) {
					// 异常
					MessageSender.send(resultHandler, 32, err);
				} catch (Exception e) {
					// 异常
					AppLog.error("final err,", e);
					// The -100 case never reads msg.obj, so no object is attached.
					MessageSender.send(resultHandler, -100);
				}
			}
		}.start();
	}
	
	/**
	 * With GPS on, it shows a non-cancellable progress dialog and starts LocationHelper; with GPS
	 * off, it offers only a dialog whose button closes the activity.
	 */
	private void requestLocation() {
		if (Settings.Secure.isLocationProviderEnabled(getContentResolver(),
				"gps")) {
			final LocationData locData = new LocationData();

			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					// Cancel from the progress dialog posts 10000; 10001 takes the same path.
					// Tracking is stopped and the activity finishes even if stopTracking throws.
					case 10000:
					case 10001:
						try {
							helper.stopTracking();
						} catch (Exception e) {
						} finally {
							finish();
						}
						break;
					}
				}
			};

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.location_title));
			dialog.setMessage(getResources().getString(R.string.location_ing));

			String btnStr = getResources().getString(R.string.btn_cancel);
			// setCancelable(false) blocks back-press dismissal, so the dialog's cancel button is
			// the only way out before a fix arrives.
			dialog.setCancelable(false);
			dialog.setButton(ProgressDialog.BUTTON_POSITIVE, btnStr,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							Message msg = new Message();
							msg.what = 10000;
							handler.sendMessage(msg);
						}
					});
			dialog.show();

			helper = new LocationHelper(this, new LocationCallback() {

				@SuppressLint("DefaultLocale")
				@Override
				public void onLocationReceived() {

					dialog.dismiss();

					// LocationHelper reports through the "lefulocation" preferences, and
					// "islocation" equal to "y" marks a usable fix.
					SharedPreferences locationSp = getSharedPreferences(
							"lefulocation", Context.MODE_PRIVATE);
					String tempLatitude = locationSp.getString("latitude", "");
					String tempLontitude = locationSp
							.getString("longitude", "");

					String islocation = locationSp
							.getString("islocation", "");

					if (islocation.equals("y")) {
						// 定位成功
						locData.longitude = tempLatitude;
						locData.latitude = tempLontitude;

						// Clearing the flag stops this fix from counting as fresh on the next
						// request.
						helper.saveLocationPref("islocation", "");
						// 成功后将其置空
						double lontitude = Double
								.parseDouble(locData.longitude);
						double latitude = Double
								.parseDouble(locData.latitude);

						// The stored string is "T", then the value held in locData.longitude, "|",
						// then locData.latitude, each to five decimals, so 1.5 and 2.25 give
						// "T1.50000|2.25000".
						String locationLP = "T"
								+ String.format("%.5f", lontitude) + "|"
								+ String.format("%.5f", latitude);
						AppLog.debug("## latitude,lontitude: " + locationLP);
						AppContext.saveLocation(BBPOSTrading_bt.this,
								locationLP);
						// Hands control back to the main handler, which rebuilds the request and
						// starts trading.
						MessageSender.send(resultHandler, 800);
					} else {
						// On a failed fix the alert's button does nothing, so the activity stays
						// open with no timer running and no request sent.
						new AlertDialog.Builder(BBPOSTrading_bt.this)
								.setCancelable(false)
								.setTitle(
										getResources().getString(
												R.string.location_title))
								.setMessage(
										getResources().getString(
												R.string.location_failture))
								.setNegativeButton(R.string.btn_cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
											}

										}).show();
						return;
					}
				}
			});
		} else {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							getResources().getString(R.string.location_title))
					.setMessage(
							getResources().getString(R.string.location_gps_tip))
					.setPositiveButton(
							getResources().getString(R.string.gps_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Continue opens ConsumeScreen for a new swipe, logs a tracking event and closes this
		// screen.
		case R.id.swipe_continue:
			startActivity(new Intent(BBPOSTrading_bt.this,
					ConsumeScreen.class));
			CommonUtils.trackEvent(DeviceModel.M1210);
			finish();
			break;
		}
	}
}
