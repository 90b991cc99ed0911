/*
 * Submits a credit-card repayment for AppContext.tradeAmount using card data read by the ME11
 * device, then shows success or the failure reason. onCreate shows the waiting layout, and
 * startTrade, when the network is up, starts a 60-second CcpbCountdown and a worker thread that
 * runs sendTradeRequest. That thread builds a CREDIT_CARD_PAY ISO 8583 message, gets MACs through
 * convert and sends the message with CreditCardPayBackHandler. It then posts a result code to
 * handler, or opens InitializationME11 directly for reply code A0 or transport code 08. The
 * handler records completion flags in AppContext and switches between the in-progress and result
 * panels of a single layout.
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
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.CreditCardPayBackHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

/**
 * The activity is the TextConverter passed to MessageBuilder.buildMessage and Iso8583Parser.parse,
 * so MAC requests reach convert.
 */
public class ME11CCPBTrading extends Activity implements OnClickListener,
		TextConverter {
	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	private TextView resultText;
	private CcpbCountdown timer;

	private String mac = null;
	/**
	 * Set from the device listener callback and polled by convert on the worker thread; mac holds
	 * the value that was accepted.
	 */
	private String pendingMac = null;
	/**
	 * Cleared by startTrade when offline, by handler, and by showFailure and showSuccess. While it
	 * is true, the back key shows the trading notice and CcpbCountdown.onFinish only displays 0.
	 */
	private boolean queryInProgress = true;

	// 交易应答码
	private String responseCode = "99";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		bindViews();
		startTrade();
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		// Views are bound once here. showFailure and showSuccess only switch visibility inside
		// ccpb_transaction_layout and never reload it.
		ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}


	
	/**
	 * 开始交易
	 */
	private void startTrade() {
		// Only the network is checked here, not whether the card device is connected.
		if (CommonUtils.isNetworkAvailable(this)) {
			timer = new CcpbCountdown(60000, 1000);
			timer.start();
			new Thread() {
				@Override
				public void run() {
					sendTradeRequest(); // 执行交易
				}
			}.start();
			
		} else {
			// When offline, no timer exists yet, which is why showFailure checks timer for null
			// before cancelling it.
			queryInProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * 显示交易失败
	 */
	private void showFailure(String error) {
		queryInProgress = false;
		if (timer != null) {
			timer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// A null or empty reason becomes an empty string before being inserted into
		// ccpb_pay_result_failed.
		String orderResult	=	TextUtils.isEmpty(error)?"":error;
		String resultStr = getString(R.string.ccpb_pay_result_failed,orderResult );
		resultText.setText(resultStr);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 发送交易请求
	 */
	private void sendTradeRequest() {
		try {
			UnionPayBean u8 = new UnionPayBean();
			// Uses the same card-entry choice as the balance inquiry, keyed on deviceLinkFlag and
			// the all-F deviceIdFlag. Here the security control info is 1000000000000000, and the
			// IC branch sets no PAN.
			if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
					u8.setPosEntryModeCode("022"); // 服务点输入方式
				} else {
					u8.setPosEntryModeCode("021"); // 服务点输入方式
					u8.setPin(AppContext.deviceIdFlag); // 个人识别码,密码
					u8.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
					u8.setPosEntryModeCode("052"); // 服务点输入方式
				} else {
					u8.setPosEntryModeCode("051"); // 服务点输入方式
					u8.setPosPinCaptureCode("12");
					u8.setPin(AppContext.deviceIdFlag); // 个人识别码,密码
					u8.setSecurityControlInfo("1000000000000000");
				}
				u8.setDateExpiration(AppContext.deviceBindFlag); // 卡片有效期
				u8.setCardSequenceNumber(AppContext.deviceReadyFlag); // 卡片序列号
				u8.setICSystemRelated(AppContext.deviceTypeFlag); // 集成电路卡系统相关数据
				u8.setNetMngInfoCode("000");
				u8.setTerminalAbility("5");
				u8.setCardConditionCode("0");
			}
			u8.setAmount(AppContext.tradeAmount); // 交易金额
			u8.setSystemsTraceAuditNumber(AppContext.traceNo); // 系统跟踪号 :唯一标识某一笔交易
			u8.setPosConditionCode("00"); // 服务点条件码
			u8.setTrack2(AppContext.deviceVersionFlag); // 第二磁道数据
			u8.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 受卡方终端标识码
			u8.setCardAcceptorId(AppContext.getSecurityCode()); // 受卡方标识码
			u8.setAdditionalData48(AppContext.deviceStatusFlag); // 自定义域
			u8.setCurrencyCode("156"); // 货币代码
			u8.setProcessCode("003000"); // 交易处理码
			u8.setMsgTypeCode("22"); // 消息类型码
			u8.setBatchNo(AppContext.batchNo); // 交易批次号
			// The source batch number is sent only when isBigBank is set, and it is taken
			// from idNo (the ID number typed for big-bank cards).
			if (AppContext.isBigBank) {
				u8.setSourceBatchNo(AppContext.idNo);
			}

			Iso8583Message msg = new Iso8583Message();
			msg.setUnionPay(u8);
			msg.setIsoData(TransType.CREDIT_CARD_PAY);

			// buildMessage can call back into convert, so the worker thread may wait here up to
			// about 20 seconds for the device MAC.
			byte[] sendData = MessageBuilder.buildMessage(msg, this);
			// 报文含卡号和密码数据，只记录长度
			AppLog.debug("sendData length:" + sendData.length);
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getTfjDeviceUid(); // 设备号
			requestBean.loginKey = AppContext.getLkValue(); // 用户key
			requestBean.macKey = AppContext.getMkValue(); // MAC key
			requestBean.operatorCode = AppContext.getOcValue(); // 操作员代码
			requestBean.setData(sendData);
			AppLog.debug("ccpb trading send..");
			CreditCardPayBackHandler payBackHandler = new CreditCardPayBackHandler();
			ResponseTransBean responseBean = payBackHandler.send(requestBean);

			// Every transport code either posts an outcome or navigates away. 00 parses the reply;
			// 01 or 02 gives a MAC error; 10 and unlisted codes give a timeout message; 08 opens
			// initialization.
			if ("00".equals(responseBean.responseCode)) {
				// 成功
				byte[] msg8583 = responseBean.msg8583;
				UnionPayBean u8Parse = Iso8583Parser.parse(msg8583, this);
				responseCode = u8Parse.getResponseCode();
				// =00（交易成功）
				if ("00".equals(u8Parse.getResponseCode())) {
					MessageSender.send(handler, 0);
				} else if ("A0".equals(u8Parse.getResponseCode())) {
					startActivity(new Intent(this, InitializationME11.class));
					finish();
				} else {
					// 错误信息
					String errorMsg = AppContext.appRouter
							.getErrorMessage(u8Parse.getResponseCode(),
							ErrorCategory.CCPB);
					MessageSender.sendText(handler, -1, errorMsg);
				}
			} else if ("01".equals(responseBean
					.responseCode)||"02".equals(responseBean
					.responseCode)) { // mac错误
				MessageSender.sendText(handler, -1,getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean
					.responseCode)) { // 交易超时
				MessageSender.sendText(handler, -1,
						getString(R.string.error_trade_time_out));
			}else if ("08".equals(responseBean
					.responseCode)) {
				startActivity(new Intent(this, InitializationME11.class));
				finish();
			}else { //请求超时
				MessageSender.sendText(handler, -1,
						getString(R.string.error_trade_time_out));
			}

		} catch (SocketCoreException e1) {
			AppLog.error("Trading failed-2", e1);
			MessageSender.send(handler, -2);
		} catch (ItemIndexException e) {
			AppLog.error("Trading failed-2", e);
			// An index of 1 maps to the phone MAC error (-6); any other index maps to the 8583 MAC
			// error (-7).
			if (1 == e.index) {
				MessageSender.send(handler, -6);
			} else {
				MessageSender.send(handler, -7);

			}
		} catch (Exception e) {
			AppLog.error("Trading failed-2", e);
			MessageSender.sendText(handler, -1, getString(R.string.error_other_code));
		}
	}

	/**
	 * 显示交易成功
	 */
	private void showSuccess() {
		// Cancels the timer and shows the result panel with success colours. From there
		// swipe_continue starts another repayment.
		queryInProgress = false;
		if(timer!=null){
			timer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.ccpb_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 处理交易方法
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, including unknown codes, sets tradeFinished and tradeHandled and
			// copies deviceStatusFlag into lastDeviceStatusFlag before the switch runs.
			queryInProgress = false;
			AppContext.tradeFinished = true;
			AppContext.lastDeviceStatusFlag = AppContext.deviceStatusFlag;
			AppContext.tradeHandled = true;
			switch (msg.what) {
			case -1:
				String betData = msg.obj == null ? "" : (String) msg.obj;
				showFailure(betData);
				break;
			case 0:	
				showSuccess();
				break;
			case -2:
				// Here a socket failure (-2) is reported as an operator timeout caused by the
				// network.
				showFailure(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case -6:
				showFailure(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				betData = msg.obj == null ? "" : (String) msg.obj;
				showFailure(betData);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 柜台转码接口回调，需要应用计算mac后返回
	 */
	@Override
	public String convert(String arg) {
		// The device returns the MAC through this listener. A failure only logs the code and
		// leaves pendingMac null.
		mac = null;
		pendingMac = null;
		AppContext.newlandAdController.adGetMAC(arg, new GetMACListener() {
			@Override
			public void result(String mac, int resultCode) {
				if (resultCode == 0) {
					pendingMac = mac;
					AppLog.debug("get mac:"+pendingMac);
				} else {
					AppLog.debug("计算mac失败:" + resultCode);
				}
			}

		});
		// Polls every 200 ms for up to 101 passes, about 20.2 seconds. The first MAC stored by the
		// listener ends the wait, because mac was reset to null. A device failure is logged only
		// as the raw result code.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200L);
				AppLog.debug("sleep oldMac"+pendingMac+",mac:"+mac);
			} catch (InterruptedException e) {
				continue;
			}
			// Null is returned if no MAC arrives.
			if ((pendingMac != null) && (!pendingMac.equals(mac))) {
				mac = pendingMac;
				break;
			}
			i += 1;
		}
		AppLog.debug("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		// Both buttons start the next screen, reselect the ME11 device model and finish.
		// result_back returns to CCPBMain, and swipe_continue goes to CCPBInputAmount for another
		// amount.
		switch (v.getId()) {
		case R.id.result_back:
			Intent intent = new Intent(this, CCPBMain.class);
			startActivity(intent);
			CommonUtils.selectDevice(DeviceModel.ME11);
			finish();
			break;
		case R.id.swipe_continue:
			intent = new Intent(this, CCPBInputAmount.class);
			startActivity(intent);
			CommonUtils.selectDevice(DeviceModel.ME11);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The worker thread reads the handler field when it posts, so after this point it sees
		// null.
		handler = null;
		super.onDestroy();
	}

	/**
	 * 交易超时定时器
	 */
	class CcpbCountdown extends CountDownTimer {

		public CcpbCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countdownText.setText("0");
			// While the trade is still marked in progress, expiry only shows 0 and the screen
			// keeps waiting. The timeout failure is shown only if queryInProgress was already
			// cleared.
			if (queryInProgress) {
				return;
			}
			if (timer != null) {
				timer.cancel();
			}

			showFailure(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounded down: 59400 ms displays 59.
			long time = millisUntilFinished / 1000;
			countdownText.setText(time + "");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume and back keys are always consumed. Back leaves for UINavi only after the trade
		// has finished, and other keys get the default handling.
		switch (keyCode) {
		// 判断是否音量＋或音量－键
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK: {
			if(queryInProgress){
				CommonUtils.showMessage(ME11CCPBTrading.this, getString(R.string.trading));
			}else{
				Intent intent2 = new Intent(ME11CCPBTrading.this,
						UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(intent2);
				finish();
			}
		}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
