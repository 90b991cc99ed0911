/*
 * Runs one mobile-recharge payment as an Android screen and shows its result. onCreate either
 * calls startTrade at once or, when the stored login date is blank, first obtains a GPS fix in
 * checkLocation and then posts 800 to handler. startTrade starts a 60 s countdown and a worker
 * thread that builds an ISO 8583 request in sendTradeRequest, sends it and reports through handler
 * message codes that select showSuccess or showFailure. While the message is built, convert waits
 * on the shared mac and oldMac fields, which PosListener.e(String) fills from the card device's
 * callback.
 */
package com.jalsafen.zyt.qpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.MobileRechargeHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.location.LocationCallback;
import com.jalsafen.zyt.location.LocationData;
import com.jalsafen.zyt.location.LocationHelper;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 手机充值交易发送
 */
public class QPMRTrading extends Activity implements View.OnClickListener,
		TextConverter {

	/**
	 * The "ing" panel stays visible while the trade runs. showSuccess and showFailure hide it and
	 * reveal the result panel in its place.
	 */
	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	/**
	 * onTick refreshes this label with the remaining whole seconds, and onFinish sets it to "0".
	 */
	private TextView countdownText;
	private TextView resultText;

	/**
	 * Created fresh in each startTrade call with 60000 ms and 1000 ms ticks. It stays null when
	 * the network or device check fails, so every cancel call is null-guarded.
	 */
	private TradeTimer countdownTimer;

	/**
	 * Shared between convert on the worker thread and PosListener.e(String) on the callback side.
	 * convert clears both, and the callback later sets oldMac to the device's answer.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Starts true, so the back key is refused until a result, failure or handler message clears
	 * it. onKeyDown reads it to decide between warning the user and leaving.
	 */
	private boolean tradeRunning = true;

	// 位置工具类
	private LocationHelper locationHelper;

	// qpos监听
	private com.dspread.xpos.a_2.j posListener = new PosListener();

	/**
	 * 初始化窗体
	 */
	private void initViews() {
		// These views are looked up before onCreate picks its path, because both startTrade
		// failures and checkLocation rely on them being set.
		ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.sjcz_result_001);

		// 刷卡支付继续、返回
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * 开始交易
	 */
	private void startTrade() {

		// 判断网络
		if (CommonUtils.isNetworkConnected(QPMRTrading.this)) {

			// 判断设备
			if (CommonUtils.isDeviceReady(DeviceModel.Qpos)) {

				// 交易超时
				countdownTimer = new TradeTimer(60 * 1000, 1000);
				// The timer and the flag are set before the worker thread starts, so the countdown
				// and the back-key lock already apply while the request is being built and sent.
				countdownTimer.start();
				tradeRunning = true;

				// 发送交易
				new Thread() {
					public void run() {
						try {
							// sendTradeRequest catches its own exceptions and reports them through
							// handler. The catch below only sees what escapes from it, and posts
							// -1 with the fixed text ":E45".
							sendTradeRequest();
						} catch (Exception e) {
							MessageSender.sendMessage(handler, -1,
									":E45");
						}
					}
				}.start();

			} else {

				// 设备未就绪
				tradeRunning = false;
				// The trade is abandoned before any timer or thread is created, so the screen
				// jumps straight to the failure panel.
				showFailure(getString(R.string.device_out));
			}
		} else {

			// 无网络提示
			tradeRunning = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 异常
	 * 
	 * @param msg
	 */
	private void showFailure(String msg) {

		// Clears the running flag and stops the countdown, so a failure shown by the handler is
		// not later overwritten by the timeout text from onFinish.
		tradeRunning = false;
		if (countdownTimer != null)
			countdownTimer.cancel();

		// 页面变化
		ingLayout.setVisibility(RelativeLayout.INVISIBLE);
		resultLayout.setVisibility(RelativeLayout.VISIBLE);

		// 提示内容
		if (TextUtils.isEmpty(msg))
			msg = "";
		// A null or empty detail becomes "" first, so the cz_result_failed format string always
		// gets a non-null argument.
		msg = getString(R.string.cz_result_failed, msg);
		resultText.setText(msg);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 发送交易请求
	 */
	private void sendTradeRequest() {

		try {
			// 创建UnionPayBean
			UnionPayBean unionPayBean = new UnionPayBean();

			// When the flag equals the fixed F string, only entry mode 022 is set. Otherwise the
			// flag value itself goes in as the PIN, together with entry mode 021 and the fixed
			// security-control string.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) { // 免密
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}
			unionPayBean.setAmount(AppContext.tradeAmount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.deviceVersionFlag);
			unionPayBean.setRetrievalReferenceNumber(AppContext.orderId);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
			unionPayBean.setAdditionalData48(AppContext.rechargePhone);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			// 套装数据
			Iso8583Message message = new Iso8583Message();
			message.setUnionPay(unionPayBean);

			// 打包iso8583报文
			message.setIsoData(TransType.MOBILE_CHARGE);
			// The activity is passed as the TextConverter argument, so convert, with its device
			// round trip of up to about 20 s, may run during this build on the worker thread.
			byte[] sendData = MessageBuilder.buildMessage(message, this);
			AppLog.debug("sendData length:" + sendData.length);

			// 创建RequestTransBean
			RequestTransBean requestBean = new RequestTransBean();

			// 设置必要信息
			requestBean.field5 = AppContext.getTfjDeviceUid();
			// These session values come from AppContext, and the packed ISO bytes travel as the
			// request's data.
			requestBean.loginKey = AppContext.getLkValue();
			requestBean.macKey = AppContext.getMkValue();
			requestBean.operatorCode = AppContext.getOcValue();
			requestBean.setData(sendData);

			// 发送数据
			AppLog.debug("ccpb trading send..");
			MobileRechargeHandler rechargeHandler = new MobileRechargeHandler();
			// This is a blocking network call on the worker thread. A SocketCoreException from it
			// lands in the -2 branch below.
			ResponseTransBean responseTransBean = rechargeHandler.send(requestBean);
			AppLog.debug("mobile recharge trading receive,responseTransBean.responseCode:"
					+ responseTransBean.responseCode);
			// Two layers of codes are checked. The transport code must be "00" before the ISO 8583
			// reply is parsed and its own response code is examined.
			if ("00".equals(responseTransBean.responseCode)) {

				UnionPayBean response = Iso8583Parser.parse(
						responseTransBean.msg8583, this);
				// Inner "00" posts 0 for the success screen, and "A0" restarts device
				// initialization. Any other code is looked up in the RCG error category and shown
				// as a -1 failure.
				if ("00".equals(response.responseCode)) {
					// 成功
					this.handler.sendEmptyMessage(0);

				} else if ("A0".equals(response.responseCode)) {
					// 重新初始化设备
					startActivity(new Intent(this, QPInitializationQpos.class));
					// The activity is closed right after the initialization screen is launched, so
					// no result is posted to handler for this branch.
					finish();

				} else {
					// 失败
					String msgFromServer = AppContext.appRouter.getErrorMessage(
							response.getResponseCode(),
							ErrorCategory.RCG);
					// The looked-up text becomes msg.obj, which the -1 case in handler casts back
					// to a String.
					MessageSender.sendMessage(this.handler, -1, msgFromServer);
				}

			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// mac校验错误
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));

			} else if ("10".equals(responseTransBean.responseCode)) {
				// 超时
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_trade_time_out));

			} else if ("08".equals(responseTransBean.responseCode)) {
				// 重新初始化设备
				startActivity(new Intent(this, QPInitializationQpos.class));
				finish();

			} else {
				// 其他失败
				MessageSender.sendMessage(handler, -1,
						getString(R.string.error_trade_time_out));
			}

		} catch (SocketCoreException e) {
			// 网络超时
			MessageSender.sendMessage(handler, -2);
		} catch (ItemIndexException e) {
			// ItemIndexException carries an index. Index 1 maps to the phone-MAC message (-6), and
			// every other index maps to the 8583-MAC message (-7).
			if (1 == e.index) {
				// phone mac错误处理
				MessageSender.sendMessage(handler, -6);
			} else {
				// 8583 mac错误处理
				MessageSender.sendMessage(handler, -7);
			}
		} catch (Exception e) {
			// 其他异常
			MessageSender.sendMessage(handler, -1,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 页面显示-交易成功
	 */
	private void showSuccess() {

		// Mirrors showFailure: it stops the countdown and swaps panels, but uses the fixed success
		// text and the orange style.
		tradeRunning = false;
		if (countdownTimer != null)
			countdownTimer.cancel();

		// 页面变化
		ingLayout.setVisibility(RelativeLayout.INVISIBLE);
		resultLayout.setVisibility(RelativeLayout.VISIBLE);

		// 提示内容
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 检查是否要上传地理位置
	 */
	private void checkLocation() {

		// 判断GPS状态
		if (Settings.Secure.isLocationProviderEnabled(getContentResolver(),
				"gps")) {

			// Final so that the location callback below can fill it in. It only holds the two
			// coordinate strings read from preferences.
			final LocationData ld = new LocationData();

			// 动态提示对话框
			final Handler mshandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Only the dialog's cancel button posts 10000 here, and 10001 is handled the
					// same way. Tracking is stopped, and the screen closes even if stopTracking
					// throws.
					switch (msg.what) {
					case 10000:
					case 10001:
						try {
							// 停止定位并关闭页面
							locationHelper.stopTracking();
						} catch (Exception e) {
						} finally {
							QPMRTrading.this.finish();
						}
						break;
					}
				}
			};
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(this.getResources().getString(R.string.location_title));
			dialog.setMessage(this.getResources().getString(R.string.location_ing));
			// 取消
			String cancel = this.getResources().getString(R.string.btn_cancel);
			// With cancelable false, the back key cannot dismiss the progress dialog. Leaving
			// works only through the cancel button.
			dialog.setCancelable(false);
			dialog.setButton(ProgressDialog.BUTTON_POSITIVE, cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Message m = new Message();
							m.what = 10000;
							mshandler.sendMessage(m);
						}
					});
			dialog.show();

			// 执行定位
			locationHelper = new LocationHelper(this,
					new LocationCallback() {
						@Override
						@SuppressLint("DefaultLocale")
						public void onLocationReceived() {
							// The progress dialog is dismissed before the stored flag is checked,
							// so it closes whether or not a position was obtained.
							dialog.dismiss();
							// 如果成功获取到地理位置信息，开始交易
							SharedPreferences sp = QPMRTrading.this
									.getSharedPreferences("lefulocation",
											MODE_PRIVATE);
							String latitude = sp.getString("latitude", "");
							String longitude = sp.getString("longitude", "");
							String islocation = sp.getString("islocation", "");
							// The helper signals success by storing "y" under islocation. The flag
							// is cleared after use so a later screen does not reuse a stale fix.
							if (islocation.equals("y")) {
								ld.longitude = latitude;
								ld.latitude = longitude;
								// 清空islocation
								locationHelper.saveLocationPref("islocation", "");
							} else {
								// 未获取位置信息
								tradeRunning = false;
								new AlertDialog.Builder(QPMRTrading.this)
										.setCancelable(false)
										.setTitle(QPMRTrading.this.getResources()
												.getString(R.string.location_title))
										.setMessage(
												QPMRTrading.this
														.getResources()
														.getString(
																R.string.location_failture))
										.setNegativeButton(
												R.string.btn_cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface,
															int i) {
													}
												}).show();
								// Returning here means 800 is never posted, so no trade starts.
								// tradeRunning is already false, so the back key can leave the
								// screen.
								return;
							}

							// 保留5位小数
							double lon = Double.parseDouble(ld.longitude);
							double lat = Double.parseDouble(ld.latitude);
							// Each coordinate is rounded to five decimals, e.g. 116.397128 becomes
							// "116.39713".
							String longitudeText = String.format("%.5f", lon);
							String latitudeText = String.format("%.5f", lat);
							// 经|纬度
							String latinlongidx = "T" + longitudeText + "|"
									+ latitudeText;
							AppLog.debug("## latitude,lontitude: " + latinlongidx);
							// The value stored is "T", the first formatted number, "|", then the
							// second, e.g. "T116.39713|39.90923". After this, 800 is posted so
							// that handler calls startTrade.
							AppContext.savePreferenceString(
									QPMRTrading.this, latinlongidx);

							// 可以交易了
							MessageSender.sendMessage(handler, 800);
						}
					});
		} else {
			// GPS未开启，提示后关闭页面
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(this.getResources().getString(R.string.location_title))
					.setMessage(
							this.getResources().getString(R.string.location_gps_tip))
					.setPositiveButton(this.getResources().getString(R.string.gps_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Without GPS the screen offers only this button, which closes
									// the activity without trading.
									QPMRTrading.this.finish();
								}
							}).show();
		}
	}

	/**
	 * 交易结果处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 释放交易标示
			tradeRunning = false;
			// Every message clears tradeRunning before dispatch. Case 800 sets it true again
			// through startTrade, and the result cases keep it false.
			switch (msg.what) {
			case 800:
				startTrade();
				break;
			case 0:
				showSuccess();
				break;
			case -1:
				// 其他异常
				AppContext.xposApi.m();
				// msg.obj is optional. A null obj yields an empty detail, otherwise it must be a
				// String.
				String error = "";
				if (msg.obj == null) {
					error = "";
				} else {
					error = (String) msg.obj;
				}
				showFailure(error);
				break;
			// Posted by PosListener.b(String) and c(String) when the device data fails hex
			// parsing. The detail string has already been assembled there.
			case -101:
				// 确认订单失败
				String errorMsg = "";
				if (msg.obj == null) {
					errorMsg = "";
				} else {
					errorMsg = (String) msg.obj;
				}
				showFailure(errorMsg);
				break;
			// Posted when sendTradeRequest catches a SocketCoreException. The network text is
			// inserted into the operator-timeout format.
			case -2:
				// 网络连接超时
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;

			// Case -6 comes from an ItemIndexException with index 1, and case -7 comes from any
			// other index.
			case -6:
				// phone mac错误
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;

			case -7:
				// 8583 mac错误
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 重写生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		// 初始化控件
		initViews();

		// A blank login date after trimming sends the screen through the GPS step first. Otherwise
		// the trade starts at once.
		if (TextUtils.isEmpty(AppContext.getLoginDate().trim())) {

			// 检查定位服务
			checkLocation();

		} else {

			// 开始交易
			startTrade();
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true, so the volume keys (24 and 25) and the back key are reported as consumed.
		// Only other keys fall through to the default handling.
		boolean onKey = true;
		switch (keyCode) {
		case 25: // 减音量
			break;
		case 24: // 加音量
			break;
		case KeyEvent.KEYCODE_BACK: // 返回
			// While a trade is running, back only shows the "trading" notice. Otherwise it behaves
			// like result_back, setting the TOOL screen type and opening UINavi.
			if (tradeRunning) {
				CommonUtils.showMessage(this, this.getString(R.string.trading));
			} else {
				// 返回app界面
				Intent backIntent = new Intent(this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(backIntent);
				finish();
			}
			break;
		default:
			onKey = super.onKeyDown(keyCode, event);
		}
		return onKey;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// posListener is passed to the shared xposApi on every resume, so the device callbacks
		// reach this screen again after it returns to the foreground.
		AppContext.xposApi.a(posListener); // 监听pos操作
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.swipe_continue: // 刷卡支付继续
			intent = new Intent(this, MobileRechargeScreen.class);
			startActivity(intent);
			// The continue button opens a new recharge screen and releases the Qpos device before
			// closing, whereas result_back leaves the device alone.
			CommonUtils.releaseDevice(DeviceModel.Qpos);
			finish();
			break;
		case R.id.result_back: // 返回
			intent = new Intent(this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(intent);
			finish();
			break;
		}

	}

	@Override
	public String convert(String msg) {
		// The message text is turned into bytes and run through HexUtil.calculateMac. The hex
		// result is then sent to the device, and the device's reply becomes the return value.
		byte[] macDatas = CommonUtils.toBytes(msg);
		AppLog.debug("generateMacWithPos: " + HexUtil.bytesToHex(macDatas));
		byte[] ecb = HexUtil.calculateMac(macDatas);
		AppLog.debug("ecb: " + HexUtil.bytesToHex(ecb));
		// Both fields are cleared so that a reply from an earlier call cannot end the wait below.
		// Because mac starts null, the first non-null oldMac always differs from it and is
		// accepted.
		mac = null;
		oldMac = null;
		AppContext.xposApi.a(HexUtil.bytesToHex(ecb), 5);
		// 等待pos返回mac
		int counts = 0;
		// Waits for the device to deliver this call's MAC: up to 101 polls of 200 ms, about 20.2 s.
		// The loop ends early only when oldMac is set. On timeout null is returned.
		while (counts <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + oldMac + ",mac:" + mac);
				// oldMac stays null until the listener's e(String) fires, so nothing is
				// accepted before the device answers.
				if (oldMac != null) { // 第一次mac为空
					// Once oldMac is accepted, it is copied into mac so that the returned value
					// and the field agree.
					if (!oldMac.equals(mac)) {
						mac = oldMac;
						break;
					}
				}
				counts++;
			} catch (InterruptedException e) {
				tradeRunning = false;
			}
		}
		AppLog.debug("generate mac: " + mac);
		// Returns null when no device reply arrived within the polling window. The caller receives
		// that null as the converted text.
		return mac;
	}

	/**
	 * qpos交互
	 */
	class PosListener implements com.dspread.xpos.a_2.j {

		/**
		 * The callbacks with empty bodies ignore their events. Only those with code react, mostly
		 * by logging, answering through xposApi or posting to handler.
		 */
		@Override
		public void d(String data) {

		}

		@Override
		public void d(Hashtable<String, String> hashtable) {

		}

		@Override
		public void f(String display) {

		}

		@Override
		public void g(String playInfoText) {

		}

		@Override
		public void h(String ksdata) {

		}

		@Override
		public void i() {

		}

		@Override
		public void j() {

		}

		/**
		 * Answers this device request with the fixed six-zero string.
		 */
		@Override
		public void h() {
			// 默认密码
			AppContext.xposApi.f("000000");
		}

		@Override
		public void a(com.dspread.xpos.a_2.m mode) {

		}

		@Override
		public void a(com.dspread.xpos.a_2.e display) {
			AppLog.debug("onRequestDisplay: " + display);
		}

		@Override
		public void a(boolean state) {

		}

		@Override
		public void a(com.dspread.xpos.a_2.g result,
				Hashtable<String, String> hashtable) {

		}

		@Override
		public void a() {
			AppLog.debug("onRequestWaitingUser");
		}

		@Override
		public void a(boolean isSuccess, String ksn) {

		}

		@Override
		public void a(Hashtable<String, String> hashtable) {

		}

		@Override
		public void b(boolean isAlwaysChangeMasterKey, String result,
				int keyID) {

		}

		@Override
		public void b(boolean state) {

		}

		@Override
		public void b(boolean state, Hashtable<String, Object> hashtable) {

		}

		@Override
		public void c(String data) {
			// 返回数据无效时提示确认订单失败
			if (HexUtil.hexToBytes(data) == null) {
				// Posts -101 only when the data cannot be parsed as hex. Valid data is ignored, so
				// success is never reported from here.
				MessageSender.sendMessage(handler, -101,
						getString(R.string.error_call_dev,
								":E531")
								+ getString(R.string.error_conform_order));
			}
		}

		@Override
		public void e(boolean state) {

		}

		@Override
		public void f(boolean state) {

		}

		@Override
		public void g(boolean state) {

		}

		@Override
		public void a(com.dspread.xpos.a_2.i error) {
			AppLog.debug("onError: " + error);
		}

		/**
		 * Only the first 8 characters are kept in oldMac, which ends the polling in convert. A
		 * reply shorter than 8 characters makes substring throw StringIndexOutOfBoundsException.
		 */
		@Override
		public void e(String macStr) {
			HexUtil.bytesToHex(HexUtil.bytesToHexAscii(HexUtil
					.hexToBytes(macStr)));
			// 记录pos返回的mac
			oldMac = macStr.substring(0, 8);
		}

		@Override
		public void c() {
			AppContext.xposApi.f(true);
		}

		@Override
		public void d() {
			// 发送当前时间给pos
			String pinKey = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			// Sends the current local time as 14 digits in yyyyMMddHHmmss form, e.g.
			// "20240101093005" for 09:30:05.
			AppContext.xposApi.e(pinKey);
		}

		@Override
		public void e() {

		}

		@Override
		public void b() {
			// 设置交易金额
			String amount = AppContext.tradeAmount.replaceAll("^(0+)", "");
			String cashbackAmount = "";
			String currencyCode = "156"; // 默认RMB
			AppContext.xposApi.a(amount, cashbackAmount,
					currencyCode, com.dspread.xpos.a_2.l.GOODS);
			AppLog.debug(amount + "多少钱，多少钱！");
		}

		@Override
		public void a(boolean state, Hashtable<String, String> hashtable) {

		}

		@Override
		public void a(boolean isReversal, String barcode, String cardno, int index) {

		}

		@Override
		public void a(LinkedHashMap<Integer, String> map) {

		}

		@Override
		public void c(boolean state) {

		}

		@Override
		public void c(Hashtable<String, String> hashtable) {

		}

		@Override
		public void d(boolean state) {

		}

		@Override
		public void b(String data) {
			// 返回数据无效时提示确认订单失败
			if (HexUtil.hexToBytes(data) == null) {
				MessageSender.sendMessage(handler, -101,
						getString(R.string.error_call_dev,
								":E531")
								+ getString(R.string.error_conform_order));
			}
		}

		@Override
		public void b(boolean isSuccess, String barcode, String cardno, int index) {

		}

		@Override
		public void b(boolean restart, String BTAddr) {

		}

		@Override
		public void a(String errmsg) {

		}

		@Override
		public void a(boolean state, String result, int status) {

		}

		@Override
		public void a(ArrayList<String> list) {
			// Every list received from the device is answered with the index 0, whatever its
			// contents.
			AppContext.xposApi.e(0);
		}

		@Override
		public void a(int code, String errorState, String msg) {

		}

		@Override
		public void a(com.dspread.xpos.a_2.k result) {

		}

		@Override
		public void a(HashMap<String, String> map) {

		}

		@Override
		public void a(byte[] data) {

		}

		@Override
		public void b(com.dspread.xpos.a_2.m mode) {

		}

		@Override
		public void b(Hashtable<String, String> hashtable) {

		}

		@Override
		public void c(boolean state, String result) {

		}

		@Override
		public void f() {

		}

		@Override
		public void g() {

		}

		@Override
		public void k() {

		}

		@Override
		public void l() {

		}

	}

	/**
	 * 交易超时
	 */
	class TradeTimer extends CountDownTimer {

		/**
		 * Runs on the main thread, so the label updates and showFailure in onFinish can touch
		 * views directly.
		 */
		public TradeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 交易超时
			countdownText.setText("0");
			if (tradeRunning) {
				return;
			}
			if (countdownTimer != null)
				countdownTimer.cancel();
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long counts) {
			// 显示计数
			long second = counts / 1000;
			// The remaining milliseconds are truncated to whole seconds, e.g. 59999 ms shows "59".
			countdownText.setText("" + second);
		}
	}

}
