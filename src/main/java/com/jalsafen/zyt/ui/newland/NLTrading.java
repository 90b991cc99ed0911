/*
 * Runs one card purchase against the payment host and drives every step after it. A worker thread
 * builds an ISO 8583 purchase request, sends it through TransHandler and posts the outcome as a
 * message code to the main-thread handler, which picks the next step. An approved reply leads to a
 * second authorisation on the reader for IC cards, then to the signature screen. Reply codes C1/C2
 * instead open a card-holder verification screen and loop through ID-recognition requests until
 * approval or failure. A 60-second countdown and the inProgress flag are shared by all steps, and
 * the activity also serves as the TextConverter that gets MACs from the reader.
 */
package com.jalsafen.zyt.ui.newland;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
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

import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;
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
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.CardSecurityData;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import java.util.Map;

/**
 * 刷卡消费交易
 */
public class NLTrading extends Activity implements View.OnClickListener, TextConverter {
	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabelView;
	private Button continueButton;

	private TextView failLabel;
	private TextView failReasonView;

	private String settlementDate;
	private String retrievalReferenceNumber;

	/**
	 * Stays "99" until a host reply is parsed; doIdRecognize and sendTransaction overwrite it, and
	 * verifyCardHolder and secondPbocAuth read whatever the last parsed reply left here.
	 */
	private String responseCode = "99";

	/**
	 * Each start method replaces this with a fresh 60-second timer; the handler, goToSign and
	 * resetCountDown cancel it so a late onFinish cannot replace the current screen with a timeout
	 * error.
	 */
	private TradingTimer timer;

	/**
	 * IC system-related data from the last parsed reply, handed back to the reader in
	 * secondPbocAuth together with responseCode.
	 */
	private String responseData;
	/**
	 * True while a request or reader step is running; onKeyDown refuses the back key while it is
	 * set, and every handler message clears it first.
	 */
	private boolean inProgress = true;

	/**
	 * Hex form of the reader's second-authorisation output, the TLV source that buildField55
	 * parses.
	 */
	private String pbocResponse;

	/**
	 * Field 55 text passed to the signature screen; empty when building it failed, and null on the
	 * magnetic path because only secondPbocAuth sets it.
	 */
	private String field55ForSign;

	/**
	 * Together with currentMac, lets convert tell a fresh MAC from the reader apart from no answer
	 * yet.
	 */
	private String lastMac = null;

	private String currentMac = null;

	/**
	 * Verification data carried across rounds: filled from the host reply in saveTransInfo, sent
	 * to TransCardHolderVerify, updated from its result and encoded into the ID-recognition
	 * request by doIdRecognize.
	 */
	private CardSecurityData transInfo = new CardSecurityData();

	private LocationHelper locationManager;// 发送报文前获取地理位置

	/**
	 * Set only in sendTransaction's rejection branch; showError prints it when it receives an
	 * empty message.
	 */
	private String errorCode;
	/**
	 * Main-thread dispatcher for worker-thread results: negative codes are failures, positive
	 * codes advance the flow. Every message first clears inProgress and cancels the countdown,
	 * which is why case 100 sets inProgress again for the second authorisation.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			inProgress = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (msg.what) {
			// -100 also closes the reader's PBOC session (IC cards only) before showing the text,
			// while -101 comes from reader steps and only shows it.
			case -100:
				endPbocOnError();
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -101:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -200:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -700: // 8583报文MAC校验错
				showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case -600: // 手机本地MAC错误
				showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			// After verification input: arg1 1024 switches the next ID-recognition request to
			// process code 170809; otherwise the current process code is kept.
			case 60:
				if (msg.arg1 == 1024) {
					retryIdRecognize();
				} else {
					startIdRecognize();
				}
				break;
			// The host asked for card-holder checks: stop the countdown, copy the reply's numbers
			// into transInfo, then open the verification screen.
			case 50:
				resetCountDown();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				saveTransInfo(resBean);
				verifyCardHolder(resBean);
				break;
			case 100:
				inProgress = true;
				startSecondAuth();
				break;
			case 300:
				goToSign();
				break;

			// Posted by checkLocation once a location has been stored.
			case 800:
				startTrading();
				break;
			}
		};
	};

	/**
	 * Runs on the main thread and shows whole seconds left; for example 59,400 ms left shows 59.
	 * Reaching zero shows the same network-timeout error as code -200.
	 */
	class TradingTimer extends CountDownTimer {

