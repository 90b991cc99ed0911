/*
 * Voids an earlier purchase. On creation it checks the network and the MF device, starts a
 * 60-second countdown and builds an ISO 8583 void message on a worker thread from values held in
 * AppContext. It then sends the message and checks both the transport code and the parsed response
 * code. Worker threads report outcomes as integer codes to the handler, which stops the timer,
 * clears tradeRunning and switches the shared layout to the success or error view. The activity is
 * also the TextConverter given to MessageBuilder and Iso8583Parser, and its convert blocks while
 * the device computes a MAC, so it belongs off the UI thread. For IC-card trades, the final
 * response code is handed back to the device after the outcome.
 */
package com.jalsafen.zyt.mf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.jalsafen.utils.client.operation.TransHandler;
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
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.UnsupportedEncodingException;

public class MFUndoTrading extends Activity implements View.OnClickListener, TextConverter {

    private RelativeLayout rootLayout;
    private TextView titleView;
    private ImageView resultImage;
    private TextView countDownView;
    private TextView secondView;
    private TextView secondLabelView;
    private Button continueButton;
    private TextView failLabelView;
    private TextView failReasonView;
    /**
     * Countdown started by startUndo and cancelled by the handler once any result arrives.
     */
    private TimeoutCounter timer;
    /**
     * Response code parsed from the host reply, later passed to the device by reportOnlineData;
     * stays null if the failure happened before the reply was parsed.
     */
    private String authRespCode;
    
    /**
     * convert resets macTemp and macResult to null at the start of every call; the device callback
     * fills macTemp, and the polling loop copies it to macResult when it arrives.
     */
    private String macResult = null;
	private String macTemp = null;

