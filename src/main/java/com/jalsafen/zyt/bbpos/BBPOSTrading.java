/*
 * Runs one card payment, from the card data handed over by the previous screen up to the signature
 * screen. onCreate turns the intent extras into a JSON request string, then either fetches a
 * location first or calls startTransaction directly. The location path ends by posting message 800
 * to resultHandler, which rebuilds the request and starts the transaction. startTransaction checks
 * network and device state, starts a 60-second TimeoutTimer and sends the request from a worker
 * thread, and every outcome returns to resultHandler as a message code. An approved reply rebuilds
 * the signature field and hands off to BBPOSSign, while most failures go through showError, which
 * stops the timer and switches the screen to its failure state.
 */
package com.jalsafen.zyt.bbpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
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
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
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
 * BBPOSTrading
 * BBPOS付款
 */

public class BBPOSTrading extends Activity implements View.OnClickListener{
	/**
	 * Views of transaction_layout, looked up once in initViews; showError and TimeoutTimer change
	 * them, so they are only touched from main-thread callbacks.
	 */
	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabelView;
	private Button swipeContinueButton;
	
	private TextView failLabelView;
	private TextView failReasonView;
	
	/**
	 * Whether a transaction is in progress; startTransaction sets it true before sending and each
	 * stop path sets it false.
	 */
	private boolean transacting = true;
	/**
	 * Created anew by each startTransaction call, including the restart from message 800;
	 * showError and its own onFinish cancel it.
	 */
	private TimeoutTimer timeoutTimer;
	/**
	 * JSON request body from buildRequestData, sent as the da parameter; it stays null if building
	 * the JSON throws on the first call.
	 */
	private String requestData = null;
	/**
	 * Taken from the approved reply's externalId and passed to the sign screen, alone and after
	 * settlementDate as uniqueSrc.
	 */
	private String retrievalReference;
	// 清算日
	private String settlementDate;
	// 卡类型
	private String cardType = "";
	// PBOC签名域
	private String field55ForSign;
	/**
	 * Kept in a field so the location handler's cancel path can stop tracking.
	 */
	private LocationHelper locationHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		initViews();
		
		// pinData carries the chip TLV data, pinblock the PIN block, and ICFlag is "Y" for a chip
		// card; field55ForSign is replaced later by buildField55.
		String tlv = getIntent().getStringExtra("pinData");
		String pin = getIntent().getStringExtra("pinblock");
		this.cardType = getIntent().getStringExtra("ICFlag");
		this.field55ForSign = getIntent().getStringExtra("field55ForSign");
		// The TLV, PIN block and signature field are masked in this log line.
		AppLog.debug("FLOSG---" + this.cardType + "-----TLV----***"+"----PINBLOK---"+(TextUtils.isEmpty(pin) ? "" : "******")+"field55ForSign---***");
		// The request is built before the location check so the direct path can send at once; the
		// location path rebuilds it later because loc is read at build time.
		buildRequestData(this.cardType,pin,tlv);
		
