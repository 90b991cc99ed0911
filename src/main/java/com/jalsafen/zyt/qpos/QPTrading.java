/*
 * Runs one card purchase as an Android screen. If no login date is stored it first gets a GPS
 * location. It then builds an ISO 8583 purchase request from card data held in AppContext, sends
 * it on a worker thread, and posts the outcome to uiHandler as integer codes that the UI thread
 * acts on. Approved IC-card purchases go back to the card reader, and the reader callbacks in
 * PosEventListener build a tag string and open the signature screen; other approvals go there
 * directly. Replies C1, C2 and C3 open a cardholder verification screen, whose result drives a
 * follow-up ID recognition request through onActivityResult. A 60-second TransTimer bounds each
 * network step, and convert supplies MACs by waiting for the reader's reply.
 */
package com.jalsafen.zyt.qpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.jalsafen.zyt.location.LocationCallback;
import com.jalsafen.zyt.location.LocationData;
import com.jalsafen.zyt.location.LocationHelper;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements TextConverter so that MessageBuilder.buildMessage and Iso8583Parser.parse can be
 * given this activity; its convert method is the one they receive.
 */
public class QPTrading extends Activity implements View.OnClickListener, TextConverter {
	
	private RelativeLayout contentLayout;
	private TextView titleText;
	private ImageView resultIcon;
	private TextView countDownLabel;
	private TextView secondsText;
	private TextView secondsLabel;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReasonText;
	
	/**
	 * Response code from the most recently parsed ISO 8583 reply, and "99" until one is parsed.
	 * The worker thread writes it before posting a message, and handleVerifyResult reads it on the
	 * UI thread to tell C1, C2, C3 and 00 apart.
	 */
	private String responseCode = "99";
	/**
	 * Settlement date and retrieval reference of an approved reply. goToSign joins them into the
	 * uniqueSrc extra.
	 */
	private String settlementDate;
	private String retrievalRefNo;
	/**
	 * The icSystemRelated value from the latest reply. confirmApproval appends it to a fixed hex
	 * prefix for the reader.
	 */
	private String authRespData;
	/**
	 * Code shown by showFailure when it receives an empty message. It is set only on the error
	 * branches of sendPurchase.
	 */
	private String errorCode;
	
	/**
	 * Verification data carried from the purchase reply (fillTransData), through the verify screen
	 * (onActivityResult), into the ID recognition request (doIdRecognize).
	 */
	private CardSecurityData transData = new CardSecurityData();
	/**
	 * While true, the back key shows a "trading" tip instead of leaving the screen. uiHandler
	 * clears it before handling any message, and the two request starters set it again.
	 */
	private boolean tradingInProgress = true;
	private TransTimer timeoutTimer;

	/**
	 * Reader callback object. onResume passes it to AppContext.xposApi each time the screen
	 * resumes.
	 */
	private com.dspread.xpos.a_2.j posListener = new PosEventListener();
	private LocationHelper locationHelper;
	/**
	 * Handshake between convert and PosEventListener.e(String). convert nulls both fields, and the
	 * callback fills deviceMac with the reader's value.
	 */
	private String macValue = null;
	private String deviceMac = null;
	/**
	 * field55Raw is the tag string read when the reader calls back. field55ForSign is the
	 * fixed-order rebuild of it from buildField55, which is passed to the signature screen.
	 */
	private String field55ForSign;
	private String field55Raw;

