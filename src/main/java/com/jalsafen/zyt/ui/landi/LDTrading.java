/*
 * Runs one card purchase on the payment screen. It sends an ISO 8583 purchase request on a worker
 * thread, then drives each following step by posting integer codes to a main-thread handler, which
 * updates the views or starts the next step. An approved reply goes, for IC cards, through the
 * reader callbacks and field 55 assembly, and then to the signature screen. Codes C1 and C2 open
 * the cardholder verification screen instead; its result triggers an identity recognition request
 * whose reply comes back through the same handler. When no location is stored, a GPS fix is taken
 * and saved first, and trading starts after it.
 */
package com.jalsafen.zyt.ui.landi;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.pay.trade.model.c;
import com.landicorp.pay.trade.b_2;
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
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.TlvEncoder;
import com.jalsafen.utils.iso8583.codec.TlvEntry;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;
import com.jalsafen.utils.iso8583.codec.TransType;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.location.LocationCallback;
import com.jalsafen.zyt.location.LocationData;
import com.jalsafen.zyt.location.LocationHelper;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The activity passes itself as the TextConverter to the message builder and parser. Its convert
 * method sleeps while polling for up to about 20 seconds, so it belongs on a worker thread, never
 * on the main thread.
 */
public class LDTrading extends Activity implements View.OnClickListener,TextConverter{
    private RelativeLayout contentLayout;
    private TextView titleView;
    private ImageView resultImage;
    private TextView countDownView;
    private TextView secondView;
    private TextView secondLabelView;
    private Button continueButton;
    private TextView failLabelView;
    private TextView failReasonView;

    /**
     * Response code of the last parsed server reply. startIcOrSign and handleCardholderVerify read
     * it later, so it must be set before message 50 or 100 is handled. It holds "99" until a reply
     * has been parsed.
     */
    private String responseCode = "99";
    /**
     * Taken from an approved reply, with a fixed fallback when the reply lacks it.
     * startSignActivity joins it with retrievalReferenceNumber into the uniqueSrc extra.
     */
    private String settlementDate;
    private String retrievalReferenceNumber;
    /**
     * icSystemRelated value from the last reply. For IC cards, startIcOrSign hex-decodes it.
     */
    private String icSystemRelated;
    private TimeoutTimer countDownTimer;
    /**
     * While this is true, the back key is refused with a toast. Every handler message clears it
     * before dispatch.
     */
    private boolean tradingInProgress = true;
    /**
     * Hex form of the bytes the reader returns after the online reply. buildField55 reads this
     * field directly as TLV text, so it must be assigned first.
     */
    private String tcValue;
    private String field55ForSign;
    /**
     * Code used in showError's fallback text when the message is empty. Both send methods set it
     * when they report a server error.
     */
    private String errorCode;
    private LocationHelper locationHelper;

    /**
     * Polling state for convert. The reader callback writes currentMac, and lastMac keeps the
     * value convert last returned. A MAC counts as new only when it differs from lastMac.
     */
    private String lastMac = null;
    private String currentMac = null;

    /**
     * Verification data copied from the online reply. It is passed to the verify screen and sent
     * in the identity recognition request, and onCreate replaces it.
     */
    private CardSecurityData transData = new CardSecurityData();