		// An empty stored location means one must be fetched first; requestLocation ends by
		// posting 800, which restarts from buildRequestData.
		if(TextUtils.isEmpty(AppContext.getLoginDate().trim())){
			// 请求地理位置信息
			requestLocation();
		}else{
			startTransaction();
		}
	}
	
	/**
	 * startTransaction:发起交易
	 * @return: void 		返回类型
	 */
	private void startTransaction(){
		// The checks run in the order network, device, location, and each failure stops here with
		// transacting false. With all three present, the send runs off the main thread and its
		// result returns through resultHandler.
		if(CommonUtils.isNetworkConnected(this)){
			if (AppContext.deviceConnected) {
				// 60000 ms in total with 1000 ms ticks, so the countdown runs from 59 down to 0
				// seconds.
				timeoutTimer = new TimeoutTimer(60000, 1000);
				timeoutTimer.start();
				transacting = true;
				// isLocationValid judges the stored location string; without a valid one the
				// screen closes with a toast instead of sending.
				boolean hasLoc = CommonUtils.isLocationValid(AppContext.getLoginDate());
				// 无位置信息时不允许交易
				if(!hasLoc){
					transacting = false;
					CommonUtils.showToast(this, getString(R.string.location_failed_tip));
					finish();
				}else{
					// sendTransactionRequest starts its own thread, so this one only launches it;
					// an exception while launching is reported as message -100.
					new Thread() {
						public void run() {
							try {
								sendTransactionRequest();
							} catch (Exception e) {
								MessageSender.sendMessage(resultHandler, -100,":bbposE45");
							}
						}
					}.start();
				}
			} else {
				transacting = false;
				showError(getString(R.string.device_out));
			}
		}else{
			transacting = false;
			showError(getString(R.string.network_not_connected));
		}	
	}
	
	
	/**
	 * 显示错误信息
	 * 
	 * @param msg 显示错误信息
	 */
	private void showError(String msg) {
		// A null or empty message is replaced by a fixed failure text, so the reason field is not
		// left blank.
		if(TextUtils.isEmpty(msg)){
			msg = "交易失败 server err";
		}
		// Cancelling the timer here stops a later onFinish from showing a timeout over this
		// message.
		AppContext.firstRunFlag = true;
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		this.transacting = false;
		// Hides the countdown and shows the wrong icon, the fail reason and the continue button,
		// whose click returns to the consume screen.
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		swipeContinueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);

		titleView.setText(getString(R.string.transaction_error));
		swipeContinueButton.setText(R.string.btn_continue_swipe);
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(msg);
	}

	/**
	 * buildRequestData:组装交易发送后台参数
	 * @param iCFlag
	 * @param pin
	 * @param tlv
	 * @return: void 		返回类型
	 */
	@SuppressWarnings("static-access")
	private void buildRequestData(String iCFlag,String pin,String tlv){
		// Both branches send the terminal code, shop number, PIN block (empty when absent),
		// ICFlag, amount, uuid, loc and mcc. "Y" adds the raw TLV. Any other flag, null included,
		// sends an empty TLV plus track2 and random taken from AppContext device flags. On an
		// exception, requestData keeps its previous value.
		JSONObject json = new JSONObject();
		if("Y".equals(iCFlag)){
			try {
				json.put("posCati", AppContext.getTerminalCode());
				json.put("shopNo", AppContext.getSecurityCode());
				json.put("pin", TextUtils.isEmpty(pin) ? "" : pin);
				json.put("ICFlag", iCFlag);
				json.put("TLV", tlv);
				// loc is the stored location string at build time, or empty when none is stored
				// yet.
				json.put("loc", TextUtils.isEmpty(AppContext.getLoginDate()) ? "" : AppContext.getLoginDate());
				json.put("uuid", AppContext.getBankUid());
				json.put("mcc", AppContext.appTagValue);
				json.put("amount",AppContext.transAmount);
				
				requestData = json.toString();
				AppLog.debug("");
			} catch (JSONException e) {
				AppLog.error("creatDATA--IC-" + e);
			}
		}else{
			try {
				String pinBlock = TextUtils.isEmpty(pin) ? "" : pin;
				json.put("posCati", AppContext.getTerminalCode());
				json.put("shopNo", AppContext.getSecurityCode());
				json.put("pin", pinBlock);
				json.put("ICFlag", iCFlag);
				json.put("amount", AppContext.transAmount);
				json.put("track2",AppContext.deviceVersionFlag);
				json.put("uuid", AppContext.getBankUid());
				json.put("TLV","");
				json.put("loc", TextUtils.isEmpty(AppContext.getLoginDate()) ? "" : AppContext.getLoginDate());
				json.put("mcc", AppContext.appTagValue);
				json.put("random", AppContext.deviceNameFlag);
				requestData = json.toString();
			} catch (Exception e) {
				AppLog.error("creatDATA-MR--" + e);
			}
		}
		
	}
	
	/**
	 * Rebuilds a fixed-order TLV string from the chip data, with the tags 9F26, 95, 4F, 5F34, 9B,
	 * 9F36, 82, 9F37 and 50. A present tag is written as tag, byte length in two hex digits, then
	 * value. An absent tag gets length 00 and no value, so all nine appear unless something
	 * throws. Most lengths are constants, whatever the actual value length. On any exception the
	 * result is an empty string.
	 */
	private String buildField55(String source) {
		String field55 = "";
		try {
			StringBuilder sb = new StringBuilder();
			
			Map<String,TlvEntry2> tlvMap = TlvParser2.parseToMap(source);
			
			TlvEntry2 entry = tlvMap.get("9F26");
			if (entry != null) {
				sb.append("9F2608").append(entry.getValue());
			} else {
				sb.append("9F2600");
			}
			
			entry = tlvMap.get("95");
			if (entry != null) {
				sb.append("9505").append(entry.getValue());
			} else {
				sb.append("9500");
			}
			
			entry = tlvMap.get("4F");
			if (entry != null) {
				String value = entry.getValue();
				// The 4F value is hex-encoded character by character, and the length is then taken
				// from the hex text. For example, "AB" becomes "4142", which is 2 bytes, so
				// the length is "02".
				value = IsoUtils.bytesToHex(value.getBytes());
				String len = Integer.toHexString(value.length() / 2).toUpperCase();
				len = IsoUtils.padLeftZeros(len, 2);
				sb.append("4F").append(len).append(value);
			} else {
				sb.append("4F00");
			}
			
			entry = tlvMap.get("5F34");
			String value = entry != null ? entry.getValue() : null;
			if (value != null) {
				// Zero-padded on the left to four characters, so "1" becomes "0001", matching the
				// declared 2-byte length.
				value = IsoUtils.padLeftZeros(value, 4);
				sb.append("5F3402").append(value);
			} else {
				sb.append("5F3400");
			}
			
			entry = tlvMap.get("9B");
			value = entry != null ? entry.getValue() : null;
			if (value != null) {
				sb.append("9B02").append(value);
			} else {
				sb.append("9B00");
			}
			
			entry = tlvMap.get("9F36");
			if (entry != null) {
				sb.append("9F3602").append(entry.getValue());
			} else {
				sb.append("9F3600");
			}
			
			entry = tlvMap.get("82");
			if (entry != null) {
				sb.append("8202").append(entry.getValue());
			} else {
				sb.append("8200");
			}
			
			entry = tlvMap.get("9F37");
			if (entry != null) {
				sb.append("9F3704").append(entry.getValue());
			} else {
				sb.append("9F3700");
			}
			
			// The value is appended as-is, and its length is the byte count rounded up from the
			// text length. A 7-character value gives 7/2+1 = 4, written "04"; a 10-character value
			// gives 5, written "05".
			entry = tlvMap.get("50");
			if (entry != null) {
				value = entry.getValue();
				int len = value.length();
				// 换算为byte的真实长度位数
				len = len % 2 == 0 ? len/2 : len/2 +1;
				String lenLeftZero = Integer.toHexString(len).toUpperCase();
				lenLeftZero = IsoUtils.padLeftZeros(lenLeftZero, 2);
				sb.append("50").append(lenLeftZero).append(value);
			} else {
				sb.append("5000");
			}
			
			field55 = sb.toString();
		} catch (Exception e) {
			AppLog.error("TC value error data:" + source);
		}
		
		AppLog.debug("field55 for sign:" + field55);
		// Overwrites the field, so the value from the intent is replaced by this rebuilt form
		// before it reaches the sign screen.
		this.field55ForSign = field55;
		return field55;
	}
	
	
	/**
	 * initViews:初始化控件
	 * @return: void 		返回类型
	 */
	private void initViews(){
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		swipeContinueButton = (Button) findViewById(R.id.swipe_continue);
		failLabelView = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		swipeContinueButton.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View view){
		// Continue opens the consume screen for a new card, selects DeviceModel.M1210 and closes
		// this screen.
		switch (view.getId()) {
		case R.id.swipe_continue:
			Intent startTran = new Intent(BBPOSTrading.this,ConsumeScreen.class);
			startActivity(startTran);
			CommonUtils.setCurrentDevice(DeviceModel.M1210);
			finish();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * sendTransactionRequest:发送交易请求
	 * @return: void 		返回类型
	 */
	private void sendTransactionRequest(){
		// Posts the login values oc, pm and lk with the request body as da, and the lk value is
		// also HttpUtil.post's second argument. A parsed reply goes to resultHandler as 100, a
		// WSError as 32 carrying the error, and anything else as -100.
		new Thread(){
			public void run(){
				try {
					Map<String,String> paramMap = new HashMap<String,String>();
					paramMap.put("oc", AppContext.getOcValue());
					paramMap.put("pm", AppContext.getTfjDeviceUid());
					paramMap.put("lk", AppContext.getLkValue());
					paramMap.put("da", requestData);
					String postResult = HttpUtil.post(paramMap, AppContext.getLkValue(),"https://v.pay.example/mes/bb/tr");
					BBPOSTransResult tr = JsonResponseParser.parseBbposTrans(postResult);
					MessageSender.sendMessage(resultHandler, 100, tr);
				} catch (WSError e) {
					MessageSender.sendMessage(resultHandler, 32, e);
				} catch (Exception e) {
					AppLog.error("final err,", e);
					MessageSender.sendMessage(resultHandler, -100);
				}
			}
		}.start();
	}
	
	/**
	 * Created on the main thread with the activity, so its messages run there and may update
	 * views. The codes are 800 for a restart after location, 100 for a server reply, 32 for a
	 * server error and -100 for a request failure.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 800:// 重新发起交易
				// Rebuilds the request from the same intent extras, so loc picks up the location
				// saved just before this message.
				buildRequestData(cardType, getIntent().getStringExtra("pinblock"),
						getIntent().getStringExtra("pinData"));
				startTransaction();
				break;

			case 100:// 交易成功或者失败
				BBPOSTransResult result = (BBPOSTransResult) msg.obj;
				String resultcode = result.resultcode;
				String showSuccsessMsg = "";
				// Only resultcode "00" together with responseCode "00" counts as approved; any
				// other resultcode shows the code and its message directly.
				if ("00".equals(resultcode)) {
					if ("00".equals(result.responseCode)) {
						// The rebuilt field55ForSign, not the intent's original, is what the sign
						// screen receives.
						buildField55(field55ForSign);
						AppContext.tradeCount++;
						AppContext.tradeSucceeded = true;
						retrievalReference = result.externalId;
						AppLog.debug("retrievalReferenceNumber---="	+ retrievalReference);
						settlementDate = result.dateSettlement;
						AppLog.debug("BBPOS-TRANS_SUCC-------");
						
						Intent intent = new Intent(BBPOSTrading.this,BBPOSSign.class);
						intent.putExtra("retrievalReferenceNumber", retrievalReference);
						// Concatenates settlementDate then retrievalReference with no separator.
						intent.putExtra("uniqueSrc", settlementDate+ retrievalReference);
						intent.putExtra("field55ForSign",field55ForSign);
						intent.putExtra("card_type", cardType);
						startActivity(intent);
						finish();
						
					} else {
						if (!TextUtils.isEmpty(result.exCode)) {
							AppLog.debug("result.exCode---" + result.exCode);
							// exCode "08" opens the initialization screen and finishes; showError
							// below still runs with an empty message, which becomes the default
							// failure text.
							if("08".equals(result.exCode)){
								Intent reInit = new Intent(BBPOSTrading.this,InitializationBBPOS.class);
								startActivity(reInit);
								finish();
							}else{
								// The message is looked up first by exCode in AppContext.paramMap,
								// then falls back to the response-code text from appRouter.
								showSuccsessMsg = AppContext.paramMap.get(result.exCode);
								if(TextUtils.isEmpty(showSuccsessMsg)){
									// 按响应码取交易失败的错误信息
									showSuccsessMsg = AppContext.appRouter.getErrorMessage(result.responseCode, ErrorCategory.TRANS);
								}
							}
						} else {
							showSuccsessMsg = AppContext.appRouter.getErrorMessage(result.responseCode, ErrorCategory.TRANS);
						}
						showError(msg.obj == null ? "" : showSuccsessMsg);
					}
				} else {
					showError(result.resultcode + ":"
							+ result.resultMsg);
				}
				break;

			case -100:// 请求异常
				// Only a toast is shown; the screen keeps counting down until TimeoutTimer shows
				// the timeout error.
				CommonUtils.showToast(BBPOSTrading.this, "交易失败E00");
				break;
			case 32:
				// The WSError's message becomes the failure reason.
				showError(((WSError) msg.obj).getMessage());
				break;
			}
		}
	};
	
	
	
	
	/**
	 * requestLocation:请求位置信息
	 */
	private void requestLocation(){
		// With GPS off, a non-cancelable dialog explains it and its button closes the screen, so
		// no location is requested.
		if(!Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER)){
			new AlertDialog.Builder(this).setCancelable(false)
			.setTitle(getResources().getString(R.string.location_title))
			.setMessage(getResources().getString(R.string.location_gps_tip))
			.setPositiveButton(getResources().getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
		}else{
			final LocationData locationData = new LocationData();
			// Both 10000 (cancel pressed) and 10001 stop tracking and close the screen; a failure
			// to stop is ignored so finish still runs.
			final Handler locHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 10000:
					case 10001:
						try{
							locationHelper.stopTracking();
						}catch(Exception e){
							// 忽略
						}finally {
							finish();
						}
						break;
					}
				}
				
			};
			final ProgressDialog dialog =  new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.location_title));
			dialog.setMessage(getResources().getString(R.string.location_ing));
			String locMsg = getResources().getString(R.string.btn_cancel);
			// Non-cancelable, so the only way out is the button, which stops tracking through
			// locHandler.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, locMsg,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 通知handler停止定位线程
					Message msg = new Message();
					msg.what = 10000;
					locHandler.sendMessage(msg);
				}
			});
			dialog.show();
			// The callback runs when the helper reports; it reads the coordinates back from
			// preferences, where an islocation value of "y" marks a successful fix.
			locationHelper = new LocationHelper(this, new LocationCallback() {
				@SuppressLint("DefaultLocale") 
				@Override
				public void onLocationReceived() {
					dialog.dismiss();
					SharedPreferences preferencesLogin = getSharedPreferences("lefulocation",0);
					String latitude = preferencesLogin.getString(
							"latitude", "");
					String longitude = preferencesLogin.getString(
							"longitude", "");
					// 如果位置正常赋值成功
					String isLocation = preferencesLogin.getString("islocation", "");
					if(isLocation.equals("y")){
						locationData.longitude=latitude;
						locationData.latitude=longitude;
						locationHelper
								.saveLocationPref("islocation","");
						double lon = Double
								.parseDouble(locationData.longitude);
						double lat = Double
								.parseDouble(locationData.latitude);
						// Builds the stored location string: values parsed as 1.5 and 2.25 become
						// "T1.50000|2.25000".
						String loc = "T"+ String.format("%.5f", lon) 
								+ "|" + String.format("%.5f", lat);
						AppLog.debug("## latitude,lontitude: "+loc);
						AppContext.saveLocation(BBPOSTrading.this, loc);
						// Message 800 makes resultHandler rebuild the request with this location
						// and start the transaction.
						MessageSender.sendMessage(resultHandler, 800);
					}else {
						// Without a fix only a notice is shown, and its button does nothing; the
						// progress dialog is already dismissed and no transaction starts.
						new AlertDialog.Builder(BBPOSTrading.this).setCancelable(false)
								.setTitle(getResources().getString(R.string.location_title))
								.setMessage(getResources().getString(R.string.location_failture))
								.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,
											int which) {}
								}).show();
					}
				}
			});
		}
	}
	
	
	/**
	 * Counts down the 60 seconds set by startTransaction, showing the whole seconds left in
	 * secondView; reaching zero shows the timeout error.
	 */
	class TimeoutTimer extends CountDownTimer {
		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			secondView.setText("0");
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59999 ms shows 59.
			long sec = millisUntilFinished / 1000;
			secondView.setText("" + sec);
		}
	}

}
