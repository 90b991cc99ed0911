/*
 * Runs one mobile-recharge trade on the MF terminal and shows its outcome. onCreate sets up the
 * views, then startTrading checks the network and the device, starts a 60-second TradeTimer and
 * runs sendTrade on a background thread. sendTrade fills a UnionPayBean from AppContext and builds
 * an ISO 8583 message, passing this activity as its TextConverter. It sends the message and posts
 * a result code to handler, which switches to the result layout through showSuccess or
 * showFailure. The tradingInProgress flag is shared by the worker thread, handler, timer and back
 * key: while it is set, back navigation is blocked and the timer's finish does nothing.
 */
package com.jalsafen.zyt.mf;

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

import com.mf.mpos.lefu.CalcMacListener;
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
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

import java.io.UnsupportedEncodingException;

/**
 * MF 终端手机充值交易
 */
public class MFMRTrading extends Activity implements View.OnClickListener, TextConverter{

	/**
	 * ingLayout is visible while sending; showSuccess and showFailure hide it and reveal
	 * resultLayout, whose resultText carries the outcome.
	 */
	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	private TextView resultText;
	
	/**
	 * Updated by TradeTimer.onTick with the whole seconds left.
	 */
	private TextView secondText;
	private TradeTimer timer;
	
	//保存macXORSource值
	private String macResult = null ;
	/**
	 * Written by the CalcMacListener callback and polled by convert; macResult keeps the value
	 * convert accepted and returns.
	 */
	private String mac = null;
	

	/**是否正在交易标示*/
	private boolean tradingInProgress = true;

