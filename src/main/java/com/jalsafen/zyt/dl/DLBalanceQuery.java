/*
 * Runs a card balance query and shows either the balance or an error. onCreate shows the waiting
 * layout, and startQuery checks the network and the DL device, starts a 60-second countdown and
 * runs queryBalance on a worker thread. queryBalance builds an ISO 8583 balance request from the
 * card data held in AppContext and has the device compute its MAC through convert. It sends the
 * request, parses the reply and posts a result code to handler. handler runs on the main thread,
 * stops the countdown and swaps in the result or error screen. tradeInProgress keeps the back key
 * from leaving while a query is pending.
 */
package com.jalsafen.zyt.dl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.swiper.MacCallback;
import com.zaldalia.p27.lib.swiper.OnlineCallback;
import com.zaldalia.p27.lib.swiper.OnlineRequest;
import com.zaldalia.p27.lib.swiper.OnlineResponse;
import com.zaldalia.p27.lib.util.BleLog;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.request.RequestTransBean;
import com.jalsafen.utils.client.bean.response.ResponseTransBean;
import com.jalsafen.utils.client.exception.SocketCoreException;
import com.jalsafen.utils.client.operation.BalanceSearchHandler;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.Iso8583Parser;
import com.jalsafen.utils.iso8583.MessageBuilder;
import com.jalsafen.utils.iso8583.TextConverter;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DLBalanceQuery extends Activity implements View.OnClickListener, TextConverter{
	private Button backButton;                //返回按钮
	private QueryCountdown timer;
	private TextView countdownView;           //倒计时控件
	/**
	 * Written by the device MAC callback and polled by convert; lastDeviceResponse keeps the value
	 * convert last returned, so a leftover result is not taken as a new one.
	 */
	private String deviceResponse = null;
	private String lastDeviceResponse = null;
	private TextView resultView;              //交易结果控件
	private String responseCode;     
	private RelativeLayout balanceIngLayout; //正在查询布局
	private RelativeLayout balanceResultLayout;// 查询结果布局
	private String balanceText;        //查询返回的结果
	/**
	 * Starts true, so the back key is refused from creation until handler receives a result.
	 */
	private boolean  tradeInProgress = true;
	/**
	 * Message codes: 0 is success, -1 is a failure whose text is in obj, -2 is a socket error, -6
	 * and -7 come from ItemIndexException, and -101 is a device call error with text in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			tradeInProgress = false;
			timer.cancel();
			switch (msg.what) {
			case 0:
				// 查询成功
				onQuerySuccess();
				break;
			case -1:
				// 查询失败
				String message = msg.obj == null ? "" : (String) msg.obj;
				onQueryFailed(message);
				break;
			case -2:
				// 网络通讯异常
				showError(getString(R.string.balance_out));
				break;
			case -6:
				// 手机mac校验失败
				showError(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -7:
				// 8583数据mac校验失败
				showError(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				// 调用设备返回错误
				String message_ = msg.obj == null ? "" : (String) msg.obj;
				showError(message_);
				break;
		}
		}
	};
	/**
	 * Expects at least 12 characters and treats the last 12 as a count of cents; for example
	 * "C000000012345" gives "000000012345", then 12345 / 100 = 123.45, shown as "￥123.45". Shorter
	 * input makes substring throw, and non-numeric text makes parseDouble throw.
	 */
	private String formatAmount(String amount) {
		amount = amount.substring(amount.length() - 12, amount.length());
		double result = Double.parseDouble(amount) / 100;
		return "￥" + String.format("%.2f", result);
	}
	
	/**
	 * Must run after each setContentView of balance_query, because the fields have to point at
	 * views in the current layout.
	 */
	private void initViews() {
		balanceIngLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countdownView = (TextView)findViewById(R.id.second_change);
		resultView = (TextView) findViewById(R.id.transaction_result);
		backButton = (Button)findViewById(R.id.result_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 回到主页
				Intent goBackIntent = new Intent(DLBalanceQuery.this, UINavi.class);
				// Set before every return to UINavi, in the same way in onClick and onKeyDown.
				AppContext.deviceKind = ScreenType.TOOL; // 重新赋值
				startActivity(goBackIntent);
				finish();
			}
		});
	}
	/**
	 * timer is only created on this path, so with no network or no device the error is shown
	 * without any countdown.
	 */
	private void startQuery() {
		if (CommonUtils.isNetworkConnected((Context) DLBalanceQuery.this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
				// 倒计时
				timer = new QueryCountdown(60*1000, 1000);
				timer.start();
				tradeInProgress = true;
				// queryBalance blocks on the network and on convert's polling, so it runs off the
				// main thread; any exception that escapes it is reported as failure code -1.
				new Thread() {

					public void run() {
						try {
							// 查询流程
							queryBalance();
						} catch (Exception e) {
							// 发送错误信息
							MessageSender.send(handler, -1, ":E27");
						}
					}
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}

	private void onQueryFailed(String message) {
		// 查询失败
		tradeInProgress = false;
		timer.cancel();
		// For IC card transactions the device also receives the host response code after the query
		// ends, whether it failed or succeeded.
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) { // IC卡交易结束后通知设备
			sendDeviceCancel();
		}
		showError(message);
	}

	private void onQuerySuccess() {
		tradeInProgress = false;
		timer.cancel();
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) { // IC卡交易结束后通知设备
			sendDeviceCancel();
		}
		showResultView();
		
	}
	
	private void showError(String message) {

        // The layout is inflated again because an error can arrive after showResultView has
        // replaced the content. The views are then bound again so the message lands in the visible
        // layout.
        setContentView(R.layout.balance_query);
        initViews();
		balanceIngLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String text = getResources().getString(R.string.balance_failed, message);
		resultView.setText(text);
		resultView.setTextColor(getResources().getColor(R.color.black));
	}
	 /** 取消交易 */
    private void sendDeviceCancel() {
        new Thread() {
            public void run() {
                try{
                	OnlineRequest olReq = new OnlineRequest();
                    olReq.responseCode = responseCode;
                    
                    AppContext.dynamicApi.onlineDataProcess(olReq, new OnlineCallback() {

						@Override
						public void onError(int arg0, String arg1) {
							
							MessageSender.send(handler,
									-101,
									getString(
											R.string.error_call_dev,
											":E30#")
											+ arg0);
						}

						@Override
						public void onResult(OnlineResponse arg0) {
							
						}
					});
                
                }catch(Exception e){
                	MessageSender.send(
							handler,-101,getString(R.string.error_call_dev, ":E31"));
					AppLog.error("onlineDataProcess error:", e);
                }
                
                
            }
        }.start();
    }
	
	private void showResultView() {
		// The card number shown is masked, and the time is the phone's clock at display time, not
		// a time taken from the reply.
		setContentView(R.layout.balance_query_result);
		((TextView)findViewById(R.id.main_head_title)).setText(this.getString(R.string.yecx_result_title));
		((TextView)findViewById(R.id.balance)).setText(balanceText);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView)findViewById(R.id.balance_time)).setText(df.format(new Date()));
		((TextView)findViewById(R.id.balance_cardno)).setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
		
	}
	class QueryCountdown extends CountDownTimer{
		public QueryCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * 间隔时间改变
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division of the remaining milliseconds; for example 59400 ms shows as 59.
			long second = millisUntilFinished/1000;
			countdownView.setText("" + second);
		}

		@Override
		public void onFinish() {
			countdownView.setText("0");
			if(timer != null){
				timer.cancel();
			}
			// 倒计时为0
			showError(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}
	@Override
	public String convert(String keyData) {
		AppContext.dynamicApi.calculateMac(CommonUtils.toMacData(keyData + "0000000000000000"), new MacCallback() {
			@Override
			public void onError(int arg0, String arg1) {
				
			}

			@Override
			public void onResult(byte[] arg0) {
				deviceResponse = BleLog.toHexString(arg0);
			}
		});
		// 等待设备返回新的结果，被中断时不计入次数
		for(int i=0;i<=100;){
			try {
				Thread.sleep(200);
				if(deviceResponse == null || deviceResponse.equals(lastDeviceResponse)){
					i++;
					continue;
				}
				lastDeviceResponse = deviceResponse;
				break;
			} catch (InterruptedException e) {
			}
		}
		return lastDeviceResponse;
	}
	
	
	public void queryBalance(){
		UnionPayBean unionPayBean = new UnionPayBean();
		// Magnetic and IC cards each pick an entry mode by whether deviceIdFlag equals the all-F
		// value; with any other value it is sent as the PIN together with the security control
		// info.
		if("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){// 未输入密码
				unionPayBean.setPosEntryModeCode("022");
			}else{// 已输入密码
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}			
		}else if("IC_CARD".equals(AppContext.deviceLinkFlag)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){// 未输入密码
				unionPayBean.setPosEntryModeCode("052");
			}else{// 已输入密码
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Card number, expiry, sequence number and IC data are only set for IC cards; both
			// card types send Track2 from deviceVersionFlag.
			unionPayBean.setPan(AppContext.deviceSerialFlag);//卡号
			unionPayBean.setDateExpiration(AppContext.deviceBindFlag);//卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);//卡序号
			unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);//流水号
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.deviceVersionFlag);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
		unionPayBean.setCurrencyCode("156");//人民币
		unionPayBean.setMsgTypeCode("01");
		
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		
		Iso8583Message msg = new Iso8583Message();
		msg.setUnionPay(unionPayBean);
		msg.setIsoData(TransType.BALANCE);// 设置交易类型
		
		try {
			// Passing this makes convert supply the MAC while the message is built.
			byte[] data = MessageBuilder.buildMessage(msg, this);
			RequestTransBean rt = new RequestTransBean();
			rt.field5 = AppContext.getTfjDeviceUid();
			rt.loginKey = AppContext.getLkValue();
			rt.macKey = AppContext.getMkValue();
			rt.operatorCode = AppContext.getOcValue();
			rt.setData(data);
			BalanceSearchHandler balanceSearchHandler = new BalanceSearchHandler();
			ResponseTransBean respTransBean = balanceSearchHandler.send(rt);
			// The transport code is checked first; only "00" has an 8583 reply to parse, whose own
			// response code then decides success. Any transport code other than 00, 01, 02 or 10
			// posts nothing, so the countdown's onFinish ends the screen.
			if("00".equals(respTransBean.responseCode)){
				// Parsing also calls back into convert, so the device is asked for a second MAC.
				UnionPayBean up = Iso8583Parser.parse(respTransBean.msg8583,this);
				// Kept in a field for sendDeviceCancel, which reads it later on another thread.
				responseCode = up.getResponseCode();
				if("00".equals(responseCode)){
					balanceText  = formatAmount(up.getAdditionalAmount());
					MessageSender.send(handler, 0);
				}else{
					String message = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.BALANCE);
					MessageSender.send(handler, -1,message);
				}
			}else if("01".equals(respTransBean.responseCode)||"02".equals(respTransBean.responseCode)){
				MessageSender.send(handler,-1,getString(R.string.error_phone_mac));
			}else if ("10".equals(respTransBean.responseCode)){
				MessageSender.send(handler,-1,getString(R.string.error_trade_time_out));
				}
		} catch (SocketCoreException e) {
			AppLog.error("Trading failed-2",e);
			MessageSender.send(handler, -2);
		} catch(ItemIndexException e1){
			AppLog.error("Trading failed-2",e1);
			// An index of 1 maps to -6 and any other index to -7.
			if(1==e1.index){
				MessageSender.send(handler, -6);
			}else{//交易解析错误
				MessageSender.send(handler, -7);
			}
		}catch(Exception e2){
			AppLog.error("Trading failed-2",e2);
			MessageSender.send(handler,-1,getString(R.string.error_other_code));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
		case R.id.balance_return:
			Intent goBackIntent = new Intent(DLBalanceQuery.this, UINavi.class);
			AppContext.deviceKind = ScreenType.TOOL; // 重新赋值
			startActivity(goBackIntent);
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		initViews();
		startQuery();
	}
	
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	};
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 如果正在交易则提醒不准退出
			if (tradeInProgress) {
				CommonUtils.showMessage(this, getString(R.string.trading));
			} else {
				// 回到主页
				Intent goBackIntent = new Intent(DLBalanceQuery.this, UINavi.class);
				AppContext.deviceKind = ScreenType.TOOL; // 重新赋值
				startActivity(goBackIntent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