	/**
	 * Created with no Looper argument while the activity is built, so it runs on the UI thread.
	 * Worker threads post results here, and only this thread touches the views. Codes: 800 start
	 * the purchase, 50 open verification, 60 run ID recognition, 100 approved, 300 open signature,
	 * and the negative codes are failures.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared first so that any outcome, success or failure, unblocks the back key. Codes
			// that start a new request set it again inside their handlers.
			tradingInProgress = false;
			
			switch (msg.what) {
			case 800:
				startQposTrade();
				break;
			case 50:
				stopCountdown();
				// C1, C2 and C3 replies, and a 00 reply to a 170809 recheck, arrive here with the
				// parsed reply bean. The countdown stops before the verify screen opens.
				UnionPayBean respBean = (UnionPayBean) msg.obj;
				fillTransData(respBean);
				handleVerifyResult(respBean);
				break;
			case 60:
				// arg1 is 1024 when the verify screen returned result code 1024. That takes the
				// 170809 recheck path instead of a plain recognition.
				if (msg.arg1 == 1024) {
					retryIdCheck();
				} else {
					startIdRecognize();
				}
				break;
			case -200:
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -100:
				// A null payload becomes an empty string, and showFailure then builds its own text
				// from errorCode.
				String errMsg = (msg.obj == null ? "" : (String) msg.obj);
				abortWithError(errMsg);
				break;
			case 100:
				// Counts approvals across the app, before the reader confirmation and signature
				// steps.
				AppContext.successCount++;
				AppLog.debug("交易成功了 ！！！");
				confirmApproval();
				break;
			case -101:
				String failMsg = (msg.obj == null ? "" : (String) msg.obj);
				showFailure(failMsg);
				break;
			case 300:
				goToSign();
				break;
			case -700:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -600:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			}
		}
	};
	
	/**
	 * Checks network, then reader connection, then the stored login date with isLocationValid, and
	 * only then sends the purchase. Each failed check shows a failure view or closes the screen
	 * instead of sending anything.
	 */
	private void startQposTrade() {
		if (CommonUtils.isNetworkAvailable(QPTrading.this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				// The 60-second timeout starts before the request is sent. If no result message
				// cancels it, TransTimer.onFinish turns the screen into a timeout failure.
				timeoutTimer = new TransTimer(60 * 1000, 1000);
				timeoutTimer.start();
				tradingInProgress = true;

				boolean valid = CommonUtils.isLocationValid(AppContext
						.getLoginDate());
				if (valid) {
					// The network call runs off the UI thread. Exceptions that escape
					// sendPurchase, such as those thrown while building the request before its own
					// try block, end as abort code ":qpE45".
					new Thread() {
						public void run() {
							try {
								sendPurchase();
							} catch (Exception e) {
								MessageSender.send(uiHandler, -100,
										":qpE45");
							}
						}
					}.start();
					
				} else {
					// A failed location check closes the screen without a failure view. The tip is
					// the only feedback.
					tradingInProgress = false;
					CommonUtils.showTip(this,
							getString(R.string.location_failed_tip));
					finish();
				}
			} else {
				showFailure(getString(R.string.device_out));
			}
		} else {
			showFailure(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Copies amount, batch, reference and trace number from the reply into transData, so
	 * doIdRecognize can repeat them. The process code is reset to 000909; handleVerifyResult may
	 * change it for C2.
	 */
	private void fillTransData(UnionPayBean respBean) {
		transData.amount = respBean.amount;
		transData.batchNo = respBean.batchNo;
		transData.retrievalRefNo = respBean.retrievalReferenceNumber;
		transData.traceNo = respBean.systemsTraceAuditNumber;
		transData.processCode="000909";
		// The expiry set from AppContext.deviceBindFlag may later be replaced by the verify
		// screen's validDate in onActivityResult.
		if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
			transData.setValidDate(AppContext.deviceBindFlag);
		}

	}
	
	/**
	 * Builds and sends the purchase request, then turns the reply into one uiHandler message; some
	 * reply codes instead switch to the initialization screen. It runs on a worker thread. It
	 * reads card data left in AppContext by earlier screens and session values such as terminal
	 * and security codes.
	 */
	private void sendPurchase() {
		Iso8583Message isoMessage = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		isoMessage.setIsoData(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.transAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// The entry mode depends on the card type and on whether deviceIdFlag is sixteen F
		// characters. With that value no PIN or security control info is set; otherwise
		// deviceIdFlag is sent as the PIN. Any other deviceLinkFlag sets no entry mode at all.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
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
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.deviceIdFlag);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards carry PAN, expiry, card sequence number and the icSystemRelated tag
			// data; magnetic cards send track 2 alone.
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

		// 设置参数 天天付标识
		final String model = Build.MODEL; // 手机型号
		// Only one of the three branches below runs, so the "Android|" prefix is followed by
		// exactly one model and version segment.
		StringBuffer sb = new StringBuffer();
		sb.append("Android|");
		AppLog.debug("VIP标识----"+AppContext.getVipFlag());
		
		// Flag "S": entry 0 is DF42, 1 is DF52, 2 is DF53, and entry 3 is DF40 only when both
		// industry and MCC are present.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			
			final String industryName = AppContext.getIndustryCode();// 获取所属行业
			final String mccCode = AppContext.getMccCode();// 获取业务参照

			TlvEntry[] tlvEntry = null;
			if (TextUtils.isEmpty(industryName)
					|| TextUtils.isEmpty(mccCode)) {
				// Three slots when industry or MCC is missing, so no DF40 is added. DF42 then
				// takes the product type, or else the flag letter itself.
				tlvEntry = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntry[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntry[0] = new TlvEntry("DF42", "S".getBytes());// VIP标识
				}
			} else {
				tlvEntry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntry[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					// With both industry and MCC present and no product type, DF42 carries the
					// MCC.
					tlvEntry[0] = new TlvEntry("DF42", mccCode.getBytes());
				}
				tlvEntry[3] = new TlvEntry("DF40", industryName.getBytes());// 添加行业标识
			}
			tlvEntry[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid()
					.getBytes());// 添加设备标识
			String vName = AppContext.appVersionName;

			if (!TextUtils.isEmpty(model)) {
				sb.append(model + "|" + vName);
			} else {
				sb.append("OTHER|" + vName);
			}

			sb.append("|TTF");
			// DF53 is "Android|model|version|TTF". For example, model "X1" and version "2.0" give
			// "Android|X1|2.0|TTF". An empty model is written as "OTHER".
			tlvEntry[2] = new TlvEntry("DF53", sb.toString().getBytes());// 添加手机型号|版本号|终端标志
			// The encoded TLV bytes are sent as a hex string in the cardholder ID check field.
			byte[] cardhodleDataEncode = new TlvEncoder().encode(tlvEntry);
			unionPayBean.setCardholderIDCheck(IsoUtils
					.bytesToHex(cardhodleDataEncode));// 发送附加标示域
			
			
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			
			// Flag "Y" builds the same layout as "S". The only difference is that the DF42
			// fallback without industry or MCC is "Y".
			final String industryName = AppContext.getIndustryCode();// 获取所属行业
			final String mccCode = AppContext.getMccCode();// 获取业务参照
			
			TlvEntry[] tlvEntry = null;
			if (TextUtils.isEmpty(industryName)
					|| TextUtils.isEmpty(mccCode)) {
				tlvEntry = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntry[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntry[0] = new TlvEntry("DF42", "Y".getBytes());// VIP标识
				}
			} else {
				tlvEntry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntry[0] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntry[0] = new TlvEntry("DF42", mccCode.getBytes());
				}
				tlvEntry[3] = new TlvEntry("DF40", industryName.getBytes());// 添加行业标识
			}
			

			tlvEntry[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid()
					.getBytes());// 添加设备标识
			String vName = AppContext.appVersionName;

			if (!TextUtils.isEmpty(model)) {
				sb.append(model + "|" + vName);
			} else {
				sb.append("OTHER|" + vName);
			}

			sb.append("|TTF");
			tlvEntry[2] = new TlvEntry("DF53", sb.toString().getBytes());// 添加手机型号|版本号|终端标志
			byte[] cardhodleDataEncode = new TlvEncoder().encode(tlvEntry);
			unionPayBean.setCardholderIDCheck(IsoUtils
					.bytesToHex(cardhodleDataEncode));// 发送附加标示域

		} else {
			
			// Any other flag puts DF52 at index 0 and DF53 at index 1. DF42 and DF40 move to
			// indexes 2 and 3.
			final String industryName = AppContext.getIndustryCode();// 获取所属行业
			final String mccCode = AppContext.getMccCode();// 获取业务参照
			
			TlvEntry[] tlvEntry = null;
			
			if (TextUtils.isEmpty(industryName)
					|| TextUtils.isEmpty(mccCode)) {
				
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntry = new TlvEntry[3];
					tlvEntry[2] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					// With industry or MCC missing and no product type, only DF52 and DF53 are
					// sent, with no DF42.
					tlvEntry = new TlvEntry[2];
				}
				
			} else {
				tlvEntry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					tlvEntry[2] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					tlvEntry[2] = new TlvEntry("DF42", mccCode.getBytes());
				}
				tlvEntry[3] = new TlvEntry("DF40", industryName.getBytes());// 添加行业标识
			}
			
