/*
 * Voids an earlier card purchase. On creation it checks the network and card-reader connection and
 * starts a 60-second countdown. A worker thread then builds an ISO 8583 void request from values
 * held in AppContext, sends it through TransHandler and reads the response codes. Each outcome
 * reaches the UI as a Handler message whose what code picks the failure or success screen, and
 * every message stops the countdown and clears isTrading. The activity is also the TextConverter
 * handed to the message builder and parser; its convert gets a MAC from the device by polling for
 * an asynchronous callback. For IC cards the device is then sent a confirmation, and any error
 * from it comes back through the same Handler.
 */
package com.jalsafen.zyt.dl;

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

import com.zaldalia.p27.lib.util.BleLog;
import com.zaldalia.p27.lib.swiper.MacCallback;
import com.zaldalia.p27.lib.swiper.OnlineCallback;
import com.zaldalia.p27.lib.swiper.OnlineRequest;
import com.zaldalia.p27.lib.swiper.OnlineResponse;
import com.jalsafen.app.AppContext;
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
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

public class DLUndoTrading extends Activity implements View.OnClickListener,TextConverter {

    private RelativeLayout resultLayout;
    private TextView titleView;
    private ImageView resultImage;
    private TextView countDownView;
    private TextView secondView;
    private TextView secondLabelView;
    private Button continueButton;
    private TextView failLabelView;
    private TextView failReasonView;
    /**
     * Created in startUndo and cancelled by the first Handler message, so its onFinish fires only
     * when no result arrived within 60 s.
     */
    private UndoCountDown undoTimer;
    /**
     * ISO 8583 response code from the reply, set only when the transport code is "00".
     * confirmOrderOnline forwards it to the device, so on other failure paths it keeps its earlier
     * value, which starts as null.
     */
    private String responseCode;

	/* POS Operation */
    
    private String lastResult =null;//last value returned by convert
    private volatile String callbackResult =null;//latest value delivered by the device callback
	/**
	 * True until a result arrives; while it is true the back key shows a message instead of
	 * closing the activity.
	 */
	private boolean isTrading = true;

    class UndoCountDown extends CountDownTimer {
        public UndoCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (null != undoTimer){
                undoTimer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,999 ms left shows 59 and the last tick before
            // finishing shows 0.
            long second = millisUntilFinished / 1000;
            secondView.setText("" + second);
        }
    }

    /**
     * Built on the thread that constructs the activity, so handleMessage runs there and may update
     * views. Worker threads post 100 for success, -100 for failure with an optional reason, -101
     * for reason text shown as is, -102 for a reason prefixed by the device-call text, -200 for a
     * timeout, and -600 or -700 for MAC errors.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Any message, even one with an unknown code, ends the trading state and stops the
            // countdown, so onFinish cannot later overwrite the shown result.
            isTrading = false;
            if(null!=undoTimer){
                undoTimer.cancel();
            }
            switch (msg.what) {
                case -600:
                    showFailure(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
                    break;
                case -700:
                    showFailure(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
                    break;
                case -101:
                    // A null obj shows an empty reason rather than the text "null".
                    showFailure((String) (msg.obj == null?"": msg.obj));
                    break;
                case -102:
                    String e = getString(R.string.error_call_dev, "");
                    e += (msg.obj == null ? "" : (String) msg.obj);
                    showFailure(e);
                    break;
                case 100:
                    onUndoSuccess();
                    break;
                case -100:
                    onUndoFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case -200:
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                default:
                    break;
            }
        }
    };

    private void startUndo() {
        // Network is checked before the device. When either is missing a failure is shown at once,
        // and neither the timer nor the request thread is started.
        if (CommonUtils.isNetworkConnected(this)) {
            if (CommonUtils.isDeviceConnected(DeviceModel.DL)) {
                undoTimer = new UndoCountDown(60000L, 1000L);
                undoTimer.start();
                isTrading = true;
                // The request runs off the UI thread because convert sleeps while polling for the
                // MAC and TransHandler.send returns its response directly.
                new Thread() {
                    public void run() {
                        try {
                            sendUndoRequest();
                        } catch (Exception e) {
                            MessageSender.sendMessage(handler, -100, ":E54");
                        }
                    }
                }.start();
            } else {
                showFailure(getString(R.string.device_out));
            }
        } else {
            isTrading = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * Fills a UnionPayBean from transaction values that earlier steps stored in AppContext, builds
     * and sends the message, then turns each outcome into exactly one Handler message.
     */
    private void sendUndoRequest() {

        Iso8583Message requestBean = new Iso8583Message();
        UnionPayBean unionPayBean = new UnionPayBean();
        requestBean.setIsoData(TransType.PURCHASE_VOID);

        unionPayBean.setProcessCode("200000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);

        // Magnetic and IC cards get different entry mode codes. When deviceIdFlag equals the all-F
        // string, no PIN is attached; otherwise that value is sent as the PIN together with the
        // security control info.
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){ //无PIN
                unionPayBean.setPosEntryModeCode("022");
            }else{
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            if("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)){ //无PIN
                unionPayBean.setPosEntryModeCode("052");
            }else{
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only the IC branch sets the PAN, expiry, card sequence number and the chip-related
            // fields. A link flag matching neither branch sends only the common fields below.
            unionPayBean.setPan(AppContext.deviceSerialFlag);
            unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
            unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
            unionPayBean.setNetMngInfoCode("000");

            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.deviceVersionFlag);

        unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());

        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("23");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
        unionPayBean.setSourcePosRequestId(AppContext.sourcePosRequestId);

        requestBean.setUnionPay(unionPayBean);
        try {
            // The activity is passed as the TextConverter, and its convert asks the device for a
            // MAC, blocking this thread for up to about 20 s.
            byte[] msg8583 = MessageBuilder.buildMessage(requestBean, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(msg8583);
            ResponseTransBean responseTransBean = new TransHandler().send(requestTransBean);

            // The transport code from TransHandler is checked first, then the ISO 8583 code inside
            // the reply. For example, transport "00" with ISO "05" posts -100 with the appRouter
            // text for "05".
            if ("00".equals(responseTransBean.responseCode)) {
                responseCode = Iso8583Parser.parse(responseTransBean.msg8583, this).getResponseCode();
                if ("00".equals(responseCode)) {
                    MessageSender.sendMessage(handler, 100);
                } else {
                    String message = AppContext.appRouter.getErrorMessage(responseCode, ErrorCategory.TRANS);
                    MessageSender.sendMessage(handler, -100, message);
                }
            } else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                // Transport codes "01" and "02" both get the phone MAC error text as the failure
                // reason.
                MessageSender.sendMessage(handler, -100, getString(R.string.error_phone_mac));
            } else {
                AppLog.error("UndoTrading-641");
                MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
            }

        } catch (SocketCoreException exception) {
            // No obj is attached, so the failure screen shows an empty reason.
            MessageSender.sendMessage(handler, -100);

        } catch (ItemIndexException e) {
            // An error at index 1 is reported as the phone MAC error (-600); any other index is
            // reported as the 8583 MAC error (-700).
            if (1 == (e.index)) {
                MessageSender.sendMessage(handler, -600);
            } else {
                MessageSender.sendMessage(handler, -700);
            }
        } catch (Exception ex) {
            AppLog.error("UndoTrading-23", ex);
            MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
        }
    }

