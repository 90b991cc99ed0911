/*
 * Runs a phone-recharge payment through the connected card device and shows its result. onCreate
 * calls startTrading, which checks the network and the device connection, starts a 60-second
 * countdown and runs sendTrade on a background thread. sendTrade fills a UnionPayBean from
 * AppContext values and packs it into an ISO 8583 message through MessageBuilder. It passes this
 * activity as the TextConverter, whose convert gets the MAC from the device. It then sends the
 * message with MobileRechargeHandler and turns the reply into handler message codes. The handler
 * switches the screen to a success or failure view and clears tradingInProgress, the flag that the
 * back key and the countdown both read. The responses "A0" and "08" skip the handler and open
 * InitializationME11 directly.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.MobileRechargeHandler;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

/**
 * 话费充值交易中
 * 
 */
public class ME11MRTrading extends Activity implements View.OnClickListener, TextConverter {

	private TextView countdownView;
	private TextView resultView;
	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	private TradeCountDown countDownTimer;

	private String mac = null;
	private String latestMac = null;

	/**
	 * While this is true, the back key only shows a "trading" message instead of leaving the
	 * screen.
	 */
	private boolean tradingInProgress = true; // 交易是否进行中，true：进行中

	/**
	 * Message codes: 0 is success; -1 and -101 carry their failure text in obj; -2 is a network
	 * time-out; -6 and -7 are the two MAC errors chosen in sendTrade's ItemIndexException branch.
	 * Handling any message ends the trading state.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			switch (msg.what) {
			case -1:
				String result = msg.obj == null ? "" : (String) msg.obj;
				// 解析到具体的错误说明了
				showFailure(result);
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -6:
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				String failureMsg = msg.obj == null ? "" : (String) msg.obj;
				showFailure(failureMsg);
				break;
			case 0:
				showSuccess();
				break;
			}
		}
	};

	/**
	 * 交易成功
	 */
	private void showSuccess() {
		tradingInProgress = false;
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultView.setText(R.string.sjcz_pay_result_ok);
		resultView.setTextColor(getResources().getColor(R.color.login_orange));
		resultView.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private void initViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownView = (TextView) findViewById(R.id.second_change);
		resultView = (TextView) findViewById(R.id.sjcz_result_001);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		initViews();
		startTrading();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays true for volume and back keys, so both are consumed whatever the trading state.
		boolean result = true;
		// 禁用音量键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return result;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (tradingInProgress) {
				CommonUtils.showMessage(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(ME11MRTrading.this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(intent);
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 开始交易
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkConnected(this)) {
			if (AppContext.deviceConnected) {
				// 倒计时启动
				countDownTimer = new TradeCountDown(60000, 1000);
				countDownTimer.start();

				tradingInProgress = true;
				// 发送网络请求交易
				new Thread() {
					public void run() {
						try {
							sendTrade();
						} catch (Exception e) {
							// Anything sendTrade lets escape is shown as failure text ":E45".
							MessageSender.send(handler, -1, ":E45");
						}
					}
				}.start();
			} else {
				tradingInProgress = false;
				showFailure(getString(R.string.device_out));
			}
		} else {
			tradingInProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 交易失败
	 */
	private void showFailure(String msg) {
		// 交易失败
		tradingInProgress = false;
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// A null message becomes "", so the result string is still formatted.
		msg = TextUtils.isEmpty(msg) ? "" : msg;
		String errorStr = getString(R.string.cz_result_failed, msg);
		resultView.setText(errorStr);
		resultView.setTextColor(getResources().getColor(R.color.black));
		resultView.setBackgroundResource(R.drawable.check_blank_bg);
	}

	private void sendTrade() {
		try {
			UnionPayBean unionPay = new UnionPayBean();
			// When the flag equals this literal, entry mode is "022" with no PIN; otherwise the
			// flag itself is sent as the PIN with entry mode "021" and a security control value.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				unionPay.setPosEntryModeCode("022");
			} else {
				unionPay.setPosEntryModeCode("021");
				unionPay.setPin(AppContext.deviceIdFlag);
				unionPay.setSecurityControlInfo("2600000000000000");
			}
			unionPay.setAmount(AppContext.amount);
			unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPay.setPosConditionCode("00");
			unionPay.setTrack2(AppContext.deviceVersionFlag);
			unionPay.setRetrievalReferenceNumber(AppContext.orderId);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getSecurityCode());
			unionPay.setAdditionalData48(AppContext.rechargePhone);
			unionPay.setCurrencyCode("156");
			unionPay.setProcessCode("003000");
			unionPay.setMsgTypeCode("22");
			unionPay.setBatchNo(AppContext.batchNo); // 批次号
			// 构造8583报文
			Iso8583Message transaction = new Iso8583Message();
			transaction.setUnionPay(unionPay);
			transaction.setIsoData(TransType.MOBILE_CHARGE); // 话费充值
			// The MAC for the message is supplied through this activity's convert, which blocks
			// while it waits for the device.
			byte[] message = MessageBuilder.buildMessage(transaction, ME11MRTrading.this);
			AppLog.debug("sendData length:" + message.length);
			// 5、构造通讯协议数据包
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getTfjDeviceUid();
			request.loginKey = AppContext.getLkValue();
			request.macKey = AppContext.getMkValue();
			request.operatorCode = AppContext.getOcValue();
			request.setData(message);
			AppLog.debug("ccpb trading send..");
			// 6、连接服务器，发送交易
			ResponseTransBean responseTransBean = new MobileRechargeHandler().send(request);
			AppLog.debug("mobile recharge trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
			// 7、根据响应结果，处理交易
			if ("00".equals(responseTransBean.responseCode)) {
				// 对接受到的8583报文解包
				UnionPayBean unionPayBean = Iso8583Parser.parse(responseTransBean.msg8583, ME11MRTrading.this);
				// 根据交易的返回码，判断交易是否成功
				if ("00".equals(unionPayBean.responseCode)) {
					// 交易成功，显示成功结果
					handler.sendEmptyMessage(0);
				} else
				// 需要重新签到机具的错误
				if ("A0".equals(unionPayBean.responseCode)) {
					// This path and the "08" path below send no handler message; they open
					// re-initialization straight from the background thread and close this screen.
					startActivity(new Intent(this, InitializationME11.class));
					finish();
				} else {
					// 交易失败，显示失败结果
					String errorString = AppContext.appRouter.getResponseMessage(unionPayBean.getResponseCode(), ErrorCategory.RCG);
					MessageSender.send(handler, -1, errorString);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				MessageSender.send(handler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)){
				MessageSender.send(handler, -1,  getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.responseCode)) {
				startActivity(new Intent(this, InitializationME11.class));
				finish();
			} else {
				MessageSender.send(handler, -1,  getString(R.string.error_trade_time_out));
			}
		} catch (SocketCoreException e) {
			// A SocketCoreException covers a connection time-out or a restricted network and maps
			// to handler code -2.
			AppLog.error("Trading failed-2", e);
			// 连接超时或网络受限
			MessageSender.sendEmpty(handler, -2);
		} catch (ItemIndexException e) {
			AppLog.error("Trading failed-2", e);
			// An ItemIndexException with index 1 gives the phone MAC error (-6); any other index
			// gives the 8583 MAC error (-7).
			if (1 == e.index) {
				MessageSender.sendEmpty(handler, -6);
			} else {
				MessageSender.sendEmpty(handler, -7);
			}
		} catch (Exception e) {
			AppLog.error("Trading failed-2", e);
			MessageSender.send(handler, -1, getString(R.string.error_other_code));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// "Continue" goes back to the recharge screen for a new attempt, and both buttons
			// close the ME11 device before finishing.
			startActivity(new Intent(ME11MRTrading.this, MobileRechargeScreen.class));
			CommonUtils.closeDevice(DeviceModel.ME11);
			finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(ME11MRTrading.this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL;
			startActivity(intent);
			CommonUtils.closeDevice(DeviceModel.ME11);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 倒计时
	 */
	class TradeCountDown extends CountDownTimer {
		public TradeCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countdownView.setText("0");
			// If the trade is still running when time runs out, the display just stays at 0 and
			// the result waits for the handler; a time-out failure is shown only when trading has
			// already stopped.
			if (tradingInProgress) {
				return;
			}
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59500 ms shows 59.
			final long second = millisUntilFinished / 1000;
			countdownView.setText(second + "");
		}
	}

	@Override
	public String convert(String unionPayBeanStr) {
		// 调用设备的8583报文算法类，计算MAC值
		mac = null;
		latestMac = null;
		AppContext.newlandAdController.adGetMAC(unionPayBeanStr, new GetMACListener() {
			public void result(String mac, int error) {
				if (error == 0) {
					latestMac = mac;
					AppLog.debug("get mac:" + latestMac);
				} else {
					AppLog.debug("计算mac失败:" + error);
				}
			}
		});
		int count = 0;
		// 轮询等待设备返回新的MAC值
		while (count <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + latestMac + ",mac:" + mac);
				if (latestMac != null && !latestMac.equals(mac)) {
					mac = latestMac;
					break;
				}
				count++;
			} catch (InterruptedException e) {
				continue;
			}
		}
		AppLog.debug("generate mac: " + mac);
		return mac;
	}
}