    /**
     * Runs on the main thread and is where worker results reach the views. The codes are: 50
     * verification needed, 60 send recognition (arg1 1024 retries), 100 approved, 300 open
     * signature, 800 location saved. Negative codes are errors.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared for every code, including 800 and 60, whose handlers set it to true again
            // when they start a request.
            tradingInProgress = false;
            switch (msg.what) {
                case 50:
                    onOnlineSuccess();
                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    // fillTransData runs before handleCardholderVerify, because that method may
                    // reset transData or add to it depending on responseCode.
                    fillTransData(resBean);
                    handleCardholderVerify(resBean);
                    break;
                case 60:
                    if (msg.arg1 == 1024) {
                        retryIdRecognize();
                    } else {
                        startIdRecognize();
                    }
                    break;
                case 100:
                    // tradeCount is counted only on approval (100), not on verification or errors.
                    AppContext.tradeCount++;
                    startIcOrSign();
                    break;
                case 300:
                    startSignActivity();
                    break;
                case 800:
                    startTrading();
                    break;
                case -100:
                    // -100 shows the message and also cancels the countdown, while -101 only shows
                    // it and leaves the timer running.
                    String errMsg = msg.obj == null ? "" : (String) msg.obj;
                    showErrorAndStop(errMsg);
                    break;
                case -101:
                    errMsg = msg.obj == null ? "" : (String) msg.obj;
                    showError(errMsg);
                    break;
                case -200:
                    // -200 follows a socket failure. -600 and -700 follow an ItemIndexException
                    // whose index is 1, or any other index.
                    showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -600:
                    showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case -700:
                    showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks network and device support before it starts the 60-second countdown and the purchase
     * thread. If either check fails, an error replaces the countdown and no request is sent. A
     * stored location that isLocationValid rejects ends the activity with a toast.
     */
    private void startTrading() {
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceSupported(DeviceModel.M35)) {
                // 60 000 ms in 1000 ms steps shows a countdown from 59 down to 0, with onFinish at
                // the end.
                countDownTimer = new TimeoutTimer(60 * 1000, 1000);
                countDownTimer.start();
                tradingInProgress = true;
               if (!CommonUtils.isLocationValid(AppContext.getLoginDate())){
            	   tradingInProgress = false;
                   CommonUtils.showToast(this,getString(R.string.location_failed_tip));
                   finish();
               } else {
            	   new Thread() {
                       @Override
                       public void run() {
                           try {
                               // sendPurchaseRequest catches failures in sending and parsing
                               // itself. This catch covers exceptions thrown while it assembles
                               // the request fields, before its inner try.
                               sendPurchaseRequest();
                               
                           } catch (Exception e) { 
                           	MessageSender.sendWithObject(handler, -100, ":ldE45");
                           }
                       }
                   }.start();
               }
            } else {
                showError(getString(R.string.device_out));
            }
        } else {
            showError(getString(R.string.network_not_connected));
        }
    }
    
    /**
     * Runs the online part of the PBOC flow on the card reader and builds field 55 for the signature
     * from the returned TC value.
     */ 
    private void startEmvTransaction(c cardData) {
    	AppContext.landiApi.a(cardData, new b_2() {
			@Override
				public void a(com.landicorp.a.a.a.a.b result) {
					// A null result skips field 55 and goes straight to signing, so field55ForSign
					// stays null in that case.
					byte[] emvHistory = result.a();
					if (emvHistory==null) {
						MessageSender.send(handler, 300);
					}else {
						// tcValue must be stored before buildField55, which reads the field rather
						// than taking a parameter.
						tcValue = IsoUtils.bytesToHex(emvHistory);
						AppLog.debug("onPBOCOnlineDataProcess,TCvalue："+tcValue);
						field55ForSign = buildField55();
                        // Both callbacks of this second call post 300. With the failure callback
                        // below, every callback path in this method ends in the signature step.
                        AppContext.landiApi.a(new com.landicorp.a.a.a.d() {
                            @Override
                            public void a() {
                                AppLog.debug("emv end..");
                                MessageSender.send(handler, 300);
                            }

							@Override
							public void a(int code, String message) {
								AppLog.debug("交易失败2："+code+message);
								MessageSender.send(handler, 300);
							}
                        });
					}
				}
				@Override
				public void a(int status, String message) {
					MessageSender.send(handler, 300);
				}
			});
    }

    /**
     * Copies the response fields needed for the cardholder verification.
     */
    private void fillTransData(UnionPayBean resBean) {
        transData.amount = resBean.amount;
        transData.batchNo = resBean.batchNo;
        transData.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        transData.traceNumber = resBean.systemsTraceAuditNumber;
        // Default process code for the first recognition. handleCardholderVerify changes it to
        // 000809 for C2, and retryIdRecognize to 170809.
        transData.processCode = "000909";
        // deviceBindFlag, which the purchase request also sends as the expiration date, is copied
        // only when it is non-empty.
        if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
            transData.setValidDate(AppContext.deviceBindFlag);
        }
    }

    /**
     * Builds the purchase message from values the card read left in AppContext and sends it
     * synchronously on the calling worker thread. It reports through the handler: 100 for
     * approval, 50 for C1 or C2, and -100, -200, -600 or -700 for failures. A0, the codes in
     * isInitErrorCode, transport code 08 and an empty transport code open InitializationLandi
     * instead.
     */
    private void sendPurchaseRequest() {
        Iso8583Message iso8583Message = new Iso8583Message();
        UnionPayBean unionPayBean = new UnionPayBean();
        iso8583Message.setIsoData(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.tradeAmount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        // POS entry mode code:
        // 021-MAG CARD PIN
        // 022-MAG CARD
        // 051-IC PIN
        // 052-IC
        if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
            // A deviceIdFlag of sixteen F characters selects the no-PIN entry mode and leaves the
            // PIN unset. Any other value is sent as the PIN together with security control info.
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                // The PIN capture code is set only on the IC PIN path. The magnetic PIN path sends
                // none.
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.deviceIdFlag);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // PAN, expiry, card sequence number and icSystemRelated data are set only for IC
            // cards. A magnetic card is sent with track 2 alone.
            unionPayBean.setPan(AppContext.deviceSerialFlag);
            unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
            unionPayBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
            unionPayBean.setICSystemRelated(AppContext.deviceTypeFlag);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.deviceVersionFlag);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
        unionPayBean.setCurrencyCode("156");

        // client type|model|app version|TTF, sent as DF53
        String model = android.os.Build.MODEL; // 手机型号
        // f5 becomes the DF53 value. For example, model "X1" and app version "2.0" give
        // "Android|X1|2.0|TTF". An empty model is written as OTHER.
        StringBuffer f5 = new StringBuffer();
        f5.append("Android|");
		AppLog.debug("VIP标识----" + AppContext.getVipFlag());	
		// Flags S and Y build the same entries in the same order: DF42, DF52, DF53, then DF40 when
		// the industry and MCC codes are both present. They differ only in the letter DF42 falls
		// back to.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			String industryCode = AppContext.getIndustryCode();
			String mccCode = AppContext.getMccCode();
			TlvEntry[] tlvEntries;
			// DF42 takes the product type when it is set. Otherwise it takes the flag letter when
			// the industry or MCC code is missing, or the MCC code when both are present.
			if (TextUtils.isEmpty(industryCode) || TextUtils.isEmpty(mccCode)) {
				tlvEntries = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntries[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntries[0] = new TlvEntry("DF42", "S".getBytes());
				}
			} else {
				tlvEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntries[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntries[0] = new TlvEntry("DF42", mccCode.getBytes());
				}
				tlvEntries[3] = new TlvEntry("DF40", industryCode.getBytes());
			}
			tlvEntries[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid()
					.getBytes());
			String appVersion = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				f5.append(model + "|" + appVersion);
			} else {
				f5.append("OTHER" + "|" + appVersion);
			}
			f5.append("|TTF");// f5末尾再加上TTF
			tlvEntries[2] = new TlvEntry("DF53",f5.toString().getBytes());
			TlvEncoder tlvEncoder = new TlvEncoder();
			byte[] data = tlvEncoder.encode(tlvEntries);
			byte[] cardholderIDCheck = data;
			// The encoded TLV bytes travel as hex text in the cardholder ID check field.
			unionPayBean.setCardholderIDCheck(IsoUtils.bytesToHex(cardholderIDCheck));

		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			String industryCode = AppContext.getIndustryCode();
			String mccCode = AppContext.getMccCode();
			TlvEntry[] tlvEntries;
			if (TextUtils.isEmpty(industryCode) || TextUtils.isEmpty(mccCode)) {
				tlvEntries = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntries[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntries[0] = new TlvEntry("DF42", "Y".getBytes());
				}
			} else {
				tlvEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntries[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntries[0] = new TlvEntry("DF42", mccCode.getBytes());
				}
				tlvEntries[3] = new TlvEntry("DF40", industryCode.getBytes());
			}
			tlvEntries[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid()
					.getBytes());
			String appVersion = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				f5.append(model + "|" + appVersion);
			} else {
				f5.append("OTHER" + "|" + appVersion);
			}
			f5.append("|TTF");//f5末尾再加上TTF
			tlvEntries[2] = new TlvEntry("DF53", f5.toString().getBytes());
			TlvEncoder tlvEncoder = new TlvEncoder();
			byte[] data = tlvEncoder.encode(tlvEntries);
			byte[] cardholderIDCheck = data;
			unionPayBean.setCardholderIDCheck(IsoUtils.bytesToHex(cardholderIDCheck));
		} else {
			// Without flag S or Y, the order becomes DF52, DF53, then DF42 and DF40. When the
			// industry or MCC code is missing and no product type is set, the array holds only
			// DF52 and DF53, and DF42 is not sent.
			String industryCode = AppContext.getIndustryCode();
			String mccCode = AppContext.getMccCode();
			TlvEntry[] tlvEntries;
			if (TextUtils.isEmpty(industryCode) || TextUtils.isEmpty(mccCode)) {
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntries = new TlvEntry[3];
					tlvEntries[2] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntries = new TlvEntry[2];
				}
			} else {
				tlvEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntries[2] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntries[2] = new TlvEntry("DF42", mccCode.getBytes());
				}
				tlvEntries[3] = new TlvEntry("DF40", industryCode.getBytes());
			}
			tlvEntries[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid()
					.getBytes());
			
			String appVersion = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				f5.append(model + "|" + appVersion);
			} else {
				f5.append("OTHER" + "|" + appVersion);
			}
			f5.append("|TTF");// f5末尾再加上TTF
			tlvEntries[1] = new TlvEntry("DF53", f5.toString().getBytes());
			TlvEncoder tlvEncoder = new TlvEncoder();
			byte[] data = tlvEncoder.encode(tlvEntries);
			byte[] cardholderIDCheck = data;
			unionPayBean.setCardholderIDCheck(IsoUtils.bytesToHex(cardholderIDCheck));
		}
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        // This is the same AppContext value that startTrading passes to isLocationValid.
        unionPayBean.setCustomField632(AppContext.getLoginDate());

        iso8583Message.setUnionPay(unionPayBean);
        try {
            byte[] sendData = MessageBuilder.buildMessage(iso8583Message, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(sendData);
            TransHandler transHandler = new TransHandler();
            // transCostTime holds the start time during the call and the elapsed milliseconds
            // after it returns.
            AppContext.transCostTime=System.currentTimeMillis();
            ResponseTransBean resBean = transHandler.send(requestTransBean);
            
            AppContext.transCostTime=System.currentTimeMillis()-AppContext.transCostTime;
            // resBean.responseCode is the transport result. Only 00 carries an 8583 reply, whose
            // own response code then goes into the responseCode field.
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean unionPayResponseBean = Iso8583Parser.parse(resBean.msg8583, this);
                responseCode = unionPayResponseBean.responseCode;
                icSystemRelated = unionPayResponseBean.icSystemRelated;

                if ("00".equals(responseCode)) {
                    AppContext.tradeSuccess = true;
                    settlementDate = unionPayResponseBean.getDateSettlement();
                    // Fixed fallbacks keep uniqueSrc and the signature extras non-null when the
                    // reply omits these fields.
                    if (settlementDate == null) {
                        settlementDate = "1111";
                    }
                    retrievalReferenceNumber = unionPayResponseBean.getRetrievalReferenceNumber();
                    if (retrievalReferenceNumber == null) {
                        retrievalReferenceNumber = "203671381757";
                    }
                    MessageSender.send(handler, 100);
                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    // C1 and C2 need cardholder verification. The parsed reply travels with
                    // message 50 so that fillTransData can copy it.
                    MessageSender.sendWithObject(handler, 50, unionPayResponseBean);
                } else if ("A0".equals(responseCode)) {
                    startActivity(new Intent(this, InitializationLandi.class));
                    finish();
                } else if(isInitErrorCode(responseCode)){
             	   startActivity(new Intent(this, InitializationLandi.class));
             	   finish();
                }else {
                	// error code list
                    if(TextUtils.isEmpty(unionPayResponseBean.errMsg)) {
                    	errorCode = responseCode;
                    	AppLog.debug("resBean.errMsg---NULL--" + responseCode);
                    	String errorMsg = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.TRANS);
                    	AppLog.debug("errorMsg--" + errorMsg);
                    	MessageSender.sendWithObject(handler, -100, errorMsg);
                    }else {                		
                    	errorCode = CommonUtils.parseErrorCode(unionPayResponseBean.errMsg);
                    	String errorMsg = AppContext.paramMap.get(errorCode);
                    	if(TextUtils.isEmpty(errorMsg)) {
                    		errorMsg = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.TRANS);
                    	}
                    	AppLog.error("transErrCode---"+errorCode);
                    	MessageSender.sendWithObject(handler, -100, errorMsg);
            			
                	}
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                AppLog.error("Trading-0");
                MessageSender.sendWithObject(handler, -100, getString(R.string.error_phone_mac));
            } else if ("08".equals(resBean.responseCode)) {
                startActivity(new Intent(this, InitializationLandi.class));
                finish();
            } else {
                // An empty transport code is handled like 08 and reopens initialization. Any other
                // code goes through the same error lookup as the inner reply.
                if(TextUtils.isEmpty(resBean.responseCode))
                {
                	 startActivity(new Intent(this, InitializationLandi.class));
                     finish();
                }else {
                	 if(TextUtils.isEmpty(resBean.errorMsg)) {
                		 errorCode = responseCode;
                         AppLog.debug("resBean.errMsg---NULL--" + responseCode);
                         String errorMsg = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.TRANS);
                         AppLog.debug("errorMsg--" + errorMsg);
                         MessageSender.sendWithObject(handler, -100, errorMsg);
                     }else {   
                    	 errorCode = CommonUtils.parseErrorCode(resBean.errorMsg);
                    	 String errorMsg = AppContext.paramMap.get(errorCode);
                    	 if(TextUtils.isEmpty(errorMsg)) {
                     		errorMsg = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.TRANS);
                     	}
                     	 AppLog.error("transErrCode---"+errorCode);
                     	 MessageSender.sendWithObject(handler, -100, errorMsg);
                     }
                }
            }
        } catch (SocketCoreException e) {
            AppLog.errorWithCause("Trading-2", e);
            MessageSender.send(handler, -200);
        } catch (ItemIndexException e) {
            AppLog.errorWithCause("Trading-3", e);
            // Index 1 selects the phone MAC message through -600. Other indexes select the 8583
            // MAC message through -700.
            if (1 == e.index) {
                MessageSender.send(handler, -600);
            } else {
                MessageSender.send(handler, -700);
            }
        } catch (Exception e) {
            AppLog.errorWithCause("Trading-4", e);
            MessageSender.sendWithObject(handler, -100, getString(R.string.error_other_code));
        }
    }

    /**
     * Prepares transData for the verify screen from responseCode and opens it with request code
     * 144. C1 clears the collected data, C2 and C3 parse the check data from the reply, and 00
     * clears only the check code; 00 arrives here only after a 170809 retry. Check data that
     * cannot be parsed posts -100, and the screen does not open.
     */
    private void handleCardholderVerify(UnionPayBean unionPayBean) {
        if ("C1".equals(responseCode)) {
            transData.reset();
        }
        if ("C2".equals(responseCode)) {
            String cardholderIDCheck = unionPayBean.getCardholderIDCheck();
            boolean isSuccess = transData.parseCardholderIdCheck(cardholderIDCheck);
            if (!isSuccess) {
                MessageSender.sendWithObject(handler, -100, ":E67");
                return;
            }
            // C2 moves the next recognition to process code 000809 and starts from an empty check
            // code.
            transData.processCode = "000809";
            transData.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String cardholderIDCheck = unionPayBean.getCardholderIDCheck();
            boolean isSuccess = transData.parseCardholderIdCheck(cardholderIDCheck);
            if (!isSuccess) {
                MessageSender.sendWithObject(handler, -100, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            transData.setCheckCode("");
        }
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", transData);
        startActivityForResult(intent, 144);
    }

    /**
     * Unlike showError alone, this stops the countdown, so its onFinish cannot later replace the
     * message with a timeout error.
     */
    private void showErrorAndStop(String message) {
        tradingInProgress = false;
        showError(message);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Opens the signature screen with the reference data and closes this one. The field 55 extra
     * is attached only for IC cards, and it may be empty or null when the reader steps produced
     * none.
     */
    private void startSignActivity() {
        AppContext.firstRunFlag = true;
        Intent intent = new Intent(this, LDSign.class);
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            intent.putExtra("field55ForSign", field55ForSign);
        }
        // uniqueSrc is the settlement date followed by the reference number. For example, "0612"
        // and "123456789012" give "0612123456789012".
        intent.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * Switches to the failure layout and shows message. An empty message is replaced by a text
     * carrying errorCode, or by a server error text when errorCode is empty too. The countdown is
     * not cancelled here.
     */
    private void showError(String message) {
        if (TextUtils.isEmpty(message)) {
        	if(TextUtils.isEmpty(errorCode)) {
        		message = "交易失败 ：server err";
        	}else {
        		message = "交易失败 ："+errorCode;
        	}
        }

        AppContext.firstRunFlag = true;
        tradingInProgress = false;

        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabelView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.VISIBLE);

        titleView.setText(getString(R.string.transaction_error));
        continueButton.setText(R.string.btn_continue_swipe);
        failLabelView.setVisibility(View.VISIBLE);
        failReasonView.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReasonView.setText(message);
    }

    /**
     * For IC cards, the reply data goes to the reader on a new thread, and any exception while
     * preparing it falls through to the signature step (300). Other cards go straight to signing.
     */
    private void startIcOrSign() {
        if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
            new Thread() {
                public void run() {
                    try {
                        c cardData = new c();
                        // The response code as bytes and the hex-decoded icSystemRelated value are
                        // set on the c object before it goes to startEmvTransaction.
                        cardData.a(CommonUtils.toByteArray(responseCode));
                        cardData.b(CommonUtils.decodeHex(icSystemRelated));
                        
                        AppLog.debug("responseCode:"+responseCode + "ICSystemRelated:" + icSystemRelated);                       
                        startEmvTransaction(cardData);
                    } catch (Exception e) {
                        MessageSender.send(handler, 300);
                    }
                }
            }.start();
        } else {
            startSignActivity();
        }
    }

    /**
     * Response codes that send the user back to initialization instead of showing an error. Null
     * or empty input gives false.
     */
    private boolean isInitErrorCode(String responseCode)
    {
    	if (TextUtils.isEmpty(responseCode)) {
			return false;
		}
   	 if("000035".equals(responseCode)||"000038".equals(responseCode)||"000015".equals(responseCode)||"000016".equals(responseCode)||"000037".equals(responseCode)||"000105".equals(responseCode)){
   		 return true;
   		 
   	 }
   	 return false;
    }
    /**
     * generate field55 for signature activity from the TC value
     * 
     * @return field55, or an empty string when the TC value can't be parsed
     */
    private String buildField55() {
    	String field55;
    	try {
			// Field 55 is hex TLV text with tags in fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
			// 9F37, 50. A found tag is written with its length byte and value. A missing one is
			// written as its tag followed by length 00.
			StringBuilder str = new StringBuilder();
			Map<String, TlvEntry2> tlvMap = TlvParser2.parseToMap(tcValue);
			TlvEntry2 tlv = tlvMap.get("9F26");
			if (tlv != null) {
				str.append("9F26");
				// Most length bytes are constants, not taken from the value, so the value must
				// already have that size, for example 8 bytes for 9F26.
				str.append("08");
				str.append(tlv.getValue());
			} else {
				str.append("9F2600");
			}
			tlv = tlvMap.get("95");
			if (tlv != null) {
				str.append("9505");
				str.append(tlv.getValue());
			} else {
				str.append("9500");
			}
			tlv = tlvMap.get("4F");
			if (tlv != null) {
				// The value's characters are converted to hex, and the length written is the
				// byte count of that hex text. For example, "A000" becomes "41303030", so the
				// length is "04".
				String aid = IsoUtils.bytesToHex(tlv.getValue().getBytes());
				String len = IsoUtils.padLeftZeros(Integer.toHexString(aid.length() / 2).toUpperCase(), 2);
				str.append("4F");
				str.append(len);
				str.append(aid);
			} else {
				str.append("4F00");
			}
			tlv = tlvMap.get("5F34");
			String cardSequenceNumber = tlv.getValue();
			if (cardSequenceNumber != null) {
				str.append("5F3402");
				// The card sequence number is padded to four hex digits to match length 02, so "1"
				// becomes "0001".
				str.append(IsoUtils.padLeftZeros(cardSequenceNumber, 4));
			} else {
				str.append("5F3400");
			}
			cardSequenceNumber = tlvMap.get("9B").getValue();
			if (cardSequenceNumber != null) {
				str.append("9B02");
				str.append(cardSequenceNumber);
			} else {
				str.append("9B00");
			}
			tlv = tlvMap.get("9F36");
			if (tlv != null) {
				str.append("9F3602");
				str.append(tlv.getValue());
			} else {
				str.append("9F3600");
			}
			tlv = tlvMap.get("82");
			if (tlv != null) {
				str.append("8202");
				str.append(tlv.getValue());
			} else {
				str.append("8200");
			}
			tlv = tlvMap.get("9F37");
			if (tlv != null) {
				str.append("9F3704");
				str.append(tlv.getValue());
			} else {
				str.append("9F3700");
			}
			tlv = tlvMap.get("50");
			if (tlv != null) {
				String appLable = tlv.getValue();
				// The length is half the hex text, rounded up. For example, 11 characters give 6,
				// written as "06".
				int len = appLable.length();
				if (len % 2 != 0)
					len = len / 2 + 1;
				else
					len = len / 2;
				String alen = IsoUtils.padLeftZeros(Integer.toHexString(len).toUpperCase(), 2);
				str.append("50");
				str.append(alen);
				str.append(appLable);
			} else {
				str.append("5000");
			}
			field55 = str.toString();
		} catch (Exception e) {
			field55 = "";
			AppLog.error("TC value error data:" + tcValue);
		}
		AppLog.debug("field55 for sign:" + field55);
		return field55;
    }

    /**
     * Runs first for message 50, so the countdown is stopped before the verify screen opens.
     */
    private void onOnlineSuccess() {
        AppContext.firstRunFlag = true;
        tradingInProgress = false;
        secondView.setText("0");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Must run before startTrading or checkLocation, because showError and the timer write to
     * these views.
     */
    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondView = (TextView) findViewById(R.id.second);
        secondLabelView = (TextView) findViewById(R.id.secondLabel);
        continueButton = (Button) findViewById(R.id.swipe_continue);
        // check fail
        failLabelView = (TextView) findViewById(R.id.fail_label);
        failReasonView = (TextView) findViewById(R.id.fail_reason);

        continueButton.setOnClickListener(this);
    }

    /**
     * The continue button returns to the consume screen for a new card and closes this one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(this, ConsumeScreen.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Re-sends recognition with process code 170809. For this code, sendIdRecognizeRequest treats
     * an 00 reply as needing verification again, not as approval.
     */
    private void retryIdRecognize() {
        transData.processCode = "170809";
        startIdRecognize();
    }

    /**
     * Uses the same network and device checks and 60-second countdown as startTrading, without the
     * location check. It then sends the recognition request on a worker thread.
     */
    private void startIdRecognize() {
        if (CommonUtils.isNetworkAvailable(this)) {
            if (CommonUtils.isDeviceSupported(DeviceModel.M35)) {
                countDownTimer = new TimeoutTimer(60 * 1000, 1000);
                countDownTimer.start();
                tradingInProgress = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendIdRecognizeRequest();
                        } catch (Exception e) { 
                        	MessageSender.sendWithObject(handler, -100, ":E68");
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

    /**
     * Takes amount, trace number, reference number and batch from transData, which fillTransData
     * copied from the purchase reply. It adds the check data from the verify screen, and the
     * process code chosen by earlier steps.
     */
    private void sendIdRecognizeRequest() {
        Iso8583Message iso8583Message = new Iso8583Message();
        UnionPayBean unionPayBean = new UnionPayBean();
        iso8583Message.setIsoData(TransType.ID_RECOGNIZE);

        unionPayBean.setPan(AppContext.deviceSerialFlag);
        unionPayBean.setProcessCode(transData.processCode);
        unionPayBean.setAmount(transData.amount);
        unionPayBean.setSystemsTraceAuditNumber(transData.traceNumber);
        unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(transData.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
        unionPayBean.setCardholderIDCheck(transData.getCardholderIdCheck());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(transData.batchNo);
        // Terminal ability is 6 here, and 5 in the IC purchase request.
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getLoginDate());

        iso8583Message.setUnionPay(unionPayBean);
        try {
            byte[] sendData = MessageBuilder.buildMessage(iso8583Message, this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getTfjDeviceUid();
            requestTransBean.loginKey = AppContext.getLkValue();
            requestTransBean.macKey = AppContext.getMkValue();
            requestTransBean.operatorCode = AppContext.getOcValue();
            requestTransBean.setData(sendData);
            TransHandler transHandler = new TransHandler();
            AppContext.transCostTime=System.currentTimeMillis();
            ResponseTransBean resBean = transHandler.send(requestTransBean);
            AppContext.transCostTime=System.currentTimeMillis()-AppContext.transCostTime;
            if ("00".equals(resBean.responseCode)) {
                UnionPayBean resPayBean = Iso8583Parser.parse(resBean.msg8583, this);

                responseCode = resPayBean.responseCode;
                icSystemRelated = resPayBean.icSystemRelated;

                // An 00 reply approves the trade with 100, except after a 170809 retry, where it
                // returns to verification with 50.
                if ("00".equals(responseCode)) {
                    if ("170809".equals(transData.processCode)) {
                        MessageSender.sendWithObject(handler, 50, resPayBean);
                    } else {
                        settlementDate = resPayBean.getDateSettlement();
                        if (settlementDate == null) {
                            settlementDate = "1111";
                        }
                        retrievalReferenceNumber = resPayBean.getRetrievalReferenceNumber();
                        if (retrievalReferenceNumber == null) {
                            retrievalReferenceNumber = "203671381757";
                        }
                        MessageSender.send(handler, 100);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    MessageSender.sendWithObject(handler, 50, resPayBean);
                } else {
                    String errorMsg = AppContext.appRouter.getErrorMessage(responseCode,ErrorCategory.TRANS);
                    AppLog.debug("debug-98 errorMsg:" + errorMsg);
                	MessageSender.sendWithObject(handler, -100, errorMsg);
                }
            } else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
                AppLog.error("Trading-0");
                MessageSender.sendWithObject(handler, -100, getString(R.string.error_phone_mac));
            } else {
                AppLog.error("Trading-1");
                MessageSender.sendWithObject(handler, -100, getString(R.string.error_other_code));
            }
        } catch (SocketCoreException e) {
            AppLog.errorWithCause("Trading-2", e);
            MessageSender.send(handler, -200);
        } catch (ItemIndexException e) {
            AppLog.errorWithCause("Trading-3", e);
            if (1 == e.index) {
            	MessageSender.send(handler, -600);
		    } else {
			    MessageSender.send(handler, -700);
		    }
        } catch (Exception e) {
            AppLog.errorWithCause("Trading-4", e);
            MessageSender.sendWithObject(handler, -100, getString(R.string.error_other_code));
        }
    }

    /**
     * Each start of purchase or recognition creates a new timer in countDownTimer, so cancel calls
     * act on the latest one.
     */
    class TimeoutTimer extends CountDownTimer {
        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondView.setText("0");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // On expiry, the screen shows a network timeout error.
            showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds remaining, so 59 999 ms shows 59.
            long minute = millisUntilFinished / 1000;
            secondView.setText(minute + "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // The views are bound before either branch, because both can reach showError.
        bindViews();
        // no stored location yet: locate first, trading starts afterwards
        if (TextUtils.isEmpty(AppContext.getLoginDate().trim())) {
            checkLocation();
        } else {
            startTrading();
        }
        // transData is replaced after trading has started. Handler messages that write it run on
        // the same main thread only after onCreate returns, so no reply data is lost.
        transData = new CardSecurityData();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys are consumed and do nothing on this screen.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back is refused while a request or countdown is active. Otherwise it returns to
                // the consume screen.
                if (tradingInProgress) {
                    CommonUtils.showToast(this, getString(R.string.trading));
                } else {
                    startActivity(new Intent(LDTrading.this, ConsumeScreen.class));
                    finish();
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gets a GPS fix before trading. With GPS disabled, a non-cancellable dialog can only close
     * the activity. Otherwise a progress dialog waits for the LocationHelper callback, which on
     * success stores the position and posts 800 to start trading.
     */
    private void checkLocation() {
        boolean flag = Settings.Secure.isLocationProviderEnabled(getContentResolver(),
                LocationManager.GPS_PROVIDER);

        if (!flag) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle(this.getResources().getString(R.string.location_title))
                    .setMessage(this.getResources().getString(R.string.location_gps_tip))
                    .setPositiveButton(this.getResources().getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // finish this activity and return
                            LDTrading.this.finish();
                        }
                    });
            dialog.show();
        } else {
            final LocationData locationData = new LocationData();

            // Handles the progress dialog's cancel button. 10000 and 10001 stop tracking and close
            // the activity, which closes even if stopTracking throws.
            final Handler h1 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10000:
                        case 10001:
                            try {
                                locationHelper.stopTracking();
                            } catch (Exception e) {
                            } finally {
                                LDTrading.this.finish();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            final ProgressDialog progressDialog = new ProgressDialog(LDTrading.this);
            progressDialog.setTitle(this.getResources().getString(R.string.location_title));
            progressDialog.setMessage(this.getResources().getString(R.string.location_ing));
            String btnCancel = this.getResources().getString(R.string.btn_cancel);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, btnCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = new Message();
                    msg.what = 10000;
                    h1.sendMessage(msg);
                }
            });
            progressDialog.show();
            locationHelper = new LocationHelper(LDTrading.this, new LocationCallback() {
                @Override
                @SuppressLint("DefaultLocale")
                public void onLocationReceived() {
                    progressDialog.dismiss();
                    SharedPreferences sharedPreferences = getSharedPreferences("lefulocation", 0);
                    String lat = sharedPreferences.getString("latitude", "");
                    String lont = sharedPreferences.getString("longitude", "");
                    String flag = sharedPreferences.getString("islocation", "");

                    // Only an islocation value of "y" counts as a fix. Any other value shows the
                    // failure dialog.
                    if (flag.equals("y")) {
                        // The preference values are stored crosswise in locationData and read back
                        // crosswise, so pos still has latitude first. For example, "31.2304161"
                        // and "121.4737010" give "T31.23042|121.47370".
                        locationData.longitude = lat;
                        locationData.latitude = lont;
                        locationHelper.saveLocationPref("islocation", "");
                        double dLat = Double.parseDouble(locationData.longitude);
                        double dLon = Double.parseDouble(locationData.latitude);
                        String pos = "T" + String.format("%.5f", dLat) + "|" + String.format("%.5f", dLon);
                        AppLog.debug("## latitude,lontitude: " + pos);
                        AppContext.saveLocation(LDTrading.this, pos);
                        MessageSender.send(handler, 800);
                    } else {
                        // After a failed fix, the cancel button only lifts the back-key block. The
                        // activity stays open without trading, and back then leaves it.
                        new AlertDialog.Builder(LDTrading.this)
                                .setCancelable(false)
                                .setTitle(LDTrading.this.getResources().getString(R.string.location_title))
                                .setMessage(LDTrading.this.getResources().getString(R.string.location_failture))
                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        tradingInProgress = false;
                                    }
                                }).show();
                    }
                }
            });
        }
    }

	/** Asks the card reader for the MAC and waits until a new value has arrived. */
	@Override
	public String convert(String data) {

		// Sixteen zero hex digits (8 bytes) are appended to data before it is converted to bytes
		// for the reader.
		String lastData = data + "0000000000000000";
		int i = 0;
		AppContext.landiApi.a(CommonUtils.hexToBytes(lastData),
				new com.landicorp.b.a.e.l() {

					@Override
					public void a(byte[] mac) {
						try {
							// Runs on the reader callback while the loop below polls currentMac.
							currentMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppLog.debug("get mac:" + currentMac);

					}

					@Override
					public void a(int status, String message) {
						AppLog.debug("计算mac失败:" + status + "," + message);
					}
				});
		// Polls every 200 ms for at most 101 rounds, about 20 seconds. A value that is still null
		// or equals the previous MAC counts as not yet arrived. On timeout, null is returned and
		// lastMac keeps its old value.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + currentMac + ",mac:" + lastMac);
				if (currentMac == null || currentMac.equals(lastMac)) {
					i++;
					continue;
				}
				lastMac = currentMac;
				break;
			} catch (InterruptedException ex) {
			}
		}
		AppLog.debug("generate mac: " + lastMac);
		// i stays at or below 100 only when the loop left through break with a new MAC.
		return i > 100 ? null : lastMac;
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			// 256 means the verify screen returned input. Mode 2 returns only a check code, and
			// other modes return the card and identity details; either way recognition follows
			// through 60.
			if (256 == resultCode) {
				if (transData.mode == 2) {
					String checkCode = data.getStringExtra("checkCode");
					transData.setCheckCode(checkCode);
				} else {
					transData.setCvv2(data.getStringExtra("cvv2"));
					transData.setValidDate(data.getStringExtra("validDate"));
					transData.setIdCardNo(data.getStringExtra("IDCardNo"));
					transData.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				MessageSender.send(handler, 60);
			} else if (1280 == resultCode) {
				MessageSender.sendWithObject(handler, -100, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				MessageSender.sendWithArg(handler, 60, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	
}