	/**
	 * Created on the main thread in the activity's construction, so messages are handled there and
	 * may touch views. Codes: -1 and -101 show msg.obj text, -2 a network timeout, 0 success, -6
	 * and -7 MAC errors.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			// Cleared before the switch, so even a code with no case ends the in-progress state
			// without cancelling the timer.
			tradingInProgress = false;// 通讯结束

			switch (msg.what) {

			case -1:
				// A null obj becomes an empty string, so the failure text then has an empty
				// reason.
				String msg_1 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(msg_1);
				break;

			case -2:
				
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));

				break;

			case 0:
				showSuccess();
				break;

			case -6:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
				
			case -7:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
				
			case -101:
				showFailure((msg.obj == null)?"":(String) msg.obj);
				break;
				
				
			}

		}

	};


	/**
	 * 初始化UI
	 */
	private void initViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);

		secondText = (TextView) findViewById(R.id.second_change);
		
		resultText = (TextView) findViewById(R.id.sjcz_result_001);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * 发起交易
	 */
	private void startTrading() {
		
		// The device is checked only when the network is up; both failure paths clear the flag
		// first so the back key is not blocked.
		if (CommonUtils.isNetworkConnected(this)) {

			if (!CommonUtils.isDeviceConnected(DeviceModel.MF)) {

				tradingInProgress = false;// 通讯结束

				showFailure(getString(R.string.device_out));
				
				return;
			}
		} else {

			tradingInProgress = false;
			showFailure(getString(R.string.network_not_connected));
			
			return;
		}
		
		// The overall limit is 60 s, with 1 s ticks. If it runs out first, the screen keeps
		// waiting for the sending thread's own result.
		timer = new TradeTimer(60 * 1000, 1000);
		timer.start();
		tradingInProgress =true ;
		// sendTrade reports its own errors; this catch only covers exceptions that escape it,
		// posting -1 with the text ":E45".
		new Thread() {

			@Override
			public void run() {

				try {
					
					sendTrade();

				} catch (Exception e) {
					MessageSender.sendMessage(handler,-1, ":E45");
				}
			}
		}.start();

	}

	/**
	 * 兜售失败
	 * 
	 * @param failedMessage
	 *            错误信息
	 */
	private void showFailure(String failedMessage) {
		
		// Cancelling the timer here keeps onFinish from later overwriting this result with a
		// timeout message.
		tradingInProgress = false;// 通讯结束

		if (timer != null) {
			timer.cancel();
		}

		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		
		// A null or empty message yields an empty argument for the cz_result_failed format.
		String sjczText = getString(R.string.cz_result_failed,
				TextUtils.isEmpty(failedMessage) ? "" : failedMessage);

		resultText.setText(sjczText);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);

	}
	
	/**
	 * 交易
	 */
	private void sendTrade() {
		try {

			UnionPayBean unionPay = new UnionPayBean();
            // When deviceIdFlag is all F's, entry mode 022 is used with no PIN; otherwise entry
            // mode is 021 and deviceIdFlag is sent as the PIN with security control info.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
            	unionPay.setPosEntryModeCode("022");
            }else {
            	unionPay.setPosEntryModeCode("021");
            	unionPay.setPin(AppContext.deviceIdFlag);
            	unionPay.setSecurityControlInfo("2600000000000000");	//security_control_information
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
            unionPay.setBatchNo(AppContext.batchNo);  //批次号
			        

			Iso8583Message iso8583 = new Iso8583Message();
			iso8583.setUnionPay(unionPay);
			iso8583.setIsoData(TransType.MOBILE_CHARGE);
			
			// This activity is passed as the TextConverter, so convert may block this worker
			// thread for up to about 20 s.
			byte[] isoMessageByte = MessageBuilder.buildMessage(iso8583,this);
			RequestTransBean request = new RequestTransBean();


			// Session keys and operator code from AppContext travel alongside the ISO bytes.
			request.field5      = AppContext.getTfjDeviceUid();
			request.loginKey    = AppContext.getLkValue();
			request.macKey      = AppContext.getMkValue();
			request.operatorCode= AppContext.getOcValue();
			request.setData(isoMessageByte);
            
            MobileRechargeHandler mRechargeHandler =new MobileRechargeHandler(); 
			ResponseTransBean  response = mRechargeHandler.send(request);

			// Two layers of codes: response.responseCode is the transport result, and only "00"
			// leads to parsing the 8583 reply, whose own responseCode decides success.
			if ("00".equals(response.responseCode)) {
				AppLog.debug("++++++++++++++++++ MFMRTrading  ------->   PosMessageDecoder.decoding ");
		        
				UnionPayBean responseBean = Iso8583Parser.parse(response.msg8583, this);
		        if("00".equals(responseBean.responseCode)){
		        	handler.sendEmptyMessage(0);
				}else if ("A0".equals(responseBean.getResponseCode())) {
					// No handler message is sent on this path, so the activity finishes with
					// tradingInProgress still set.
					startActivity(new Intent(MFMRTrading.this, InitializationMf.class));
					finish();
				}else {
					// The reply code is translated to text through the router under the RCG
					// category.
					String errorMsg= AppContext.appRouter.getResponseMessage(responseBean.getResponseCode(), ErrorCategory.RCG);
                	MessageSender.sendMessage(handler, -1, errorMsg);
				}

			} else if("01".equals(response.responseCode)||
        			"02".equals(response.responseCode)){	
    			// Transport codes "01" and "02" both map to the phone MAC error; "10" and any
    			// unlisted code give the timeout text.
    			MessageSender.sendMessage(handler,-1,getString(R.string.error_phone_mac));
    		}else if("10".equals(response.responseCode)){
        		MessageSender.sendMessage(handler,-1,getString(R.string.error_trade_time_out));
        		
        	} else if("08".equals(response.responseCode)){
    			
    			// Transport code "08" sends the user to terminal initialisation, like reply code
    			// A0.
    			Intent intent = new Intent(this, InitializationMf.class);
    			
    			startActivity(intent);
    			finish();
    			
    			
        	}else {
        		MessageSender.sendMessage(handler,-1,getString(R.string.error_trade_time_out));
        	}



		} catch (SocketCoreException e) {
			AppLog.error("Trading failed-2", e);
			MessageSender.sendEmptyMessage(handler,-2);
		}catch (ItemIndexException e) {
			AppLog.error("Trading failed-2", e);
			// The exception's index picks the message: index 1 posts -6 (phone MAC), any other
			// posts -7 (8583 MAC).
			if(1 == e.index){
				MessageSender.sendEmptyMessage(handler,-6);
			}else{
				MessageSender.sendEmptyMessage(handler,-7);
			}
		}catch (Exception e) {
			AppLog.error("Trading failed-2", e);
			MessageSender.sendMessage(handler,-1,getString(R.string.error_other_code));
		}

	}

	/**
	 * 兜售成功
	 */
	private void showSuccess() {
		
		tradingInProgress = false;// 通讯结束

		if (timer != null) {
			timer.cancel();
		}

		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.result_back:// 返回
			Intent intent = new Intent(this, UINavi.class);
			// deviceKind is set to TOOL before returning to the navigation screen, matching the
			// back-key path.
			AppContext.deviceKind  = ScreenType.TOOL;
			startActivity(intent);
			finish();
			break;

		case R.id.swipe_continue:// 继续兜售话费

			Intent  recharge = new Intent(this, MobileRechargeScreen.class);
			startActivity(recharge);
			// The MF device is reset before this activity finishes so the next recharge starts
			// from a fresh device state.
			CommonUtils.resetDevice(DeviceModel.MF);
			finish();
			break;

		}

	}

	
	/**
	 * 自动交易超时器
	 */
	class TradeTimer extends CountDownTimer {

		public TradeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondText.setText("0");
			// showFailure and showSuccess cancel the timer, so the timeout failure below is
			// reached only when the flag was cleared some other way, such as a handler code with
			// no case.
			if (tradingInProgress) {
				return;
			}
			if (timer != null) {
				timer.cancel();
			}
			
			showFailure(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59999 ms shows as 59.
			long time = millisUntilFinished / 1000;
			secondText.setText("" + time);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Volume keys fall through with isConsumed still true, so they are swallowed and do
			// nothing.
			boolean isConsumed = true;

			// keyCode==25:音量键
			// keyCode==24:音量键
			if (keyCode == 25 || keyCode == 24) {

			} else if (KeyEvent.KEYCODE_BACK == keyCode) {

				// While trading, back only shows a toast; once finished it returns to UINavi.
				if (tradingInProgress) {

					String failMessage = getString(R.string.trading);
					CommonUtils.showToast(MFMRTrading.this, failMessage);

				} else {

					Intent intent = new Intent(this, UINavi.class);
					AppContext.deviceKind  = ScreenType.TOOL;

					startActivity(intent);

					finish();
				}

			} else {
				isConsumed = super.onKeyDown(keyCode, event);
			}

			return isConsumed;
			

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
	public String convert(String source) {
		
		// The listener sets mac from the device callback, and the loop below polls for it. Sixteen
		// hex digits add 8 bytes to the source before the MAC is calculated. onError leaves mac
		// null, so the poll then runs out.
		mac = null;
		macResult = null;
		AppContext.mfApi.MfcalculateMac(CommonUtils.hexToBytes(source + "0000000000000000"), new CalcMacListener(){
			@Override
			 public void onCalcMacSucc(byte[] XORSource) {
				
				try {
					// US-ASCII is always supported by Java, so the catch cannot run.
					mac = new String(XORSource, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}

			 }

			 @Override
			 public void onError(int errorCode,String message) { 
			 }
		});
		
		// mac is logged right after the call, possibly before the callback has set it.
		AppLog.debug("++++++++++++++++++ macXORSource MFMRTrading ------->  " + source + "  oldMac -----> " + mac);
		// 轮询等待设备返回新的 MAC
		for(int i=0;i<=100;i ++){
			try {
				Thread.sleep(200);
				// Because macResult was reset to null above, any non-null mac from the callback is
				// accepted.
				if(mac != null && !mac.equals(macResult)){
					macResult = mac;
					break ;
				}
			} catch (InterruptedException e) {
				// An interrupt also clears tradingInProgress, which unblocks the back key and lets
				// the timer report a timeout.
				tradingInProgress = false;
				i--;// 被中断的等待不计入次数
			}
		}
		
		// With 101 tries of 200 ms, the wait is about 20.2 s at most. On timeout this returns
		// null.
		return macResult;
	}
}
