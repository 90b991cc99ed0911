/*
 * Runs one credit-card repayment on the card reader and shows its result. onCreate builds the
 * views and startTrading starts a 60-second countdown plus a worker thread running
 * sendTransaction, which fills an ISO 8583 request from AppContext values, sends it through
 * CreditCardPayBackHandler, parses the reply and posts a result code to handler. The handler runs
 * on the main thread, marks the trade finished and shows the success or failure screen; for IC
 * cards a success also passes the host response code back to the reader. This activity is handed
 * to the message builder and parser as the TextConverter, whose convert asks the reader for a MAC
 * and polls for its callback. The responseCode, MAC and tradingInProgress fields are shared
 * between the worker threads, reader callbacks and the UI thread.
 */
package com.jalsafen.zyt.mf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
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

import java.io.UnsupportedEncodingException;

/**
 * CC pass back:credit card consumption
 */
public class MFCCPBTrading extends Activity implements View.OnClickListener,TextConverter {
	/**
	 * ingLayout is visible while the request is pending; showFailure and showSuccess hide it and
	 * reveal resultLayout.
	 */
	private RelativeLayout ingLayout, resultLayout;
	/**
	 * Only created in startTrading when the network is up, so it can still be null when a result
	 * arrives; every cancel checks for that.
	 */
	private TimeoutTimer countDownTimer;
	private TextView countdownText, resultText;
	
	/**
	 * oldMac is written by the reader's MAC callback and macValue is what convert returns; both
	 * are reset to null at the start of each convert call.
	 */
	private String macValue = null;
	private String oldMac = null;
	
	/**
	 * Starts true and is cleared by the handler, showFailure and showSuccess; it decides whether
	 * the back key leaves the screen.
	 */
	private boolean tradingInProgress = true;
	
	/**
	 * Holds the host's response code once a reply is parsed and stays "99" until then;
	 * runOnlineDataProcess sends it to the reader.
	 */
	private String responseCode = "99";
	