    /**
     * Starts true, so the Back key is blocked even before startUndo runs; every handler message
     * and both early failures in startUndo except the missing-device one set it false.
     */
    private boolean tradeRunning = true;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // These run before the switch, so any code, including one with no case, ends the
            // running state and stops the countdown.
            tradeRunning = false;
            if (timer != null) {
                timer.cancel();
            }
            switch (message.what) {
            case -700:
            	// -700 and -600 come only from an ItemIndexException while building or parsing the
            	// message, and they skip onFail.
            	showError(getString(R.string.error_trade ,getString(R.string.error_msg_8583_mac)));
            	break;
            case -600:
            	showError(getString(R.string.error_trade ,getString(R.string.error_phone_mac)));
            	break;
            case -200:
            	showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
            	break;
            case -102:
            	// The device-call error text is followed by the message's string, or nothing when
            	// obj is null.
            	showError(MFUndoTrading.this.getString(R.string.error_call_dev ,"") + (message.obj == null ? "" : (String) message.obj));
                break;
            case -101:
				// -101 is what reportOnlineData sends, and it only shows the text. Routing it
				// through onFail would call reportOnlineData again and could repeat the report on
				// every device error.
				showError(message.obj == null ? "" : (String) message.obj);
				break;
            case -100:
				// -100 failures go through onFail, so IC-card trades still report to the device
				// before the error view appears.
				onFail(message.obj == null ? "" : (String) message.obj);
				break;
            case 100:
                onSuccess();
                break;
            default:
                break;
            }
        }
    };
    
    private void startUndo() {
        if (CommonUtils.isNetworkAvailable(MFUndoTrading.this)) {
        	if (CommonUtils.isDeviceConnected(DeviceModel.MF)) {
                // 60000 ms in 1000 ms ticks: onTick fires about once a second and onFinish shows
                // the timeout error after a minute without a result.
                timer = new TimeoutCounter(60000L, 1000L);
                timer.start();
                tradeRunning = true;
                
                // Sending and MAC calculation both block, so they run off the UI thread; results
                // come back only through the handler.
                new Thread() {
                	public void run() {
                		try{
                			sendUndoRequest();
                		}catch(Exception e){
                			// Anything escaping sendUndoRequest becomes a -100 failure with the
                			// ":E54" reason.
                			MessageSender.sendMessage(handler, -100, ":E54");
                		}
                	}
                }.start();
			} else {
                showError(getString(R.string.device_out));
            }
        } else {
            tradeRunning = false;
            showError(getString(R.string.network_not_connected));
        }
    }
    
    private void sendUndoRequest() {
    	Iso8583Message msg8583 = new Iso8583Message();
    	UnionPayBean unionPay = new UnionPayBean();
    	msg8583.setIsoData(TransType.PURCHASE_VOID);
    	// Void request with fixed processing code "200000", using the original amount and trace
    	// number from AppContext.
    	unionPay.setProcessCode("200000");
    	unionPay.setAmount(AppContext.transAmount);
    	unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
    	if("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)){
    		// The all-F deviceIdFlag selects entry modes ending in 2 with no PIN fields. Any other
    		// value is sent as the PIN with security control info, and the entry mode ends in 1.
    		if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){
    			unionPay.setPosEntryModeCode("022");
    		}else{
    			unionPay.setPosEntryModeCode("021");
    			unionPay.setPin(AppContext.deviceIdFlag);
    			unionPay.setSecurityControlInfo("2000000000000000");
    		}
    	}else if("IC_CARD".equals(AppContext.deviceLinkFlag)){
    		if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){
    			unionPay.setPosEntryModeCode("052");
    		}else{
    			unionPay.setPosEntryModeCode("051");
    			unionPay.setPosPinCaptureCode("12");
    			unionPay.setPin(AppContext.deviceIdFlag);
    			unionPay.setSecurityControlInfo("2000000000000000");
    		}
    		
    		// Only IC-card voids carry the PAN, expiry, card sequence number and the fixed
    		// network, terminal-ability and card-condition codes. With a link flag that is neither
    		// value, no entry mode is set at all.
    		unionPay.setPan(AppContext.deviceSerialFlag);
    		unionPay.setDateExpiration(AppContext.deviceBindFlag);
    		unionPay.setCardSequenceNumber(AppContext.deviceReadyFlag);
    		unionPay.setNetMngInfoCode("000");
    		unionPay.setTerminalAbility("5");
    		unionPay.setCardConditionCode("0");
    	}
    	// Fields for every card type: track 2, the original reference number and batch and request
    	// ids, terminal and acceptor ids, and currency code "156".
    	unionPay.setPosConditionCode("00");
    	unionPay.setTrack2(AppContext.deviceVersionFlag);
    	unionPay.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
    	unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
    	unionPay.setCardAcceptorId(AppContext.getSecurityCode());
    	unionPay.setCurrencyCode("156");
    	unionPay.setMsgTypeCode("23");
    	unionPay.setBatchNo(AppContext.batchNo);
    	unionPay.setSourceBatchNo(AppContext.sourceBatchNo);
    	unionPay.setSourcePosRequestId(AppContext.sourcePosRequestId);
    	msg8583.setUnionPay(unionPay);
		
		try{
    		// The message builder receives this activity as its converter, so convert can run here
    		// on the worker thread.
    		byte[] data = MessageBuilder.buildMessage(msg8583 ,this);
    		RequestTransBean requestTransBean = new RequestTransBean();
    		requestTransBean.field5 = AppContext.getTfjDeviceUid();
    		requestTransBean.loginKey = AppContext.getLkValue();
    		requestTransBean.macKey = AppContext.getMkValue();
    		requestTransBean.operatorCode = AppContext.getOcValue();
    		requestTransBean.setData(data);
    		ResponseTransBean response = new TransHandler().send(requestTransBean);
        	// Two levels of success: "00" from the transport means the host answered, and "00" in
        	// the parsed 8583 reply means the void was approved. Any other reply code is turned
        	// into text through the error-category lookup.
        	if ("00".equals(response.responseCode)) {//上送成功
                authRespCode = Iso8583Parser.parse(response.msg8583, this).getResponseCode();
                if ("00".equals(authRespCode)) {//交易成功
                	MessageSender.sendEmptyMessage(handler, 100);
                } else {
                	String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode ,ErrorCategory.TRANS);
                	MessageSender.sendMessage(handler, -100, errorMsg); 
                }
        	} else if ("01".equals(response.responseCode) || 
        			"02".equals(response.responseCode)) {//通讯加密失败
        		MessageSender.sendMessage(handler, -100, getString(R.string.error_phone_mac));
        	} else {//异常
                AppLog.log("UndoTrading-641");
                MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
        	}
    	}catch(SocketCoreException e){
    		// A socket failure sends -100 with no text, so onFail shows an empty reason.
    		MessageSender.sendEmptyMessage(handler, -100);
    	}catch(ItemIndexException e){
    		// Index 1 is reported as a phone-side MAC error (-600); any other index as an 8583 MAC
    		// error (-700).
    		if(1 == e.index){
    			MessageSender.sendEmptyMessage(handler, -600);
    		}else{
    			MessageSender.sendEmptyMessage(handler, -700);
    		}
    	}catch(Exception e){
    		AppLog.logError("UndoTrading-23",e);
    		MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
    	}
    }

    /**
     * reportOnlineData starts its own thread, so the error view appears without waiting for the
     * device. firstRunFlag is set on both failure and success.
     */
    private void onFail(String msg) {
    	if("IC_CARD".equals(AppContext.deviceLinkFlag)){
			reportOnlineData();
		}
        tradeRunning = false;
        AppContext.firstRunFlag = true;
        showError(msg);
    }
    
    private void onSuccess() {
    	if("IC_CARD".equals(AppContext.deviceLinkFlag)){
			reportOnlineData();
		}
        tradeRunning = false;
        AppContext.firstRunFlag = true;
        showSuccessView();
    }

    /**
     * Hides the countdown views and shows the continue button. It is also called directly from
     * TimeoutCounter.onFinish, which leaves tradeRunning unchanged.
     */
    private void showError(String msg) {
        rootLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabelView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.transaction_error));
        failLabelView.setVisibility(View.VISIBLE);
        failReasonView.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReasonView.setText(msg);
    }

    private void showSuccessView() {
        rootLayout.setBackgroundResource(R.drawable.traded_success_bg);
        // Title colour 255,108,0 is set only on success; the error view leaves the colour as it
        // is.
        titleView.setText(getString(R.string.repeal_succecss));
        titleView.setTextColor(Color.rgb(255, 108, 0));
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.success);
        countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabelView.setVisibility(View.GONE);
        failLabelView.setVisibility(View.GONE);
        failReasonView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Passes authRespCode, possibly null, to the device. A successful callback does nothing.
     * Device errors and thrown exceptions both post -101 with codes ":E58#" plus the id or ":E59",
     * so the report is never retried.
     */
    private void reportOnlineData() {
		new Thread(){
			public void run() {
				try {
					PBOCOnlineData data = new PBOCOnlineData();
					data.setAuthRespCode(authRespCode);
					AppContext.mfApi.MfonlineDataProcess(data, new PBOCOnlineDataProcessListener(){
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {}
						@Override
						public void onError(int id, String msg) {
							String errorMsg = getString(R.string.error_call_dev ,":E58#") + id + getString(R.string.error_conform_order);
							MessageSender.sendMessage(handler, -101, errorMsg);
						}
					});
				} catch (Exception e) {
					String errorMsg = getString(R.string.error_call_dev ,":E59") + getString(R.string.error_conform_order);
					MessageSender.sendMessage(handler, -101, errorMsg);
					AppLog.logError("onlineDataProcess error:", e);
				}
			}
		}.start();
	}        

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondView = (TextView) findViewById(R.id.second);
        secondLabelView = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabelView = (TextView) findViewById(R.id.fail_label);
        failReasonView = (TextView) findViewById(R.id.fail_reason);

        continueButton.setOnClickListener(this);
    }
    
    @Override
	public String convert(String str) {
    	macTemp = null;
    	macResult = null;
    	// Sixteen hex zeros (eight zero bytes) are appended to the hex input before conversion.
    	// For example, "AB" becomes "AB0000000000000000", which is nine bytes.
    	AppContext.mfApi.MfcalculateMac(CommonUtils.hexStringToBytes(str + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// The MAC bytes are kept as an ASCII string. An encoding failure leaves
					// macTemp null, just like a device error.
					macTemp = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {}
			}
			@Override
			public void onError(int errorCode, String errorMsg) {
				
			}
		});
		// Wait for the device to deliver the MAC asynchronously
		int i = 0;
		// i runs from 0 to 100, so the wait is at most 101 sleeps of 200 ms, about 20 seconds,
		// before null is returned. An interruption skips i++, so interrupted passes do not count.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A MAC for this call ends the wait. Otherwise the loop runs out and null is
				// returned.
				if (macTemp != null && !macTemp.equals(macResult)) {
					macResult = macTemp;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return macResult;
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // The continue button becomes visible only in the result views, and it closes the
        // activity.
        case R.id.swipe_continue:
        	finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_layout);
        initViews();
        startUndo();
    }

    @Override
    protected void onDestroy() {
        // Worker threads read this field when they send, so any result posted after destruction
        // passes null to MessageSender.
        handler = null;
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Volume keys are consumed. While a trade runs, Back only shows a toast; afterwards it
		// closes the activity.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if(tradeRunning){
				CommonUtils.showToast(this, getString(R.string.trading));
			}else{
				finish();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

    /**
     * Drives the on-screen seconds display and the overall one-minute timeout.
     */
    class TimeoutCounter extends CountDownTimer {

        public TimeoutCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (timer != null) {
                timer.cancel();
            }
            showError(getString(R.string.error_operator_timeout,
            		getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 42500 ms left shows as 42.
            long remainingSeconds = millisUntilFinished / 1000;
            secondView.setText("" + remainingSeconds);
        }
    }
    
}