			tlvEntry[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid()
					.getBytes());// 添加设备标识
			String vName = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				sb.append(model + "|" + vName);
			} else {
				sb.append("OTHER|" + vName);
			}
			sb.append("|TTF");
			tlvEntry[1] = new TlvEntry("DF53", sb.toString().getBytes());// 添加手机型号|版本号|终端标志
			byte[] cardhodleDataEncode = new TlvEncoder().encode(tlvEntry);
			unionPayBean.setCardholderIDCheck(IsoUtils
					.bytesToHex(cardhodleDataEncode));// 发送附加标示域

		}
			
		
		// These trailing fields are the same for every card type and flag. doIdRecognize sets the
		// same values for message type, operator and custom field 63.
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLoginDate());
		isoMessage.setUnionPay(unionPayBean);
		try {
			// buildMessage receives this activity as its TextConverter, so building the request
			// can block in convert while it waits for the reader's MAC.
			byte[] reqMsg = MessageBuilder.buildMessage(isoMessage,this);
			RequestTransBean reqBean = new RequestTransBean();
			reqBean.field5 = AppContext.getTfjDeviceUid();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			reqBean.setData(reqMsg);
			TransHandler transHandler = new TransHandler();

			// After send returns, transCostTime holds the round trip in milliseconds rather than a
			// timestamp.
			AppContext.transCostTime = System.currentTimeMillis();
			ResponseTransBean resBean = transHandler.send(reqBean);
			AppContext.transCostTime = System.currentTimeMillis()
					- AppContext.transCostTime;

			AppLog.debug(resBean.responseCode+"=-=-=-==");
			
			// Two levels of code: resBean.responseCode is the transport result, and only "00"
			// there leads to parsing the ISO 8583 reply and its own response code.
			if ("00".equals(resBean.responseCode)) {
				UnionPayBean returnBean = Iso8583Parser.parse(
						resBean.msg8583, this);
				responseCode = returnBean.responseCode;
				authRespData = returnBean.icSystemRelated;
				
				if("00".equals(responseCode)){
					AppContext.tradeSuccess = true;
					settlementDate = returnBean.getDateSettlement();
					// A missing settlement date or retrieval reference is replaced with a fixed
					// default, so goToSign never joins a null into uniqueSrc.
					settlementDate = (settlementDate == null ? "1111"
							: settlementDate);
					retrievalRefNo = returnBean
							.getRetrievalReferenceNumber();
					retrievalRefNo = (retrievalRefNo == null ? "203671381757"
							: retrievalRefNo);
					MessageSender.send(uiHandler, 100);
				}else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					// C1 and C2 hand the parsed bean to handleVerifyResult on the UI thread
					// through message 50.
					MessageSender.send(uiHandler, 50, returnBean);
					return;
				} else if("A0".equals(responseCode)){
					// A0 and the six codes in isRejectCode open the initialization screen and
					// close this one, with no failure view.
					startActivity(new Intent(QPTrading.this, QPInitializationQpos.class));
					finish();
				}else if(isRejectCode(responseCode)){
					startActivity(new Intent(QPTrading.this, QPInitializationQpos.class));
					finish();
				}else{
					String errMsg;
					// With no errMsg, the response code is looked up in the router's TRANS table.
					// Otherwise the code parsed from errMsg is looked up in paramMap first, and
					// the router is the fallback when that gives nothing.
					if(TextUtils.isEmpty(returnBean.errMsg)){
						errorCode = responseCode;
						errMsg = AppContext.appRouter.getErrorMsg(
								responseCode, ErrorCategory.TRANS);
						MessageSender.send(uiHandler, -100, errMsg);
					}else{
						errorCode = CommonUtils.parseErrorCode(returnBean.errMsg);
						errMsg = AppContext.paramMap.get(errorCode);
						if (TextUtils.isEmpty(errMsg)) {
							errMsg = AppContext.appRouter.getErrorMsg(
									responseCode, ErrorCategory.TRANS);
						}
						MessageSender.send(uiHandler, -100, errMsg);
					}
				}
				
			}else if ("01".equals(resBean.responseCode)
					|| "02".equals(resBean.responseCode)) {
				// Transport codes 01 and 02 both map to the phone MAC error text.
				MessageSender.send(uiHandler, -100,
						getString(R.string.error_phone_mac));
			} else if ("08".equals(resBean.responseCode)) {
				// Transport code 08 and an empty transport code both lead to the initialization
				// screen.
				startActivity(new Intent(QPTrading.this, QPInitializationQpos.class));
				finish();
			} else if(TextUtils.isEmpty(resBean.responseCode)){
				startActivity(new Intent(QPTrading.this, QPInitializationQpos.class));
				finish();
			}else{
				String errMsg;
				if (TextUtils.isEmpty(resBean.errorMsg)) {
					errorCode = responseCode;
					AppLog.debug("resBean.errMsg---NULL--"+responseCode);
					errMsg = AppContext.appRouter.getErrorMsg(responseCode, ErrorCategory.TRANS);
					AppLog.debug("errorMsg--"+errMsg);
					MessageSender.send(uiHandler, -100, errMsg);
				} else {
					errorCode = CommonUtils.parseErrorCode(resBean.errorMsg);
					AppLog.error("transErrCode---"+errorCode);
					errMsg = AppContext.paramMap.get(errorCode);
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = AppContext.appRouter.getErrorMsg(responseCode, ErrorCategory.TRANS);
					}
					MessageSender.send(uiHandler, -100, errMsg);
					
				}

			}
		} catch (SocketCoreException e) {
			// A socket failure reads as a network timeout (-200). An ItemIndexException with index
			// 1 maps to -600, and any other index maps to -700. Other exceptions show the generic
			// error text.
			MessageSender.send(uiHandler, -200);
		} catch (ItemIndexException e) {
			if (1 == e.index) {
				MessageSender.send(uiHandler, -600);
			} else {
				MessageSender.send(uiHandler, -700);
			}
		} catch (Exception e) {
			MessageSender.send(uiHandler, -100,
					getString(R.string.error_other_code));
		}
	}
		
	private void handleVerifyResult(UnionPayBean respBean) {
		// C1 starts collecting from scratch. C3 keeps the current process code, which fillTransData
		// has set to 000909. 00 reaches here only from a 170809 recheck. A failed field 51 decode
		// aborts with E67 before the verify screen opens.
		if ("C1".equals(responseCode)) {
			transData.clearFields();
		}

		if ("C2".equals(responseCode)) {
			String field51Data = respBean.getCardholderIDCheck();
			boolean ok = transData.decodeField51(field51Data);
			if (!ok) {
				MessageSender.send(uiHandler, -100, ":E67");
				return;
			}
			transData.processCode="000809";
			transData.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			String field51Data = respBean.getCardholderIDCheck();
			boolean ok = transData.decodeField51(field51Data);
			if (!ok) {
				MessageSender.send(uiHandler, -100, ":E67");
				return;
			}
			
		} else if ("00".equals(responseCode)) {
			transData.setCheckCode("");
		}

		// Request code 144 is the one onActivityResult checks to read the verify screen's answers.
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transData);
		startActivityForResult(intent, 144);// 去验证界面
	}
	
	/**
	 * Same as showFailure, but it also cancels the countdown, so onFinish cannot overwrite this
	 * message with a timeout later.
	 */
	private void abortWithError(String errMsg) {
		tradingInProgress = false;
		showFailure(errMsg);

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}
	
	/**
	 * Opens the signature screen and closes this one. The IC tag string is passed only for IC
	 * cards, so magnetic cards send no field55ForSign extra.
	 */
	private void goToSign() {
		AppContext.firstRunFlag = true;
		Intent intent = new Intent(QPTrading.this, QPSign.class);
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		// uniqueSrc is the settlement date followed by the reference. For example, the default
		// "1111" plus "000000000001" gives "1111000000000001".
		intent.putExtra("uniqueSrc", settlementDate + retrievalRefNo);
		intent.putExtra("retrievalReferenceNumber", retrievalRefNo);

		// Cancelled before leaving, because CountDownTimer keeps running after finish() and
		// onFinish would still call showFailure.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		startActivity(intent);
		finish();
	}
	
	/**
	 * Switches the layout to its failure state: it hides the countdown and shows the icon, the
	 * reason and the continue button. An empty message becomes "交易失败 ：" followed by errorCode, or
	 * by "server err" when errorCode is empty too.
	 */
	private void showFailure(String errMsg) {
		if (TextUtils.isEmpty(errMsg)) {
			if(TextUtils.isEmpty(errorCode)){
			errMsg = (new StringBuilder("交易失败 ")).append(
					"：").append("server err").toString();
			}else{
				errMsg = (new StringBuilder("交易失败 ")).append(
						"：").append(errorCode).toString();
			}
		}

		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		secondsText.setVisibility(View.GONE);
		secondsLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultIcon.setVisibility(View.VISIBLE);
		titleText.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReasonText.setVisibility(View.VISIBLE);
		resultIcon.setImageResource(R.drawable.wrong);
		failReasonText.setText(errMsg);
	}
	
	/**
	 * IC approvals run a reader call on a worker thread. The signature screen opens later, when
	 * the reader calls back into PosEventListener.b(String) or c(String) and message 300 is
	 * posted. Magnetic approvals go straight to goToSign. A thrown reader call posts -101 with
	 * code E48.
	 */
	private void confirmApproval() {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			new Thread() {
				public void run() {
					try {
						AppContext.xposApi
								.d("8A023030"
										+ authRespData);
					} catch (Exception ex) {
						MessageSender.send(uiHandler, -101,
								getString(R.string.error_call_dev,
										":E48")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			goToSign();
		}
	}
	
	/**
	 * True only for the six listed six-character codes. null or empty gives false.
	 */
	private boolean isRejectCode(String responseCode) {
		return !TextUtils.isEmpty(responseCode)
				&& ("000035".equals(responseCode)
						|| "000038".equals(responseCode)
						|| "000015".equals(responseCode)
						|| "000016".equals(responseCode)
						|| "000037".equals(responseCode) || "000105"
							.equals(responseCode));
	}
	
	/**
	 * Rebuilds a tag string from field55Raw in a fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82,
	 * 9F37, 50. A missing tag is still written with length 00. Any exception gives an empty
	 * string, which goToSign then passes on as it is.
	 */
	private String buildField55() {
		String retString = "";
		try {
			StringBuilder hexTag = new StringBuilder();
			Map<String, TlvEntry2> tagMap = TlvParser2.parseToMap(field55Raw);

			TlvEntry2 tlvEntry = tagMap.get("9F26");
			if (tlvEntry != null) {
				// Present tags other than 4F and 50 get a fixed length byte. The value is appended
				// as parsed, and its real length is not checked against that byte.
				hexTag.append("9F2608");
				hexTag.append(tlvEntry.getValue());
			} else {
				hexTag.append("9F2600");
			}

			tlvEntry = tagMap.get("95");
			if (tlvEntry != null) {
				hexTag.append("9505");
				hexTag.append(tlvEntry.getValue());
			} else {
				hexTag.append("9500");
			}

			tlvEntry = tagMap.get("4F");
			if (tlvEntry != null) {
				String tagString = tlvEntry.getValue();
				// The length is the byte count of the hex string, written in hex and padded
				// to 2. For example, a 4-character value becomes 8 hex characters, so the length
				// is "04".
				String hexString = IsoUtils.bytesToHex(tagString.getBytes());
				String hexLen = IsoUtils.padLeftZeros(
						Integer.toHexString(hexString.length() / 2).toUpperCase(),
						2);
				hexTag.append("4F");
				hexTag.append(hexLen);
				hexTag.append(hexString);
			} else {
				hexTag.append("4F00");
			}

			tlvEntry = tagMap.get("5F34");
			String content = (tlvEntry == null ? null : tlvEntry.getValue());
			if (content != null) {
				hexTag.append("5F3402");
				// The card sequence value is left-padded with zeros to four hex characters to
				// match its length byte 02. For example, "1" becomes "0001".
				hexTag.append(IsoUtils.padLeftZeros(content, 4));
			} else {
				hexTag.append("5F3400");
			}

			tlvEntry = tagMap.get("9B");
			content = (tlvEntry == null ? null : tlvEntry.getValue());
			if (content != null) {
				hexTag.append("9B02");
				hexTag.append(content);
			} else {
				hexTag.append("9B00");
			}

			tlvEntry = tagMap.get("9F36");
			if (tlvEntry != null) {
				hexTag.append("9F3602");
				hexTag.append(tlvEntry.getValue());
			} else {
				hexTag.append("9F3600");
			}

			tlvEntry = tagMap.get("82");
			if (tlvEntry != null) {
				hexTag.append("8202");
				hexTag.append(tlvEntry.getValue());
			} else {
				hexTag.append("8200");
			}

			tlvEntry = tagMap.get("9F37");
			if (tlvEntry != null) {
				hexTag.append("9F3704");
				hexTag.append(tlvEntry.getValue());
			} else {
				hexTag.append("9F3700");
			}

			tlvEntry = tagMap.get("50");
			if (tlvEntry != null) {
				String tagString = tlvEntry.getValue();
				String hexString = tagString;
				int origLen = hexString.length();
				// Length is the hex character count divided by two, rounded up. For example, 15
				// characters give 8, written "08". Unlike 4F, the value is copied as it is,
				// without a second hex encoding.
				int package_len = (origLen % 2 == 0 ? origLen / 2 : origLen / 2 + 1);
				String hexLen = IsoUtils.padLeftZeros(
						Integer.toHexString(package_len).toUpperCase(), 2);
				hexTag.append("50");
				hexTag.append(hexLen);
				hexTag.append(hexString);
			} else {
				hexTag.append("5000");
			}

			retString = hexTag.toString();
		} catch (Exception ex) {
			retString = "";
			AppLog.error("TC value error data:" + field55Raw);
		}

		AppLog.debug("field55 for sign:" + retString);

		return retString;
	}
	
	// 定位
	private void checkGpsAndLocate() {
		// Runs only when no login date is stored. It asks for a fix through LocationHelper and
		// starts the purchase with message 800 once a location is saved. If GPS is off, the only
		// choice closes the screen.
		if (Settings.Secure.isLocationProviderEnabled(
				getContentResolver(), "gps")) {
			final LocationData locationData = new LocationData();
			// Both 10000 and 10001 stop tracking and close the screen. The finally block closes it
			// even when stopTracking throws.
			final Handler closeHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 10000:
					case 10001:
						try {
							locationHelper.stopTracking();
						} catch (Exception e) {

						} finally {
							QPTrading.this.finish();
						}
						break;
					}
				}
			};
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.location_title));
			dialog.setMessage(getResources().getString(R.string.location_ing));
			String cancel = getResources().getString(R.string.btn_cancel);
			// Not cancelable by back or outside touches, so the dialog button is the only way out
			// while waiting for a fix.
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							msg.what = 10000;
							closeHandler.sendMessage(msg);
						}
					});
			dialog.show();
			locationHelper = new LocationHelper(this, new LocationCallback() {

				@Override
				@SuppressLint("DefaultLocale")
				public void onLocationReceived() {
					dialog.dismiss();
					SharedPreferences mpos_location = QPTrading.this
							.getSharedPreferences("lefulocation", MODE_PRIVATE);
					// Reads the values LocationHelper left in the "lefulocation" preferences.
					// islocation must be "y" for a fix to count.
					String longitude = mpos_location.getString("latitude", "");
					String latitude = mpos_location.getString("longitude", "");
					String islocation = mpos_location.getString("islocation",
							"");
					if (islocation.equals("y")) {
						locationData.longitude = longitude;
						locationData.latitude = latitude;
						// Clearing islocation means a later callback cannot reuse this fix.
						locationHelper.saveLocationPref("islocation", "");
						// An empty or non-numeric stored coordinate makes parseDouble throw
						// NumberFormatException inside this callback.
						double doulongitude = Double
								.parseDouble(locationData.longitude);
						double doulatitude = Double
								.parseDouble(locationData.latitude);
						// Both numbers are written with five decimals after "T". For example, 1.5
						// and 2.25 give "T1.50000|2.25000".
						String latitude_longitude = "T"
								+ String.format("%.5f", doulongitude) + "|"
								+ String.format("%.5f", doulatitude);
						AppLog.debug("## latitude,lontitude: "
								+ latitude_longitude);
						AppContext.saveLocation(
								QPTrading.this,
								latitude_longitude);
						MessageSender
								.send(uiHandler, 800);
					} else {
						// Without a fix the screen stays open behind a dialog whose cancel button
						// does nothing, and no purchase is sent.
						tradingInProgress = false;
						new AlertDialog.Builder(QPTrading.this)
								.setCancelable(false)
								.setTitle(
										QPTrading.this
												.getResources()
												.getString(
														R.string.location_title))
								.setMessage(
										getResources().getString(
												R.string.location_failture))
								.setNegativeButton(
										R.string.btn_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				}
			});
		} else {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							getResources()
									.getString(R.string.location_title))
					.setMessage(
							getResources().getString(
									R.string.location_gps_tip))
					.setPositiveButton(
							getResources().getString(R.string.gps_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}
	}
	
	/**
	 * Stops the 60-second countdown and shows 0, so the verify screen opens without a timeout
	 * pending behind it.
	 */
	private void stopCountdown() {
		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		secondsText.setText("0");
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * Must run before anything that can call showFailure, since that method writes to each of
	 * these views.
	 */
	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleText = (TextView) findViewById(R.id.title);
		resultIcon = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		secondsText = (TextView) findViewById(R.id.second);
		secondsLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonText = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}
	
	/**
	 * The 1024 result from the verify screen restarts recognition with process code 170809. A 00
	 * reply to that code reopens verification instead of approving.
	 */
	private void retryIdCheck() {
		transData.processCode = "170809";
		startIdRecognize();
	}
	
	/**
	 * Same checks and timer as startQposTrade, but with no location check. It sends the ID
	 * recognition request built from transData.
	 */
	private void startIdRecognize() {
		if (CommonUtils.isNetworkAvailable(QPTrading.this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.Qpos)) {
				timeoutTimer = new TransTimer(60 * 1000, 1000);
				timeoutTimer.start();
				tradingInProgress = true;
				new Thread() {
					public void run() {
						try {
							doIdRecognize();
						} catch (Exception exx) {
							// Exceptions that escape doIdRecognize, such as those thrown while
							// building the request, abort with code ":E68".
							MessageSender.send(uiHandler, -100,
									":E68");
						}
					}
				}.start();
			} else {
				showFailure(getString(R.string.device_out));
			}
		} else {
			showFailure(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Sends the ID recognition request built from transData, which holds the purchase reply values
	 * and the verify screen's answers. It maps the reply to uiHandler codes the same way
	 * sendPurchase does, but with fewer special cases.
	 */
	private void doIdRecognize() {
		Iso8583Message isoMessage = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		isoMessage.setIsoData(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.deviceSerialFlag);
		unionPayBean.setProcessCode(transData.processCode);
		unionPayBean.setAmount(transData.amount);
		unionPayBean.setSystemsTraceAuditNumber(transData.traceNo);
		unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setRetrievalReferenceNumber(transData.retrievalRefNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getSecurityCode());
		// The verification data collected in transData travels in the cardholder ID check field,
		// encoded by encodeField55.
		unionPayBean.setCardholderIDCheck(transData.encodeField55());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(transData.batchNo);
		// Terminal ability is "6" here and "5" in the IC purchase.
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLoginDate());
		isoMessage.setUnionPay(unionPayBean);
		try {
			byte[] reqMsg = MessageBuilder.buildMessage(isoMessage,this);
			RequestTransBean reqBean = new RequestTransBean();
			reqBean.field5 = AppContext.getTfjDeviceUid();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			reqBean.setData(reqMsg);
			TransHandler transHandler = new TransHandler();

			AppContext.transCostTime = System.currentTimeMillis();
			ResponseTransBean resBean = transHandler.send(reqBean);
			AppContext.transCostTime = System.currentTimeMillis()
					- AppContext.transCostTime;

			if ("00".equals(resBean.responseCode)) {
				UnionPayBean returnBean = Iso8583Parser.parse(
						resBean.msg8583, this);
				responseCode = returnBean.responseCode;
				authRespData = returnBean.icSystemRelated;

				if ("00".equals(responseCode)) {
					// A 00 reply to the 170809 recheck goes back to handleVerifyResult, which
					// clears the check code and reopens the verify screen. A 00 reply to any other
					// process code is an approval.
					if ("170809".equals(transData.processCode)) {
						MessageSender.send(uiHandler, 50,
								returnBean);
					} else {
						settlementDate = returnBean.getDateSettlement();
						settlementDate = (settlementDate == null ? "1111"
								: settlementDate);
						retrievalRefNo = returnBean.getRetrievalReferenceNumber();
						retrievalRefNo = (retrievalRefNo == null ? "203671381757"
								: retrievalRefNo);
						MessageSender.send(uiHandler, 100);
					}
				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {
					MessageSender.send(uiHandler, 50,
							returnBean);
				} else {
					// Unlike sendPurchase, every other ISO code, including C1, uses the router's
					// error text, and paramMap is not consulted.
					String errMsg = AppContext.appRouter.getErrorMsg(
							responseCode, ErrorCategory.TRANS);
					MessageSender.send(uiHandler, -100, errMsg);
				}
			} else if ("01".equals(resBean.responseCode)
					|| "02".equals(resBean.responseCode)) {
				MessageSender.send(uiHandler, -100,
						getString(R.string.error_phone_mac));
			} else {
				// No transport code leads to the initialization screen here. Anything except 00,
				// 01 and 02 shows the generic error.
				MessageSender.send(uiHandler, -100,
						getString(R.string.error_other_code));
			}
		} catch (SocketCoreException e) {
			MessageSender.send(uiHandler, -200);
		} catch (ItemIndexException e) {
			if (1 == e.index) {
				MessageSender.send(uiHandler, -600);
			} else {
				MessageSender.send(uiHandler, -700);
			}
		} catch (Exception e) {
			MessageSender.send(uiHandler, -100,
					getString(R.string.error_other_code));
		}
	}
	
	
	/**
	 * Returns an 8-character MAC from the reader for the hex data MessageBuilder passes in, or
	 * null on timeout. It blocks its caller for up to about 20 seconds, so it must run off the UI
	 * thread, as it does from sendPurchase and doIdRecognize.
	 */
	@Override
	public String convert(String data) {
		byte[] result = CommonUtils.hexStringToBytes(data);
		AppLog.debug("generateMacWithPos: " + HexUtil.bytesToHex(result));
		byte[] ecb = HexUtil.calculateMac(result);
		AppLog.debug("ecb: " + HexUtil.bytesToHex(ecb));
		// Both fields are nulled before the reader call. After that, any non-null deviceMac
		// differs from macValue, so a value left over from an earlier MAC cannot end this wait.
		deviceMac = null;
		macValue = null;
		AppContext.xposApi.a(HexUtil.bytesToHex(ecb), 5);
		// 等待设备回传新的 MAC，最多约 100 次轮询
		int i = 0;
		// Polls every 200 ms while i runs from 0 to 100, so the wait is at most 101 sleeps, about
		// 20 seconds. A reply to this call ends the wait. If nothing arrives in time, null is
		// returned. An interrupt skips the increment, so interrupts lengthen the wait.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.debug("sleep oldMac" + deviceMac + ",mac:" + macValue);

				if (deviceMac != null && !(deviceMac.equals(macValue))) {
					macValue = deviceMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		AppLog.debug("generate mac: " + macValue);
		return macValue;
	}
	
	/**
	 * Handles the verify screen's result. 256 stores the entered values and posts 60 to send
	 * recognition, 1280 aborts with the cv_input_t6 text, and 1024 posts 60 with arg 1024 for the
	 * 170809 recheck. Any other result code, such as a plain back press, posts nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		if (144 == requestCode) {
			if (256 == resultCode) {
				// Mode 2 collects only a check code. Every other mode takes CVV2, expiry, ID card
				// number and phone number from the extras.
				if (transData.mode == 2) {
					transData.setCheckCode(intent.getStringExtra("checkCode"));
				} else {
					transData.setCvv2(intent.getStringExtra("cvv2"));
					transData.setValidDate(intent.getStringExtra("validDate"));
					transData.setIdCardNo(intent.getStringExtra("IDCardNo"));
					transData.setPhoneNo(intent.getStringExtra("phoneNo"));
				}
				MessageSender.send(uiHandler, 60);
				
			} else if (1280 == resultCode) {
				MessageSender.send(uiHandler, -100,
						getString(R.string.cv_input_t6));
				
			} else if (1024 == resultCode) {
				MessageSender.send(uiHandler, 60,
						1024);
			}
		} 
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The continue button, shown by showFailure, returns to the consume screen and closes this
	 * one.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, ConsumeScreen.class));
			finish();
			break;
		}
	}
	
	/**
	 * Views are bound before the first step, because both paths can reach showFailure. An empty
	 * login date means location must be fetched first; checkGpsAndLocate then posts 800 to start
	 * the purchase.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		if (TextUtils.isEmpty(AppContext
				.getLoginDate().trim())) {
			checkGpsAndLocate();
		} else {
			startQposTrade();
		}
		transData = new CardSecurityData();

	}
	
	@Override
	protected void onDestroy() {
		uiHandler = null;
		super.onDestroy();
	}
	
	/**
	 * Volume up and down (codes 24 and 25) are consumed and do nothing. Back is blocked while
	 * trading; otherwise it returns to the consume screen. Every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		int code = keyCode;
		boolean flag = true;
		
		if (code == 25 || code == 24){
			// 音量键直接消费
		}else{
			if (KeyEvent.KEYCODE_BACK == code) {
				if (tradingInProgress) {
					CommonUtils.showTip(this,
							getString(R.string.trading));
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
					finish();
				}
			} else {
				flag = super.onKeyDown(code, keyEvent);
			}
		}
		return flag;
	}
		
	/**
	 * Runs on every resume, so the listener is handed to AppContext.xposApi again when the verify
	 * screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.xposApi.a(posListener);
	}
	
	/**
	 * Reader callbacks. Only a few have bodies: they answer the reader with the amount, the time,
	 * a fixed value or a selection index, record the MAC reply, or pick up the final tag data and
	 * open signing. The remaining callbacks are empty.
	 */
	class PosEventListener implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
			AppLog.debug("onRequestWaitingUser");
		}
		
		@Override
		public void a(int type, String cardNbr, String track) {
		}

		@Override
		public void a(LinkedHashMap<Integer, String> pinpadMap) {
		}

		@Override
		public void a(ArrayList<String> aids) {
			AppContext.xposApi.e(0);
		}

		@Override
		public void a(com.dspread.xpos.a_2.e displayInfo) {
			AppLog.debug("onRequestDisplay: " + displayInfo);
		}

		@Override
		public void a(com.dspread.xpos.a_2.g result, Hashtable<String, String> info) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.k state) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m status) {
		}

		@Override
		public void a(boolean result) {
		}

		@Override
		public void a(boolean result, String message) {
		}

		@Override
		public void a(boolean result, Hashtable<String, String> info) {
		}

		@Override
		public void a(byte[] data) {
		}

		@Override
		public void a(String type) {

		}

		@Override
		public void b() {
			// Leading zeros are stripped before the amount goes to the reader with currency "156".
			// For example, "000000001200" becomes "1200"; an all-zero amount becomes an empty
			// string.
			String amount=AppContext.transAmount
					.replaceAll("^(0+)", "");
			AppContext.xposApi.a(amount, "", "156", com.dspread.xpos.a_2.l.GOODS);
			AppLog.debug(amount+"多少钱，多少钱！");
		}

		@Override
		public void b(com.dspread.xpos.a_2.m status) {
		}

		@Override
		public void c() {
			AppContext.xposApi.f(true);
		}

		@Override
		public void d() {
			// The current local time is passed to the reader as yyyyMMddHHmmss, fourteen digits.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = Calendar.getInstance().getTime();
			String dateTime = formatter.format(curDate);
			AppContext.xposApi.e(dateTime);
		}

		@Override
		public void d(String data) {
		}

		@Override
		public void e() {
		}
		
		@Override
		public void f() {
		}

		@Override
		public void g() {
		}

		@Override
		public void h() {
			AppContext.xposApi.f("000000");
		}

		@Override
		public void i() {
		}

		@Override
		public void j() {
		}
		
		@Override
		public void k() {
		}

		@Override
		public void l() {
		}

		@Override
		public void d(boolean isNonContact) {

		}

		@Override
		public void b(Hashtable<String, String> data) {

		}

		@Override
		public void b(boolean cancelled, Hashtable<String, Object> map) {

		}

		@Override
		public void c(boolean cancelled, String cardNbr) {

		}

		@Override
		public void a(HashMap<String, String> cardNoList) {

		}

		@Override
		public void g(String ksn) {

		}

		@Override
		public void h(String deviceName) {

		}

		@Override
		public void a(
				com.dspread.xpos.a_2.i error) {
			AppLog.debug("onError: " + error);
		}

		@Override
		public void b(boolean cancelled, String cardNbr, int cardNbrPos) {

		}

		@Override
		public void a(boolean cancelled, String cardNbr, String cardTrack,
				int fallbackFlag) {

		}

		@Override
		public void b(String qPbocData) {
			// If qPbocData does not decode as hex, the flow posts -101 with code E531. Otherwise
			// the tag string is read from AppContext.deviceTypeFlag, not from the argument,
			// rebuilt by buildField55, and message 300 opens the signature screen.
			if (HexUtil.hexToBytes(qPbocData) == null) {
				MessageSender.send(uiHandler, -101,
						getString(R.string.error_call_dev, ":E531")
								+ getString(R.string.error_conform_order));
			} else {
				field55Raw = AppContext.deviceTypeFlag;

				AppLog.debug("TCvalue:--------" + field55Raw);
				
				field55ForSign = buildField55();
				AppLog.debug("field55ForSign:--------"+field55ForSign);
				MessageSender.send(uiHandler, 300);
			}
		}

		@Override
		public void c(String qPbocData) {

			// Same handling as b(String): it checks the hex, rebuilds the tag string from
			// deviceTypeFlag and posts 300.
			if (HexUtil.hexToBytes(qPbocData) == null) {
				MessageSender.send(uiHandler, -101,
						getString(R.string.error_call_dev, ":E531")
								+ getString(R.string.error_conform_order));
			} else {
				field55Raw = AppContext.deviceTypeFlag;

				field55ForSign = buildField55();

				AppLog.debug("field55ForSign+++: " + field55ForSign);
				MessageSender.send(uiHandler, 300);
			}
		}
		
		@Override
		public void f(String deviceName) {

		}

		@Override
		public void a(boolean result, String cardNumber, int location) {

		}

		@Override
		public void d(Hashtable<String, String> tags) {

		}

		@Override
		public void a(Hashtable<String, String> creditVector) {

		}

		@Override
		public void c(Hashtable<String, String> omitted) {

		}

		@Override
		public void e(String data) {
			HexUtil.bytesToHex(HexUtil
					.bytesToHexAscii(HexUtil.hexToBytes(data)));// 转换为asc码
			// Stores the first eight characters as the MAC that convert is polling for. data
			// shorter than eight characters makes substring throw.
			deviceMac = data.substring(0, 8);
		}

		@Override
		public void f(boolean isNonContact) {

		}

		@Override
		public void g(boolean isNonContact) {

		}

		@Override
		public void b(boolean isNonContact) {

		}

		@Override
		public void e(boolean isNonContact) {

		}

		@Override
		public void c(boolean isNonContact) {

		}

		@Override
		public void b(boolean isNonContact, String tlvCardInfo) {

		}

		@Override
		public void b(
				boolean isNonContact,
				String aid,
				String cardNumber,
				int arrayQpboc) {

		}

	}
	
	/**
	 * 60-second countdown with one-second ticks that shows the remaining seconds. When it runs out
	 * it shows a network timeout failure. The result paths cancel it through stopCountdown,
	 * abortWithError or goToSign.
	 */
	class TransTimer extends CountDownTimer {
		public TransTimer(long timeLen, long timeInterval) {
			super(timeLen, timeInterval);
		}
		
		@Override
		public void onFinish() {
			secondsText.setText("0");
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
		
		@Override
		public void onTick(long timeLeft) {
			// Remaining time is shown in whole seconds, rounded down. For example, 59,400 ms shows
			// "59".
			long second = timeLeft / 1000L;
			secondsText.setText((new StringBuilder()).append(second).append("")
					.toString());
		}
	}
}