	/**
	 * Message codes: -2 network exception, -1 and -101 carry the text in obj, -6 and -7 the two
	 * ItemIndexException cases, 0 success.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tradingInProgress = false;

			AppContext.tradeFinished = true;
			// Copies the value that sendTransaction sends as field 48, the card number.
			AppContext.lastCreditCardNo = AppContext.deviceStatusFlag;
			AppContext.needRefresh = true;

			String errorMessage = "";
			
			switch (msg.what) {
			case -2:
				showFailure(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case -1:
				// A null obj becomes empty text, which showFailure still wraps in the
				// failed-result string.
				errorMessage = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMessage);
				break;
			case -6:
				showFailure(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				errorMessage = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMessage);
				break;
			case 0:
				// For IC cards this starts the reader follow-up on another thread; the success
				// screen is shown without waiting for it.
				processIcCard();
				showSuccess();
				break;
			}
		}
	};
	
	private void initViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);

		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);
		
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}
	
	private void logTransactionData(RequestTransBean requestTransBean){
		StringBuffer sb = new StringBuffer();
		// The keys, card number, track 2, IC data, expiry date and PIN block are masked with *** instead of being logged.
		sb.append("requestTransBean.operatorCode:"+requestTransBean.operatorCode).append("  requestTransBean.macKey : ***")
				.append(" requestTransBean.loginKey ***").append(" requestTransBean.field5 "+requestTransBean.field5)
				.append(" .idNoForCCPB "+AppContext.idNo).append(" .batchNo "+AppContext.batchNo).append(" .creditCardNoField48 ***")
				.append(" .getStoreCode "+AppContext.getSecurityCode()).append(" .getTerminalCode "+AppContext.getTerminalCode())
				.append(" .track2Data ***").append(" .systemTrackingNumber "+AppContext.traceNo)
				.append(" .amount "+AppContext.amount).append(" .field55 ***").append(" .panSerial "+AppContext.deviceReadyFlag)
				.append(" .validity ***").append(" .pinBlock ***");
		AppLog.debug("====================  transaction data -------> " + sb.toString());
	}
	
	/**
	 * Without a network no timer or thread is started and the failure screen is shown at once.
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkAvailable(this)) {
			// 60000 ms in 1000 ms ticks, so the counter shows whole seconds left.
			countDownTimer = new TimeoutTimer(60000, 1000);
			countDownTimer.start();

			// The network call must leave the main thread; its outcome comes back only through
			// handler messages.
			new Thread() {
				@Override
				public void run() {
					sendTransaction();
				}
			}.start();
		} else {
			tradingInProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}
	
	private void showFailure(String errorMessage) {
		tradingInProgress = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		
		// A null or empty message is passed on as "".
		String message = TextUtils.isEmpty(errorMessage) ? "" : errorMessage;
		message = getString(R.string.ccpb_pay_result_failed,message);
		resultText.setText(message);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}	
	
	private void sendTransaction(){
		try{
			//开始组帧8583参数
			UnionPayBean unionPayBean = new UnionPayBean();
			
			// deviceLinkFlag picks the entry mode and deviceIdFlag holds the PIN block, with
			// sixteen F meaning no PIN; for example an inserted IC card with a PIN gives mode 051,
			// capture code 12 and the PIN block. Any other link flag sets no entry mode or PIN at
			// all.
			if("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)){//刷卡
				/**
				 * 磁条卡刷卡，无输入PIN,022
	    		 * 磁条卡刷卡，有输入PIN,021
				 */
				if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){//无PIN输入
					unionPayBean.setPosEntryModeCode("022");
				}else{//有PIN输入
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.deviceIdFlag);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			}else if("IC_CARD".equals(AppContext.deviceLinkFlag)){//IC卡
				/**
				 * IC卡插卡，无输入PIN,052
	    		 * IC卡插卡，有输入PIN,051
				 */
				if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){//无PIN输入
					unionPayBean.setPosEntryModeCode("052");
				}else{//有PIN输入
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.deviceIdFlag);//PIN BLOCK
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				// These fields are only filled for IC cards; magnetic cards send just the shared
				// fields below.
				unionPayBean.setDateExpiration(AppContext.deviceBindFlag);//卡有效日期
				unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);//卡序列号
				unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);//IC卡系统相关数据
				unionPayBean.setNetMngInfoCode("000");//网络管理信息码
				unionPayBean.setTerminalAbility("5");//终端读取卡能力
				unionPayBean.setCardConditionCode("0");//IC CARD CONDITION CODE
			}
			
			unionPayBean.setAmount(AppContext.amount);// 消费金额
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);//系统跟踪号
			unionPayBean.setPosConditionCode("00");// 服务点条件码
			unionPayBean.setTrack2(AppContext.deviceVersionFlag);//二磁道等效数据
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
			unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());// 商户号
			unionPayBean.setAdditionalData48(AppContext.deviceStatusFlag); //交易卡号
			unionPayBean.setCurrencyCode("156"); // 交易货币代码
			unionPayBean.setProcessCode("003000");// 交易处理码
			unionPayBean.setMsgTypeCode("22");// 消息类型
			unionPayBean.setBatchNo(AppContext.batchNo);
			// The source batch number is added only when isBigBank is set.
			if (AppContext.isBigBank){
				unionPayBean.setSourceBatchNo(AppContext.idNo);
			}
			
			Iso8583Message iso8583Message = new Iso8583Message();
			iso8583Message.setUnionPay(unionPayBean);
			iso8583Message.setIsoData(TransType.CREDIT_CARD_PAY);
			//设置8583请求报文长短，并对请求包赋值
			byte[] requestMessage8583 = MessageBuilder.buildMessage(iso8583Message,this);
			
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getTfjDeviceUid();
			requestTransBean.loginKey = AppContext.getLkValue();
			requestTransBean.macKey = AppContext.getMkValue();
			requestTransBean.operatorCode = AppContext.getOcValue();
			
			AppLog.debug("====================  request 8583  data length : " + requestMessage8583.length);
			
			requestTransBean.setData(requestMessage8583);
			
			//交易数据
			logTransactionData(requestTransBean);
			
			//与服务器应答交易数据
			CreditCardPayBackHandler payBackHandler = new CreditCardPayBackHandler();
			ResponseTransBean transBean = payBackHandler.send(requestTransBean);
			
			// transBean.responseCode is the transport status; only "00" means an 8583 reply is
			// present to parse.
			if ("00".equals(transBean.responseCode)){
				logHexData(transBean.msg8583, 2);
				
				AppLog.debug("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean unionPay = Iso8583Parser.parse(transBean.msg8583,this);
				
				// Stored before any message is posted so runOnlineDataProcess can send the host
				// code to the reader.
				this.responseCode = unionPay.getResponseCode();
				
				//完成，显示成功
				if ("00".equals(unionPay.getResponseCode())) {
					MessageSender.sendMessage(handler, 0);
				} else if ("A0".equals(unionPay.getResponseCode())) {
					// For A0, and for transport code 08 below, no handler message is posted; the
					// activity goes to reinitialisation and finishes.
					startActivity(new Intent(this, InitializationMf.class));
					finish();
				} else {
					// The host code is turned into text through the app router using the CCPB
					// error category.
					String errorMessage = AppContext.appRouter.getErrorMessage(unionPay.getResponseCode(), ErrorCategory.CCPB);
					MessageSender.sendMessage(handler, -1, errorMessage);
				}
			}else if ("01".equals(transBean.responseCode)|| "02".equals(transBean.responseCode)){
				MessageSender.sendMessage(handler, -1,getString(R.string.error_phone_mac));
			} else if("10".equals(transBean.responseCode)){
				MessageSender.sendMessage(handler, -1,getString(R.string.error_trade_time_out));
			} else if("08".equals(transBean.responseCode)){
				startActivity(new Intent(this, InitializationMf.class));
				finish();
			}
			else{
				MessageSender.sendMessage(handler, -1,getString(R.string.error_trade_time_out));
			}
		}catch(SocketCoreException socketCoreException){
			AppLog.error("Trading failed-2", socketCoreException);
			MessageSender.sendMessage(handler, -2);
		}catch(ItemIndexException itemIndexException){
			AppLog.error("Trading failed-2", itemIndexException);
			// Index 1 maps to -6, the phone MAC message; every other index maps to -7, the 8583
			// MAC message.
			if(1 == itemIndexException.index){
				MessageSender.sendMessage(handler, -6);
			}else{
				MessageSender.sendMessage(handler, -7);
			}
		}catch(Exception exception){
			AppLog.error("Trading failed-2", exception);
			MessageSender.sendMessage(handler, -1 ,getString(R.string.error_other_code));
		}
	}
	
	/**
	 * IC卡需要调用方法进行复合访问
	 */
	private void processIcCard() {
			// Magnetic-stripe payments need no reader follow-up.
			if ("IC_CARD".equals(AppContext.deviceLinkFlag) ) {
			runOnlineDataProcess();
		}
	}
	
	/**
	 * IC卡需要调用方法进行复合访问
	 */
	private void runOnlineDataProcess() {
		// The reader call runs on its own thread; a -101 posted from here makes the handler
		// replace the success screen with a failure that asks the user to confirm the order.
		new Thread(){
			@Override
			public void run() {
				try{
					PBOCOnlineData onlineData = new PBOCOnlineData();
					//设置返回码
					onlineData.setAuthRespCode(responseCode);
					
					AppContext.mfApi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
							Log.i("121212", "onPBOCOnlineDataProcess");
						}
						
						@Override
						public void onError(int errorCode, String message) {
							// The reader's error code is appended after the E58 device-call text.
							MessageSender.sendMessage(handler,-101, getString(R.string.error_call_dev,":E58#")+errorCode
									+getString(R.string.error_conform_order));
						}
					});
					
				}catch(Exception exception){
					MessageSender.sendMessage(handler,-101, getString(R.string.error_call_dev,":E59#")+ getString(R.string.error_conform_order));
					AppLog.error("onlineDataProcess error:", exception);
				}
			}
		}.start();
	}
	

	private void showSuccess() {
		// Must run on the main thread, as it touches views; the handler guarantees that for the
		// success path.
		tradingInProgress = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		resultText.setText(R.string.ccpb_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	
	/**
	 * Drives the on-screen countdown from startTrading's 60-second budget.
	 */
	class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows 0 when time runs out, whatever the trade state.
			countdownText.setText("0");
			if (tradingInProgress) {
				return;
			}
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, for example 45300 ms left shows 45.
			long second = millisUntilFinished / 1000;
			countdownText.setText("" + second);
		}
	}

	@Override
	public void onClick(View v) {		
		// Both buttons set the device model to MF and finish, either back to the repayment menu or
		// to entering a new amount.
		switch (v.getId()) {
		case R.id.result_back:
			startActivity(new Intent(this, CCPBMain.class));
			CommonUtils.setDeviceModel(DeviceModel.MF);
			finish();
			break;
		case R.id.swipe_continue:
			startActivity(new Intent(this, CCPBInputAmount.class));
			CommonUtils.setDeviceModel(DeviceModel.MF);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		initViews();

		startTrading();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
	
	@Override
	public String convert(String bianli) {//计算数据的mac校验码
		oldMac = null;
		macValue = null;
		AppContext.mfApi.MfcalculateMac(CommonUtils.hexToBytes(bianli + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errorCode, String message) {
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		AppLog.debug("++++++++++++++++++ macXORSource  MFCCPBTrading  ------->  "+bianli+"  oldMac -----> "+oldMac);
		// 等待设备返回新的MAC，被中断时不计入等待次数
		int i = 0;
		// This polls for the callback result. Only sleeps that finish count toward the limit, so
		// the wait is about 101 × 200 ms ≈ 20.2 s plus any interrupted sleeps. If the device
		// reports an error or never answers, null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// Since both fields were reset to null above, any non-null callback result ends
				// the wait and becomes the return value.
				if (oldMac != null && !oldMac.equals(macValue)) {
					macValue = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {}
		}
		return macValue;
	}

	
	@SuppressLint("DefaultLocale")
	public String logHexData(byte[] data, int direction) {
		String config = "";

		for (int i = 0; i < data.length; i++) {
		    // Masking with 0xFF turns negative bytes into 0 to 255, so -1 becomes "ff" and then
		    // "FF"; single digits get a leading 0, as in 0x0A to "0A".
		    int v = data[i] & 0xFF;
		    String hv = Integer.toHexString(v);
		    if (1 == hv.length()) {
		        hv = "0" + hv;
		    }
			config += hv.toUpperCase();
		}

		if (1 == direction) {
			AppLog.debug("====================  request 8583  data  : " + config);
		} else {
			AppLog.debug("====================   response 8583  data : " + config);
		}

		return config;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Returning true consumes the volume and back keys; other keys go to the default handling.
    	boolean result = true;
    	
		switch (keyCode) {
		/**
		 * 按下音量键操作
		 */
		case KeyEvent.KEYCODE_VOLUME_DOWN: 		
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		
		/** 
		 * 按下返回键操作
		 */		
		case KeyEvent.KEYCODE_BACK:
			// While a trade is pending the back key only shows a tip; afterwards it opens the
			// navigation screen with deviceKind set to TOOL.
			if (tradingInProgress) {
				CommonUtils.showTip(this, getString(R.string.trading));
			} else {
				Intent gotoAppgrid = new Intent(this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(gotoAppgrid);
				finish();
			}
			break;
		/**
		 * 默认操作
		 */
		default:		 
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	
	}

}