		public TradingTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondView.setText("0");
			if (timer != null) {
				timer.cancel();
			}
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long leftSeconds = millisUntilFinished / 1000;
			secondView.setText("" + leftSeconds);
		}
	}

	/**
	 * Checks the network and the ME30 reader, restarts the 60-second countdown and sends the
	 * ID-recognition request on a worker thread; any exception escaping doIdRecognize becomes a
	 * -100 error with :E68.
	 */
	private void startIdRecognize() {
		if (CommonUtils.isNetworkAvailable(this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
				timer = new TradingTimer(60000, 1000);
				timer.start();
				inProgress = true;
				new Thread() {

					@Override
					public void run() {
						try {
							doIdRecognize();
						} catch (Exception e) {
							MessageSender.sendMessage(handler, -100, ":E68");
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
	 * Used when the verification screen returns 1024; process code 170809 makes an approved reply
	 * return to verification (code 50) instead of moving on to authorisation.
	 */
	private void retryIdRecognize() {
		transInfo.processCode = "170809";
		startIdRecognize();
	}

	/**
	 * Sends the ID-recognition request built from transInfo and the card data in AppContext, and
	 * maps the reply to a handler code. Transport code 00 means a parsed reply. Inner 00 goes to
	 * 100, or back to 50 under process code 170809. C2/C3 go to 50, and anything else goes to -100
	 * with the routed message.
	 */
	private void doIdRecognize() {
		Iso8583Message request = new Iso8583Message();
		UnionPayBean msgBean = new UnionPayBean();

		request.setIsoData(TransType.ID_RECOGNIZE);
		msgBean.setPan(AppContext.deviceSerialFlag);
		msgBean.setProcessCode(transInfo.processCode);
		msgBean.setAmount(transInfo.amount);
		msgBean.setSystemsTraceAuditNumber(transInfo.traceAuditNumber);
		msgBean.setDateExpiration(AppContext.deviceBindFlag);
		msgBean.setPosConditionCode("00");
		msgBean.setRetrievalReferenceNumber(transInfo.retrievalReferenceNumber);
		msgBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		msgBean.setCardAcceptorId(AppContext.getSecurityCode());
		// Carries whatever saveTransInfo and onActivityResult have put into transInfo, encoded by
		// CardSecurityData.
		msgBean.setCardholderIDCheck(transInfo.encodeField51());
		msgBean.setMsgTypeCode("22");
		msgBean.setBatchNo(transInfo.batchNo);
		msgBean.setTerminalAbility("6");
		msgBean.setCardConditionCode("0");
		msgBean.setOperator("01 ");
		msgBean.setCustomField632(AppContext.getLoginDate());

		request.setUnionPay(msgBean);
		try {
			// The activity is passed as the TextConverter, and its convert method blocks for up to
			// about 20 seconds waiting on the reader, so this has to stay on the worker thread.
			byte[] requestBytes = MessageBuilder.buildMessage(request, this);

			RequestTransBean tranBean = new RequestTransBean();
			tranBean.field5 = AppContext.getTfjDeviceUid();
			tranBean.loginKey = AppContext.getLkValue();
			tranBean.macKey = AppContext.getMkValue();
			tranBean.operatorCode = AppContext.getOcValue();
			tranBean.setData(requestBytes);

			TransHandler transHandler = new TransHandler();
			// AppContext.transTime first holds the start time and is then replaced by the
			// round-trip duration; a start of 1000 and an end of 1350 leaves 350 ms.
			long time = System.currentTimeMillis();
			AppContext.transTime = time;
			ResponseTransBean responseTransBean = transHandler.send(tranBean);
			time = System.currentTimeMillis();
			AppContext.transTime = time - AppContext.transTime;

			if ("00".equals(responseTransBean.responseCode)) {
				byte[] data = responseTransBean.msg8583;
				UnionPayBean resBean = Iso8583Parser.parse(data, this);
				responseCode = resBean.responseCode;
				responseData = resBean.icSystemRelated;
				if ("00".equals(responseCode)) {
					if ("170809".equals(transInfo.processCode)) {
						MessageSender.sendMessage(handler, 50, resBean);
					} else {
						settlementDate = resBean.getDateSettlement();
						// A missing settlement date or reference number falls back to fixed
						// literals, so goToSign does not build its uniqueSrc extra from null.
						settlementDate = settlementDate == null ? "1111" : settlementDate;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;
						MessageSender.sendMessage(handler, 100);
					}
				} else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
					MessageSender.sendMessage(handler, 50, resBean);
				} else {
					String errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
					AppLog.logInfo("debug-98 errorMsg:" + errorMsg);
					MessageSender.sendMessage(handler, -100, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// Transport codes 01 and 02 are reported as a phone-side MAC error; any other
				// non-00 transport code gets the generic error text.
				AppLog.logError("Trading-0");
				MessageSender.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLog.logError("Trading-1");
				MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
			}
		} catch (SocketCoreException be) {
			// A socket failure is shown as the network timeout (-200).
			AppLog.logError("Trading-2", be);
			MessageSender.sendMessage(handler, -200);
		} catch (ItemIndexException iie) {
			// Index 1 maps to the local MAC error (-600); any other index maps to the message-MAC
			// error (-700).
			AppLog.logError("Trading-3", iie);
			if (1 == iie.index) {
				MessageSender.sendMessage(handler, -600);
			} else {
				MessageSender.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLog.logError("Trading-4", e);
			MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * Entry point for the purchase: checks the network, the reader and CommonUtils.isLocationValid
	 * for the login date before sending. A failed location check shows a toast and closes the
	 * screen without the error view, while the other failed checks show the error view. Each
	 * failure clears inProgress so back works again.
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkAvailable(this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.ME30)) {
				timer = new TradingTimer(60000, 1000);
				timer.start();
				inProgress = true;
				boolean islocation = CommonUtils.isLocationValid(AppContext.getLoginDate());
				if (islocation) {
					new Thread() {

						@Override
						public void run() {
							try {
								sendTransaction();
							} catch (Exception e) {
								MessageSender.sendMessage(handler, -100, ":nlE45");
							}
						}
					}.start();
				} else {
					inProgress = false;
					CommonUtils.showToast(NLTrading.this, getString(R.string.location_failed_tip));
					finish();
				}
			} else {
				inProgress = false;
				showError(getString(R.string.device_out));
			}
		} else {
			inProgress = false;
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Copies amount, batch, reference and trace numbers from the reply that asked for
	 * verification, so the follow-up ID-recognition request repeats them. The process code starts
	 * at 000909, and the expiry date is preset from AppContext.deviceBindFlag when it is set.
	 */
	private void saveTransInfo(UnionPayBean resBean) {
		transInfo.amount = resBean.amount;
		transInfo.batchNo = resBean.batchNo;
		transInfo.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		transInfo.traceAuditNumber = resBean.systemsTraceAuditNumber;
		transInfo.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
			transInfo.setValidDate(AppContext.deviceBindFlag);
		}
	}

	/**
	 * Prepares transInfo from responseCode, then opens TransCardHolderVerify with request code
	 * 144. C1 clears earlier fields. C2 and C3 decode field 51 from the reply and stop with :E67
	 * if decoding fails. C2 also switches to process code 000809, and both C2 and 00 clear the
	 * check code.
	 */
	private void verifyCardHolder(UnionPayBean resBean) {

		if ("C1".equals(responseCode)) {
			transInfo.clearFields();
		}

		if ("C2".equals(responseCode)) {
			String field51 = resBean.getCardholderIDCheck();
			if (transInfo.decodeField51(field51)) {
				transInfo.processCode = "000809";
				transInfo.setCheckCode("");
			} else {
				MessageSender.sendMessage(handler, -100, ":E67");
				return;
			}
		} else if ("C3".equals(responseCode)) {
			String field51 = resBean.getCardholderIDCheck();
			if (!transInfo.decodeField51(field51)) {
				MessageSender.sendMessage(handler, -100, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			transInfo.setCheckCode("");
		}

		Intent intent = new Intent(this, TransCardHolderVerify.class);
		// The extra carries transInfo itself, so CardSecurityData has to be Serializable or
		// Parcelable for this putExtra overload to accept it.
		intent.putExtra("dataContainer", transInfo);
		startActivityForResult(intent, 144);
	}

	/**
	 * Builds and sends the purchase request, then maps the reply like doIdRecognize. The
	 * differences: C1 and C2 lead to verification, approval also sets AppContext.tradeSucceeded,
	 * and rejections record errorCode.
	 */
	private void sendTransaction() {
		Iso8583Message request = new Iso8583Message();
		UnionPayBean msgBean = new UnionPayBean();

		request.setIsoData(TransType.PURCHASE);
		msgBean.setProcessCode("000000");
		msgBean.setAmount(AppContext.transAmount);

		msgBean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// For MAGNETIC_CARD, a deviceIdFlag equal to the sixteen-F constant gives entry mode 022
		// without setting a PIN; any other value gives 021 plus the PIN and security control
		// fields.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				msgBean.setPosEntryModeCode("022");
			} else {
				msgBean.setPosEntryModeCode("021");
				msgBean.setPin(AppContext.deviceIdFlag);
				msgBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			// IC_CARD chooses 052 or 051 the same way, adding PIN capture code 12 in the 051 case.
			// Either way it sets the PAN, expiry, card sequence number, IC data and related codes.
			// Any other link flag sets no entry mode at all.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				msgBean.setPosEntryModeCode("052");
			} else {
				msgBean.setPosEntryModeCode("051");
				msgBean.setPosPinCaptureCode("12");
				msgBean.setPin(AppContext.deviceIdFlag);
				msgBean.setSecurityControlInfo("2000000000000000");
			}
			msgBean.setPan(AppContext.deviceSerialFlag);
			msgBean.setDateExpiration(AppContext.deviceBindFlag);
			msgBean.setCardSequenceNumber(AppContext.deviceReadyFlag);
			msgBean.setICSystemRelated(AppContext.deviceTypeFlag);
			msgBean.setNetMngInfoCode("000");
			msgBean.setTerminalAbility("5");
			msgBean.setCardConditionCode("0");
		}
		// These fields are set for every card type, including track 2 and currency code 156.
		msgBean.setPosConditionCode("00");
		msgBean.setTrack2(AppContext.deviceVersionFlag);
		msgBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		msgBean.setCardAcceptorId(AppContext.getSecurityCode());
		msgBean.setCurrencyCode("156");
		
		// TLV data DF42, DF40, DF52 and DF53 (phone model and app version)
		String model = Build.MODEL;
		// One buffer builds the DF53 value, and each branch below appends to it exactly once. The
		// result is "Android|<model>|<version>|TTF", with OTHER in place of the model when
		// Build.MODEL is empty.
		StringBuffer ro = new StringBuffer();
		ro.append("Android|");
		AppLog.logInfo("VIP标识----" + AppContext.getVipFlag());
		// VIP flags S and Y build the same list in the same order: DF42, DF52, DF53, plus DF40
		// when both industry and MCC codes exist. DF42 takes the product type if set, else the MCC
		// when both codes exist, else the flag letter itself.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			TlvEntry[] entry = null;
			String icard = AppContext.getIndustryCode();
			String mcc = AppContext.getMccCode();
			if (!TextUtils.isEmpty(icard) && !TextUtils.isEmpty(mcc)) {
				// Slot 3 (DF40) is filled here and slots 1 and 2 after the if, so the encoder
				// receives no null entry with either array size.
				entry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", mcc.getBytes());
				}
				entry[3] = new TlvEntry("DF40", icard.getBytes());
			} else {
				entry = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", "S".getBytes());
				}
			}
			entry[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
			String ver = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				ro.append(model + "|" + ver);
			} else {
				ro.append("OTHER" + "|" + ver);
			}
			ro.append("|TTF");
			entry[2] = new TlvEntry("DF53", ro.toString().getBytes());
			msgBean.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(entry)));
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			TlvEntry[] entry = null;
			String icard = AppContext.getIndustryCode();
			String mcc = AppContext.getMccCode();
			if (!TextUtils.isEmpty(icard) && !TextUtils.isEmpty(mcc)) {
				entry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", mcc.getBytes());
				}
				entry[3] = new TlvEntry("DF40", icard.getBytes());
			} else {
				entry = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", "Y".getBytes());
				}
			}
			entry[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
			String ver = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				ro.append(model + "|" + ver);
			} else {
				ro.append("OTHER" + "|" + ver);
			}
			ro.append("|TTF");
			entry[2] = new TlvEntry("DF53", ro.toString().getBytes());
			msgBean.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(entry)));
		} else {
			TlvEntry[] entry = null;
			String icard = AppContext.getIndustryCode();
			String mcc = AppContext.getMccCode();
			if (!TextUtils.isEmpty(icard) && !TextUtils.isEmpty(mcc)) {
				entry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[2] = new TlvEntry("DF42", mcc.getBytes());
				}
				entry[3] = new TlvEntry("DF40", icard.getBytes());
			} else if (!TextUtils.isEmpty(AppContext.getProductType())) {
				entry = new TlvEntry[3];
				entry[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
			} else {
				entry = new TlvEntry[2];
			}
			entry[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
			String ver = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				ro.append(model + "|" + ver);
			} else {
				ro.append("OTHER" + "|" + ver);
			}
			ro.append("|TTF");
			entry[1] = new TlvEntry("DF53", ro.toString().getBytes());
			// The encoded TLV bytes are hex-encoded into the same field that doIdRecognize fills
			// from transInfo.
			msgBean.setCardholderIDCheck(IsoUtils.bytesToHex(new TlvEncoder().encode(entry)));
		}
		msgBean.setMsgTypeCode("22");
		msgBean.setBatchNo(AppContext.batchNo);
		msgBean.setOperator("01 ");
		msgBean.setCustomField632(AppContext.getLoginDate());

		request.setUnionPay(msgBean);
		try {
			byte[] requestBytes = MessageBuilder.buildMessage(request, this);

			RequestTransBean tranBean = new RequestTransBean();
			tranBean.field5 = AppContext.getTfjDeviceUid();
			tranBean.loginKey = AppContext.getLkValue();
			tranBean.macKey = AppContext.getMkValue();
			tranBean.operatorCode = AppContext.getOcValue();
			tranBean.setData(requestBytes);

			TransHandler transHandler = new TransHandler();
			long time = System.currentTimeMillis();
			AppContext.transTime = time;
			ResponseTransBean responseTransBean = transHandler.send(tranBean);
			time = System.currentTimeMillis();
			AppContext.transTime = time - AppContext.transTime;

			if ("00".equals(responseTransBean.responseCode)) {
				byte[] data = responseTransBean.msg8583;
				UnionPayBean resBean = Iso8583Parser.parse(data, this);
				responseCode = resBean.responseCode;
				responseData = resBean.icSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.tradeSucceeded = true;
					settlementDate = resBean.getDateSettlement();
					settlementDate = settlementDate == null ? "1111" : settlementDate;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					MessageSender.sendMessage(handler, 100);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					MessageSender.sendMessage(handler, 50, resBean);
				} else {
					// With no errMsg, the response code is both errorCode and the lookup key.
					// Otherwise the code parsed from errMsg is looked up in AppContext.paramMap
					// first, with the routed message for the response code as fallback.
					String errorMsg = "";
					if (TextUtils.isEmpty(resBean.errMsg)) {
						errorCode = responseCode;
						AppLog.logInfo("resBean.errMsg---NULL--" + responseCode);
						errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
						AppLog.logInfo("errorMsg--" + errorMsg);
						MessageSender.sendMessage(handler, -100, errorMsg);
					} else {
						errorCode = CommonUtils.parseErrorCode(resBean.errMsg);
						errorMsg = AppContext.paramMap.get(errorCode);
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = AppContext.appRouter.getMessage(responseCode, ErrorCategory.TRANS);
						}
						AppLog.logError("transErrCode---" + errorCode);
						MessageSender.sendMessage(handler, -100, errorMsg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				AppLog.logError("Trading-0");
				MessageSender.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLog.logError("Trading-1");
				MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
			}
		} catch (SocketCoreException be) {
			AppLog.logError("Trading-2", be);
			MessageSender.sendMessage(handler, -200);
		} catch (ItemIndexException iie) {
			AppLog.logError("Trading-3", iie);
			if (1 == iie.index) {
				MessageSender.sendMessage(handler, -600);
			} else {
				MessageSender.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLog.logError("Trading-4", e);
			MessageSender.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * Switches the screen to the failure layout and sets AppContext.firstRunFlag. An empty message
	 * becomes "交易失败 ：" plus errorCode, or plus "server err" when no code was recorded. It touches
	 * views and is called only from main-thread code: the handler, the timer and the start
	 * methods.
	 */
	private void showError(String errMsg) {
		if (TextUtils.isEmpty(errMsg)) {
			if(TextUtils.isEmpty(errorCode)){
				errMsg = "交易失败 ："+"server err";
			}else{
			  errMsg = "交易失败 ："+errorCode;
			}
		}
		AppContext.firstRunFlag = true;
		inProgress = false;
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);

		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);

		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);

		failLabel.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);

		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(errMsg);

	}

	/**
	 * Runs the step after approval on a worker thread: IC cards go through the reader's second
	 * authorisation, other cards go straight to goToSign. An exception becomes a -101 error with
	 * :D49.
	 */
	private void startSecondAuth() {
		new Thread() {

			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
						secondPbocAuth();
					} else {
						goToSign();
					}
				} catch (Exception e) {
					MessageSender.sendMessage(handler, -101,
							getString(R.string.error_call_dev, ":D49"));
				}
			}

		}.start();
	}

	/**
	 * Passes the host's response code and IC data to the reader. Result 0 with data builds field
	 * 55 and then ends the PBOC session, and only a successful end posts 300 for the signature
	 * screen. Null data, result 4007 (with its error_forced_out_card text) and any other result
	 * post -101.
	 */
	private void secondPbocAuth() {
		AppContext.newlandBtController.secondPBOC(responseCode, responseData,
				new SecondPBOCListener() {
					// Pboc 二次授权结果回调
					@Override
					public void result(final byte[] response, int result) {
						if (result == 0) {// 成功
							if (response == null) {
								MessageSender.sendMessage(handler, -101, getString(
										R.string.error_call_dev, ":D50")
										+ getString(R.string.error_conform_order));
							} else {
								pbocResponse = IsoUtils.bytesToHex(response);
								AppLog.logInfo("PBOC二次授权结果：" + pbocResponse);
								// Built before endPBOC so it is already set when code 300 reaches
								// goToSign.
								field55ForSign = buildField55();
								// explicitly complete operate
								AppContext.newlandBtController.endPBOC(new EndPBOCListener() {
									@Override
									public void result(int result) {
										if (result == 0) {
											AppLog.logInfo("emv end..");
											MessageSender.sendMessage(handler, 300);
										} else {
											AppLog.logInfo("二次授权结束err："
													+ AppContext.appRouter.getMessage(result,
															ErrorCategory.NL));
											MessageSender.sendMessage(handler, -101, getString(
													R.string.error_call_dev, ":D53")
													+ AppContext.appRouter.getMessage(result,
															ErrorCategory.NL)
													+ getString(R.string.error_conform_order));
										}
									}
								});
							}
						} else if (result == 4007) {
							MessageSender.sendMessage(handler, -101,
									getString(R.string.error_forced_out_card));
						} else {
							MessageSender.sendMessage(handler, -101,
									getString(R.string.error_call_dev, ":D51")
											+ AppContext.appRouter.getMessage(result, ErrorCategory.NL)
											+ getString(R.string.error_conform_order));
						}
					}
				});
	}

	/**
	 * Opens NLSign with the reference data and closes this screen; field 55 goes along only for IC
	 * cards.
	 */
	private void goToSign() {
		AppContext.firstRunFlag = true;
		Intent openSign = new Intent(this, NLSign.class);
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			openSign.putExtra("field55ForSign", field55ForSign);
		}
		// The key joins settlement date and reference number; "1111" plus a 12-digit reference
		// gives a 16-character value.
		openSign.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
		openSign.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (timer != null) {
			timer.cancel();
		}
		startActivity(openSign);
		finish();
	}

	/**
	 * Closes the reader's PBOC session on a worker thread after a -100 failure; magnetic cards
	 * skip this, and the end result is ignored.
	 */
	private void endPbocOnError() {
		/** 交易流程结束 */
		new Thread() {

			@Override
			public void run() {
				// 关闭读卡流程
				try {
					if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
						AppContext.newlandBtController.endPBOC(new EndPBOCListener() {

							@Override
							public void result(int result) {
								// close pboc finish or error
							}
						});
					}
				} catch (Exception e) {

					AppLog.logError("onlineDataProcess error:", e);
					MessageSender.sendMessage(handler, -101,
							getString(R.string.error_call_dev, ":D54")
									+ getString(R.string.error_conform_order));
				}
			}

		}.start();
	}

	/**
	 * Used before verification: cancelling the timer keeps its onFinish from showing a timeout
	 * error while the user enters data, and clearing inProgress allows the back key.
	 */
	private void resetCountDown() {
		AppContext.firstRunFlag = true;
		inProgress = false;
		secondView.setText("0");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Builds field 55 text from the reader's TLV output. Tags 9F26, 95, 5F34, 9B, 9F36, 82 and
	 * 9F37 are written with constant lengths, while 4F and 50 get lengths computed from their
	 * values. A missing tag throws inside the try, and the method then returns an empty string.
	 */
	private String buildField55() {
		AppLog.logInfo("pos return TCvalue:" + pbocResponse);
		String data = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvEntry2> resMap = TlvParser2.parseToMap(pbocResponse);
			TlvEntry2 entry;
			// 应用密文 tag:9F26
			entry = resMap.get("9F26");
			sb.append("9F26").append("08").append(entry.getValue());
			// 终端验证结果 tag:95
			entry = resMap.get("95");
			sb.append("95").append("05")
					.append(entry.getValue());
			// dedicated file name 专用文件名称 tag:4F
			sb.append("4F");
			// The length written counts bytes, half the hex digits: a value of 8 characters becomes
			// 16 hex digits and the length "08".
			String DFName = IsoUtils.bytesToHex(resMap.get("4F").getValue().getBytes());
			int lengthDFName = DFName.length() / 2;
			String mark = Integer.toHexString(lengthDFName).toUpperCase();
			String lengthDFNameTag = IsoUtils.padLeftZeros(mark, 2);
			sb.append(lengthDFNameTag).append(DFName);
			// app pan seq number应用主账号序列号 tag:5F34
			String appPanSeqNumber = resMap.get("5F34").getValue();
			// The value is left-padded to 4 hex digits to match the declared 2-byte length, so "1"
			// becomes "0001".
			sb.append("5F3402").append(IsoUtils.padLeftZeros(appPanSeqNumber, 4));
			// 交易状态信息 tag:9B
			String tcc = resMap.get("9B").getValue();
			sb.append("9B").append("02").append(tcc);
			// 应用交易计数器 tag:9F36
			entry = resMap.get("9F36");
			sb.append("9F36").append("02")
					.append(entry.getValue());
			// 应用交互特征 tag:82
			entry = resMap.get("82");
			sb.append("82").append("02")
					.append(entry.getValue());
			// 不可预知数 tag:9F37
			entry = resMap.get("9F37");
			sb.append("9F37").append("04").append(entry.getValue());
			// 应用标签 tag:50
			sb.append("50");
			// The length is the byte count rounded up: 15 hex characters give 8, written "08"; 20
			// give 10, written "0A".
			String appLabel = resMap.get("50").getValue();
			int lengthAppLabel = appLabel.length();
			mark = Integer.toHexString(lengthAppLabel % 2 == 0 ? lengthAppLabel / 2 : lengthAppLabel / 2 + 1)
					.toUpperCase();
			String lengthTag50Value = IsoUtils.padLeftZeros(mark, 2);
			sb.append(lengthTag50Value).append(appLabel);
			data = sb.toString();
		} catch (Exception e) {
			data = "";
			AppLog.logError("TC value error data:" + pbocResponse);
		}
		AppLog.logInfo("field55 for sign:" + data);
		return data;
	}

	/**
	 * Binds the views that showError, the timer and resetCountDown use, so it has to run before
	 * any of them.
	 */
	private void initViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);

		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);

		continueButton.setOnClickListener(this);
	}

	/**
	 * With a stored login date trading starts at once. With a blank one, checkLocation first
	 * obtains a location and then posts 800 to start trading.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		initViews();
		if (TextUtils.isEmpty(AppContext.getLoginDate().trim())) {
			checkLocation();
		} else {
			startTrading();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed. Back goes to OrderScreen only when no step is in progress;
		// otherwise it shows a toast and the screen stays.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (inProgress) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * The continue button on the failure view starts a new swipe on ConsumeScreen and closes this
	 * screen.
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
	 * check gps and get the current location
	 */
	private void checkLocation() {
		// GPS has to be enabled, otherwise a dialog's button closes the screen. With GPS on, a
		// non-cancelable progress dialog waits for LocationHelper. Its button and the failure
		// dialog both post to locationHandler, which stops tracking and finishes.
		ContentResolver cr = getContentResolver();
		// check gps
		if (Settings.Secure.isLocationProviderEnabled(cr, LocationManager.GPS_PROVIDER)) {

			// get location
			final LocationData location = new LocationData();
			// Codes 10000 (progress dialog button) and 10001 (failure dialog) both stop tracking;
			// finish runs even if stopping throws.
			final Handler locationHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 10000:
					case 10001:
						try {
							/* 停止GPS */
							locationManager.stopTracking();
						} catch (Exception e) {
						} finally {
							finish();
						}
					}
				}
			};

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.location_title));
			dialog.setMessage(getResources().getString(R.string.location_ing));
			String cancleTxt = getResources().getString(R.string.btn_cancel);
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, cancleTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							msg.what = 10000;
							locationHandler.sendMessage(msg);
						}
					});

			dialog.show();
			locationManager = new LocationHelper(this, new LocationCallback() {

				@SuppressLint("DefaultLocale")
				@Override
				public void onLocationReceived() {

					dialog.dismiss();
					SharedPreferences perferences = getSharedPreferences("lefulocation",
							Context.MODE_PRIVATE);
					// The values read under "latitude" and "longitude" are swapped twice before
					// formatting, so the output starts with the "latitude" value. For latitude
					// "31.123456" and longitude "121.5" the stored text is "T31.12346|121.50000".
					String longitude = perferences.getString("latitude", "");
					String latitude = perferences.getString("longitude", "");
					String iloca = perferences.getString("islocation", "");
					// Only "y" counts as a fix. Any other value shows a dialog whose cancel button
					// stops tracking and closes the screen.
					if (iloca.equals("y")) {
						location.longitude = longitude;
						location.latitude = latitude;
						// Clears the islocation flag so a later callback needs a fresh "y".
						locationManager.saveLocationPref("islocation", "");
						// formatting
						double latitude1 = Double.parseDouble(location.longitude);
						double longitude1 = Double.parseDouble(location.latitude);
						String lati_long = "T" + String.format("%.5f", latitude1) + "|"
								+ String.format("%.5f", longitude1);
						AppLog.logInfo("## latitude,lontitude: " + lati_long);
						AppContext.setLocation(NLTrading.this, lati_long);
						MessageSender.sendMessage(handler, 800);
					} else {
						new AlertDialog.Builder(NLTrading.this)
								.setCancelable(false)
								.setTitle(getResources().getString(R.string.location_title))
								.setMessage(
										getResources().getString(R.string.location_failture))
								.setNegativeButton(R.string.btn_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												locationHandler.sendEmptyMessage(10001);

											}
										}).show();
					}
				}
			});
		} else {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.location_title))
					.setMessage(getResources().getString(R.string.location_gps_tip))
					.setPositiveButton(getResources().getString(R.string.gps_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
		}
	}

	/**
	 * Passed as the TextConverter to MessageBuilder.buildMessage and Iso8583Parser.parse. It asks
	 * the reader for a MAC and polls every 200 ms for up to 101 rounds, about 20 seconds, blocking
	 * the calling thread meanwhile.
	 */
	@Override
	public String convert(String mac32) {
		// Resetting both makes any non-null MAC from this request count as new, so a value left by
		// the previous call is not returned.
		currentMac = null;
		lastMac = null;
		AppContext.newlandBtController.getMAC(mac32, new GetMACListener() {
			@Override
			public void result(String mac, int result) {
				if (result == 0) {
					currentMac = mac;
					AppLog.logInfo("get mac:" + currentMac);
				} else {
					AppLog.logInfo("计算mac失败:"
							+ AppContext.appRouter.getMessage(result, ErrorCategory.NL));
				}
			}
		});
		// wait until the device returns a new MAC
		int counter = 0;
		// Counter values 0 through 100 allow 101 sleeps before giving up.
		while (counter <= 100) {
			try {
				Thread.sleep(200);
				AppLog.logInfo("sleep oldMac" + currentMac + ",mac:" + lastMac);
				// On device failure or timeout null is returned.
				if (currentMac != null && !(currentMac.equals(lastMac))) {
					lastMac = currentMac;
					break;
				}
				counter++;
			} catch (InterruptedException e) {
				// An interrupted sleep skips counter++, so it does not count toward the limit.
				continue;
			}
		}
		AppLog.logInfo("generate mac: " + lastMac);
		return lastMac;
	}

	/**
	 * Handles the verification screen (request 144). Result 256 stores the entered data and
	 * continues with ID recognition: only the check code when transInfo.mode is 2, else CVV2,
	 * expiry, ID number and phone. 1280 fails with a -100 error, 1024 continues with the 170809
	 * retry, and any other result posts nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (transInfo.mode == 2) {
					transInfo.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					transInfo.setCvv2(data.getStringExtra("cvv2"));
					transInfo.setValidDate(data.getStringExtra("validDate"));
					transInfo.setIdCardNo(data.getStringExtra("IDCardNo"));
					transInfo.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				MessageSender.sendMessage(handler, 60);
			} else if (1280 == resultCode) {
				MessageSender.sendMessage(handler, -100, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				MessageSender.sendMessage(handler, 60, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