    private void onUndoFailed(String msg) {

        // For IC cards the confirmation runs on its own thread, so the failure screen appears
        // without waiting for it.
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)){
            confirmOrderOnline();
        }
        isTrading = false;
        AppContext.firstRunFlag = true;
        showFailure(msg);
    }

    private void onUndoSuccess() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)){
            // If the IC confirmation fails, a later -101 message replaces this success screen with
            // a failure.
            confirmOrderOnline();
        }

        isTrading = false;
        AppContext.firstRunFlag = true;
        showSuccess();
    }

    private void showFailure(String msg) {
        // Hides the countdown and shows the continue button so the user can leave. It is reached
        // both from the handler and from the timer's onFinish.
        resultLayout.setBackgroundResource(R.drawable.check_blank_bg);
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

    private void showSuccess(){
        resultLayout.setBackgroundResource(R.drawable.traded_success_bg);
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

	/* 确认单 */

    private void confirmOrderOnline() {
        // Sends responseCode to the device through processOnlineData. onResult does nothing, while
        // a reported error (:E58 plus the state) or a thrown exception (:E59) posts -101, so the
        // failure screen replaces whatever result is showing.
        new Thread() {
            public void run() {
                try {
                    OnlineRequest request = new OnlineRequest();
                    request.responseCode = responseCode;
                    AppContext.dynamicApi.processOnlineData(request, new OnlineCallback() {
                        @Override
                        public void onResult(OnlineResponse response) {

                        }

                        @Override
                        public void onError(int state, String message) {
                           String msg = getString(R.string.error_call_dev, ":E58#") + state + getString(R.string.error_conform_order);
                           MessageSender.sendMessage(handler, -101, msg);
                        }
                    });
                } catch (Exception e) {
                    String msg = getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order);
                    MessageSender.sendMessage(handler, -101, msg);
                    AppLog.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }

    private void bindViews() {
        resultLayout = (RelativeLayout) findViewById(R.id.content);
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

    /*
    ===============================================callback===============================================
    */

    @Override
    public void onClick(View view) {
        // The continue button, made visible by showFailure and showSuccess, closes the activity.
        switch (view.getId()) {
            case R.id.swipe_continue:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // Views must be bound before startUndo, because an immediate network or device failure
        // calls showFailure, which uses them.
        bindViews();
        startUndo();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Volume keys are consumed and do nothing, since result stays true.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is refused with a message while a request is in progress.
            if(isTrading){
                CommonUtils.showMessage(this,getString(R.string.trading));
            }else{
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	/* POS Opration */

	@Override
	public String convert(String input){
		// Cleared first so that a value left from an earlier call is not taken as this call's MAC.
		callbackResult = null;
		// Sixteen '0' characters are appended to the input before formatMacData. The callback
		// stores the MAC bytes as a hex string.
		AppContext.dynamicApi.calculateMac(CommonUtils.formatMacData(input+"0000000000000000") , new MacCallback() {
		@Override
		public void onResult(byte[] bytes) {
		callbackResult = BleLog.toHexString(bytes); 
		}

		// An error leaves callbackResult null, so the loop below runs to its limit and
		// reports no MAC.
		@Override
		public void onError(int state, String message) {
		}
		});
		// polls for a new callback result; an interrupted sleep does not count as an attempt
		for (int j = 0; j <= 100; ) {
		try {
		// This gives up to 101 null checks 200 ms apart, about 20.2 s in all. The first check that
		// finds a value returns it, and it is also kept in lastResult.
		Thread.sleep(200);
		if (callbackResult == null) {
		j++;
		} else {
		return (lastResult= callbackResult);
		}
		} catch (InterruptedException e) {
		continue;
		}
		}
		// On timeout or device error no MAC is available for this message.
		throw new IllegalStateException("MAC calculation failed");
	}
}
