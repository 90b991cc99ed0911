/*
 * Runs one card purchase on a single screen. It checks the network and the device, starts a
 * one-minute countdown and builds an ISO 8583 purchase from values held in AppContext on a worker
 * thread, then sends it. Each outcome is posted back to the UI thread through handler as a message
 * code. A success goes to STSign, and chip cards first pass through a second device authorization
 * whose TLV result is repacked for that screen. Replies C1 or C2 open a cardholder verification
 * screen, whose answers are resent as an identity request that can loop back to verification. When
 * no location string is stored, a GPS fix must be saved before the trade starts.
 */
package com.jalsafen.zyt.dralero;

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
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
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

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 
 * Title: STTrading
 * <p>
 * Description: 签购单 交易
 * 
 */
public class STTrading extends Activity implements View.OnClickListener,
		TextConverter {
	/**
	 * Message codes that worker threads and device callbacks post to handler; each one maps to a
	 * single case in handleMessage.
	 */
	private static final int MSG_SIGN_TRANSACTION = 100;
	private static final int MSG_SERVER_ERROR = -100;
	private static final int MSG_PhoneMac_ERROR = -101;
	private static final int MSG_SERVER_TIMEOUT = -200;
	private static final int MSG_SERVER_STOP = 800;
	private static final int MSG_MAC_MATCH = -600;
	private static final int MSG_MAC_8583 = -700;
	private static final int MSG_THIRD_VERIFY = 50;
	private static final int MSG_DO_AFTER = 60;

	/**
	 * Posted by every callback path of startEmvAuthorization, so the chip flow reaches goToSign
	 * whether the device authorization succeeds, returns nothing or fails.
	 */
	private static final int MSG_PBOC_AFTER = 300;
	/**
	 * Holds "99" until a reply is parsed. startCardholderVerify branches on it,
	 * startEmvAuthorization sends it to the device, and the transport-error path copies it into
	 * errorCode.
	 */
	private String responseCode = "99";
	private String retrievalReferenceNumber;
	private String settlementDate;
	/**
	 * Set only on the chip path by buildField55 and passed to STSign as field55ForSign; it stays
	 * null for magnetic cards.
	 */
	private String field55;
	private String pbocAuthResult;
	private String authRemark;
	/**
	 * ui
	 */
	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;

	private TextView countDownView;
	private TextView secondView, secondLabelView;

	private Button continueButton;
	private TextView failLabel;
	private TextView failReasonView;

	// 错误代码
	private String errorCode;

	/**
	 * Starts true so the back key is refused from creation on. It is cleared by every handler
	 * message, by showError and by stopCountdown.
	 */
	private boolean tradingInProgress = true;
	private TradeTimer timer;
	/**
	 * Carries the first reply's values and the verification screen's answers into
	 * sendIdRecognizeRequest; it is also passed to TransCardHolderVerify as an extra.
	 */
	private CardSecurityData transData = new CardSecurityData();
	private LocationHelper locationService;
	/**
	 * Counts down one trade attempt and shows the remaining seconds in secondView. Reaching zero
	 * shows the network timeout error, the same text used for MSG_SERVER_TIMEOUT.
	 */
	class TradeTimer extends CountDownTimer {

		public TradeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondView.setText("0");
			if (timer != null) {
				timer.cancel();
			}
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 59999 ms remaining shows as 59.
			long second = millisUntilFinished / 1000;
			secondView.setText(second + "");
		}

	}
	/**
	 * Created on the thread that builds the activity, so its cases may touch views. Every message
	 * first clears tradingInProgress and cancels the timer, so any result, success or failure,
	 * stops the countdown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (msg.what) {
			// Posted by the location callback once a fix has been saved, so the trade starts only
			// after location is known.
			case MSG_SERVER_STOP:
				startTrading();
				break;
			case MSG_MAC_MATCH:
				showError(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MSG_MAC_8583:
				showError(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			// The countdown is stopped before the reply's values are copied into transData and the
			// verification screen opens. That screen can take longer than the one-minute timer.
			case MSG_THIRD_VERIFY:
				stopCountdown();
				UnionPayBean unionPay = (UnionPayBean) msg.obj;
				fillTransData(unionPay);
				startCardholderVerify(unionPay);
				break;
			case MSG_SERVER_ERROR:
				String errMsg = (String) msg.obj;
				if (errMsg == null) {
					errMsg = "";
				}
				showError(errMsg);
				break;
			case MSG_PhoneMac_ERROR:
				showError((String) msg.obj);
				break;
			// Counts completed purchases in shared state before the chip or signature step runs.
			case MSG_SIGN_TRANSACTION:
				AppContext.tradeCount++;

				proceedAfterSuccess();
				break;
			case MSG_DO_AFTER:
				// arg1 1024 comes from onActivityResult when the verification screen returns 1024.
				// Any other result leads to a normal identity request.
				if (msg.arg1 == 1024) {
					restartIdRecognize();
				} else {
					startIdRecognize();
				}
				break;
			case MSG_SERVER_TIMEOUT:
				showError(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MSG_PBOC_AFTER:
				goToSign();
			default:
				break;
			}
		}
	};

	/**
	 * Used before leaving for the verification screen. It resets firstRunFlag like showError and
	 * goToSign, and it zeroes the visible seconds.
	 */
	private void stopCountdown() {
		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		secondView.setText("0");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Clears the pending trade marker. Chip cards (deviceLinkFlag "IC_CARD") take the second
	 * device authorization first, which itself ends in goToSign; other cards go straight to
	 * signing.
	 */
	private void proceedAfterSuccess() {
		AppContext.pendingTradeData = "";

		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			startEmvAuthorization();
		} else {
			goToSign();
		}
	}

	/**
	 * A trade needs both a network and a connected C821 device; otherwise the error screen is
	 * shown with no timer started. The timer is started before the location check, and a failed
	 * check finishes the activity.
	 */
	private void startTrading() {
		if (CommonUtils.isNetworkAvailable(STTrading.this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.C821)) {
				timer = new TradeTimer(1 * 60 * 1000, 1000);
				timer.start();
				tradingInProgress = true;
				if(!CommonUtils.isLocationValid(AppContext.getLoginDate())){
					tradingInProgress = false;
					CommonUtils.showToast(this, getString(R.string.location_failed_tip));
					finish();
				}else{
				// Network I/O runs off the UI thread. Any exception not handled inside
				// sendTradeRequest becomes a generic error with the marker ":stE45".
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeRequest();
						} catch (Exception e) {
							MessageSender.sendMessage(handler, MSG_SERVER_ERROR, ":stE45");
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
	 * Copies the C1/C2 reply into transData fields that sendIdRecognizeRequest reads back into the
	 * same slots: validDate becomes the amount, phoneNo the batch number, checkCode the reference
	 * number and idCardNo the trace number. setValidDate is then called with deviceBindFlag when
	 * that flag is non-empty.
	 */
	private void fillTransData(UnionPayBean unionPay) {
		transData.validDate = unionPay.amount;
		transData.phoneNo = unionPay.batchNo;
		transData.checkCode = unionPay.retrievalReferenceNumber;
		transData.idCardNo = unionPay.systemsTraceAuditNumber;
		transData.cvv2 = "000909";
		if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
			transData.setValidDate(AppContext.deviceBindFlag);
		}
	}

	/**
	 * 发起 8583 上送交易
	 */
	private void sendTradeRequest() {
		// Runs on the worker thread. It fills the message from AppContext, sends it synchronously
		// through TransHandler and posts exactly one handler message for each outcome, or starts
		// re-initialization.
		Iso8583Message isoMsg = new Iso8583Message();
		UnionPayBean unionPay = new UnionPayBean();
		isoMsg.setIsoData(TransType.PURCHASE);
		unionPay.setProcessCode("000000");
		unionPay.setAmount(AppContext.tradeAmount);
		unionPay.setSystemsTraceAuditNumber(AppContext.traceNo);
		// A deviceIdFlag of sixteen Fs takes the branch that attaches no PIN. Any other value is
		// sent as the PIN together with the security control info.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				unionPay.setPosEntryModeCode("022");
			} else {
				unionPay.setPosEntryModeCode("021");
				unionPay.setPin(AppContext.deviceIdFlag);
				unionPay.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {

			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				unionPay.setPosEntryModeCode("052");
			} else {
				unionPay.setPosEntryModeCode("051");
				unionPay.setPosPinCaptureCode("12");
				unionPay.setPin(AppContext.deviceIdFlag);
				unionPay.setSecurityControlInfo("2000000000000000");
			}
			// Only chip reads add the card number, expiry, sequence number and chip data. Magnetic
			// reads rely on track 2, which is set below for both kinds.
			unionPay.setPan(AppContext.deviceSerialFlag);
			unionPay.setDateExpiration(AppContext.deviceBindFlag);
			unionPay.setCardSequenceNumber(AppContext.deviceReadyFlag);
			unionPay.setICSystemRelated(AppContext.deviceTypeFlag);
			unionPay.setNetMngInfoCode("000");
			unionPay.setTerminalAbility("5");
			unionPay.setCardConditionCode("0");
		}

		unionPay.setPosConditionCode("00");
		unionPay.setTrack2(AppContext.deviceVersionFlag);

		unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());

		unionPay.setCardAcceptorId(AppContext.getSecurityCode());

		unionPay.setCurrencyCode("156");

		String model = android.os.Build.MODEL;
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("Android|");
		String packageVersion = AppContext.appVersionName;
		AppLog.d("VIP标识----" + AppContext.getVipFlag());
		// Builds the TLV list for the cardholder ID check field. For "S" and "Y" the order is
		// DF42, DF52, DF53, plus DF40 last when both industry and MCC codes exist; DF42 falls back
		// to the flag letter or the MCC. Other flags put DF52 and DF53 first.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			// VIP 判断中上送的
			TlvEntry[] lEntries = null;
			String zZzbhString = AppContext.getIndustryCode();
			String mccString = AppContext.getMccCode();
			if (TextUtils.isEmpty(zZzbhString)
					|| TextUtils.isEmpty(mccString)) {
				// With either code missing there is no DF40 slot, so the array holds three
				// entries.
				lEntries = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					lEntries[0] = new TlvEntry("DF42",
							AppContext.getProductType()
									.getBytes());
				} else {
					lEntries[0] = new TlvEntry("DF42", "S".getBytes());
				}
			} else {
				lEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					lEntries[0] = new TlvEntry("DF42",
							AppContext.getProductType()
									.getBytes());
				} else {
					lEntries[0] = new TlvEntry("DF42", mccString.getBytes());
				}
				lEntries[3] = new TlvEntry("DF40", zZzbhString.getBytes());
			}
			lEntries[1] = new TlvEntry("DF52", AppContext
					.getTfjDeviceUid().getBytes());
			// The DF53 value joins platform, model, app version and a suffix. Model "X1" with
			// version "2.0" gives "Android|X1|2.0|TTF"; an empty model is written as "OTHER".
			if (!TextUtils.isEmpty(model)) {
				sbBuffer.append(model + "|" + packageVersion);
			} else {
				sbBuffer.append("OTHER|" + packageVersion);
			}
			sbBuffer.append("|TTF");
			lEntries[2] = new TlvEntry("DF53", sbBuffer
					.toString().getBytes());
			// The encoder's raw bytes are sent as a hex string in the cardholder ID check field.
			byte[] tfjDeviceUid = new TlvEncoder().encode(lEntries);
			unionPay.setCardholderIDCheck(IsoUtils.bytesToHex(tfjDeviceUid));
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			// VIP 判断中上送的
			TlvEntry[] lEntries = null;
			String zZzbhString = AppContext.getIndustryCode();
			String mccString = AppContext.getMccCode();
			if (TextUtils.isEmpty(zZzbhString)
					|| TextUtils.isEmpty(mccString)) {
				lEntries = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					lEntries[0] = new TlvEntry("DF42",
							AppContext.getProductType()
									.getBytes());
				} else {
					lEntries[0] = new TlvEntry("DF42", "Y".getBytes());
				}
			} else {
				lEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					lEntries[0] = new TlvEntry("DF42",
							AppContext.getProductType()
									.getBytes());
				} else {
					lEntries[0] = new TlvEntry("DF42", mccString.getBytes());
				}
				lEntries[3] = new TlvEntry("DF40", zZzbhString.getBytes());
			}
			lEntries[1] = new TlvEntry("DF52", AppContext
					.getTfjDeviceUid().getBytes());
			if (!TextUtils.isEmpty(model)) {
				sbBuffer.append(model + "|" + packageVersion);
			} else {
				sbBuffer.append("OTHER|" + packageVersion);
			}
			sbBuffer.append("|TTF");
			lEntries[2] = new TlvEntry("DF53", sbBuffer
					.toString().getBytes());
			byte[] tfjDeviceUid = new TlvEncoder().encode(lEntries);
			unionPay.setCardholderIDCheck(IsoUtils.bytesToHex(tfjDeviceUid));
		} else {
			TlvEntry[] lEntries = null;
			String zZzbhString = AppContext.getIndustryCode();
			String mccString = AppContext.getMccCode();
			if (TextUtils.isEmpty(zZzbhString)
					|| TextUtils.isEmpty(mccString)) {
				// Without both codes, DF42 is added only when a product type exists. Otherwise the
				// list is just DF52 and DF53 in two slots.
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					lEntries = new TlvEntry[3];
					lEntries[2] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					lEntries = new TlvEntry[2];
				}
			} else {
				lEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					lEntries[2] = new TlvEntry("DF42", AppContext
							.getProductType().getBytes());
				} else {
					lEntries[2] = new TlvEntry("DF42", mccString.getBytes());
				}
				lEntries[3] = new TlvEntry("DF40", zZzbhString.getBytes());
			}
			lEntries[0] = new TlvEntry("DF52", AppContext
					.getTfjDeviceUid().getBytes());
			if (!TextUtils.isEmpty(model)) {
				sbBuffer.append(model + "|" + packageVersion);
			} else {
				sbBuffer.append("OTHER|" + packageVersion);
			}
			sbBuffer.append("|TTF");
			lEntries[1] = new TlvEntry("DF53", sbBuffer
					.toString().getBytes());
			byte[] tfjDeviceUid = new TlvEncoder().encode(lEntries);
			
			unionPay.setCardholderIDCheck(IsoUtils.bytesToHex(tfjDeviceUid));
		}

		unionPay.setMsgTypeCode("22");
		unionPay.setBatchNo(AppContext.batchNo);
		unionPay.setOperator("01 ");

		unionPay.setCustomField632(AppContext.getLoginDate());
		isoMsg.setUnionPay(unionPay);
		
		try {
			// This activity is passed as the TextConverter, and its convert method below computes
			// a MAC through the card device.
			byte[] b = MessageBuilder.buildMessage(isoMsg,
					STTrading.this);
			RequestTransBean reqBean = new RequestTransBean();
			reqBean.field5 = AppContext.getTfjDeviceUid();
			reqBean.loginKey = AppContext.getLkValue();
			reqBean.macKey = AppContext.getMkValue();
			reqBean.operatorCode = AppContext.getOcValue();
			reqBean.setData(b);
			TransHandler transHandler = new TransHandler();
			// Holds the start timestamp only until the send returns, then it is replaced by the
			// round-trip duration in milliseconds.
			AppContext.tradeElapsedTime = System.currentTimeMillis();
			ResponseTransBean resBean = transHandler.send(reqBean);
			AppContext.tradeElapsedTime = System.currentTimeMillis()
					- AppContext.tradeElapsedTime ;
			// The outer code is the transport result. "00" means a reply message came back, and
			// the parsed ISO response code then decides the screen.
			if ("00".equals(resBean.responseCode)) {
				UnionPayBean unionPayBean = Iso8583Parser
						.parse(resBean.msg8583,
								STTrading.this);
				responseCode = unionPayBean.responseCode;
				authRemark = unionPayBean.icSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.tradeSucceeded = true;
					settlementDate = unionPayBean.getDateSettlement();
					// Missing values are replaced with fixed strings, so the uniqueSrc extra built
					// in goToSign never contains "null".
					if (settlementDate == null) {
						settlementDate = "1111";
					}
					retrievalReferenceNumber = unionPayBean
							.getRetrievalReferenceNumber();
					if (retrievalReferenceNumber == null) {
						retrievalReferenceNumber = "203671381757";
					}
					MessageSender.sendMessage(handler, MSG_SIGN_TRANSACTION);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					MessageSender.sendMessage(handler, MSG_THIRD_VERIFY, unionPayBean);
				} else if ("A0".equals(responseCode)) {
					startActivity(new Intent(STTrading.this,
							InitializationDralero.class));
					this.finish();
				} else if (needsReinit(unionPayBean.errMsg)) {
					startActivity(new Intent(STTrading.this,
							InitializationDralero.class));
					this.finish();
				} else {
					// Without an error text the message is looked up by response code. With one, a
					// code is parsed from the text and looked up in paramMap first, falling back
					// to the response-code lookup when paramMap has nothing.
					if (TextUtils.isEmpty(unionPayBean.errMsg)) {
						errorCode = responseCode;
						AppLog.d("resBean.errMsg---NULL--" + responseCode);
						String msg = AppContext.appRouter
								.getErrorMessage(responseCode,
										ErrorCategory.TRANS);
						AppLog.d("errorMsg--" + msg);
						MessageSender.sendMessage(handler, MSG_SERVER_ERROR, msg);
					} else {
						errorCode = CommonUtils.parseErrorCode(unionPayBean.errMsg);
						String errorMsg = AppContext.paramMap.get(errorCode);
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg =AppContext.appRouter
								.getErrorMessage(responseCode,
										ErrorCategory.TRANS);
						}
						AppLog.e("transErrCode---" + errorCode);
						MessageSender.sendMessage(handler, MSG_SERVER_ERROR, errorMsg);
					}

				}
			} else if("01".equals(resBean.responseCode)||"02".equals(resBean.responseCode)){
				AppLog.e("Trading-0");
				MessageSender.sendMessage(handler, MSG_SERVER_ERROR,getString(R.string.error_phone_mac));
			} else if ("08".equals(resBean.responseCode)) {
				startActivity(new Intent(STTrading.this,
						InitializationDralero.class));
				this.finish();
			} else {
				// errorCode takes the field responseCode, which is still "99" here unless an
				// earlier reply set it.
				if (TextUtils.isEmpty(resBean.errorMsg)) {
					errorCode = responseCode;
					AppLog.d("resBean.errMsg---NULL--" + responseCode);
					String msg = AppContext.appRouter
							.getErrorMessage(responseCode, ErrorCategory.TRANS);
					AppLog.d("errorMsg--" + msg);
					MessageSender.sendMessage(handler, MSG_SERVER_ERROR, msg);
				} else {
					errorCode = CommonUtils.parseErrorCode(resBean.errorMsg );
					String errorMsg = AppContext.paramMap.get(errorCode);
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = AppContext.appRouter
								.getErrorMessage(responseCode, ErrorCategory.TRANS);
					}
					AppLog.e("transErrCode---" + errorCode);
					MessageSender.sendMessage(handler, MSG_SERVER_ERROR, errorMsg);
				}
			}
		}  catch (SocketCoreException e) {
			AppLog.e("Trading-2", e);
			MessageSender.sendMessage(handler, MSG_SERVER_TIMEOUT);
		}  catch (ItemIndexException e) {
			AppLog.e("Trading-3", e);
			if (1 == e.index) {
				MessageSender.sendMessage(handler, MSG_MAC_MATCH);
			} else {
				MessageSender.sendMessage(handler, MSG_MAC_8583);
			}
		} catch (Exception e) {
			AppLog.e("Trading-4", e);
			MessageSender.sendMessage(handler, MSG_SERVER_ERROR,getString(R.string.error_other_code));
		} 
	}

	/**
	 * 持卡人验证
	 * 
	 * @param unionPay
	 */
	private void startCardholderVerify(UnionPayBean unionPay) {
		// C1 and C2 come from the purchase reply, while C3 and "00" arrive through the identity
		// reply. C2 and C3 decode the reply's cardholder ID check value into transData, and a
		// decode failure shows ":E67" without opening the screen.
		if ("C1".equals(responseCode)) {
			transData.clearFields();
		}
		if ("C2".equals(responseCode)) {
			String field55 = unionPay.getCardholderIDCheck();
			if (!transData.decodeField51(field55)) {
				MessageSender.sendMessage(handler, MSG_SERVER_ERROR, ":E67");
				return;
			}
			// This processing-code value is sent by the next identity request. It differs from the
			// "170809" used by restartIdRecognize.
			transData.cvv2 = "000809";
			transData.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			String field55 = unionPay.getCardholderIDCheck();
			if (!transData.decodeField51(field55)) {
				MessageSender.sendMessage(handler, MSG_SERVER_ERROR, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			transData.setCheckCode("");
		}
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transData);
		// Request code 144 is the one onActivityResult matches.
		startActivityForResult(intent, 144);

	}

	/**
	 * An empty message is replaced with a failure text ending in errorCode, or "server err" when
	 * errorCode is empty as well. The countdown widgets are then hidden and the failure layout
	 * with the continue button is shown.
	 */
	private void showError(String msg) {
		if (TextUtils.isEmpty(msg)) {
			if (TextUtils.isEmpty(errorCode)) {
				msg = "交易失败 ："+"server err";
			}else{
				msg = "交易失败 ："+errorCode;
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
		continueButton
				.setText(R.string.btn_continue_swipe);

		failLabel.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(msg);
	}

	/**
	 * Returns true only for six fixed error codes; null or empty input returns false.
	 */
	private boolean needsReinit(String code) {
		return !TextUtils.isEmpty(code)
				&& ("000035".equals(code) || "000038".equals(code)
						|| "000015".equals(code) || "000016".equals(code)
						|| "000037".equals(code) || "000105".equals(code));
	}

	/**
	 * First device call sends the encoded response code and authorization data. A null result or
	 * an error goes straight to signing. Otherwise the hex result is kept, buildField55 repacks
	 * it, and a second device call ends the flow through either of its callbacks.
	 */
	private void startEmvAuthorization() {
		AppContext.draleroApi.a(
				CommonUtils.encodeResponseCode(responseCode),
				CommonUtils.encodeAuthData(authRemark), new com.dralero.c.b() {

					@Override
					public void b(byte[] data) {
						if (data == null) {
							MessageSender.sendMessage(handler, MSG_PBOC_AFTER);
						} else {
							pbocAuthResult = IsoUtils.bytesToHex(data);
							AppLog.d("PBOC二次授权结果：" + pbocAuthResult);
							field55 = buildField55();
							AppContext.draleroApi.a(0,
									new com.dralero.c.b() {
										@Override
										public void a(int code, String errMsg) {
											AppLog.d("二次授权结束err："
													+ code + errMsg);
											MessageSender.sendMessage(handler,
													MSG_PBOC_AFTER);
										}

										@Override
										public void g() {
											AppLog.d("emv end..");
											MessageSender
													.sendMessage(handler,
															MSG_PBOC_AFTER);
										}
									});
						}
					}

					@Override
					public void a(int code, String errMsg) {
						MessageSender.sendMessage(handler, MSG_PBOC_AFTER);
					}
				});
	}

	/**
	 * The uniqueSrc extra joins settlement date and reference number; "1111" plus a 12-digit
	 * reference gives a 16-character string. Only chip cards pass field55, and this activity
	 * finishes after the start.
	 */
	private void goToSign() {
		AppContext.firstRunFlag = true;

		Intent intent = new Intent(STTrading.this, STSign.class);
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			intent.putExtra("field55ForSign", field55);
		}
		intent.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (timer != null) {
			timer.cancel();
		}
		startActivity(intent);
		this.finish();
	}

	/**
	 * Parses pbocAuthResult into a tag map and writes nine tags in a fixed order. Each tag carries
	 * a fixed hex length byte and its value, or a zero length when the tag is absent, so the
	 * output always lists all nine tags.
	 */
	private String buildField55() {
		String field55 = "";
		try {
			StringBuilder sbBuilder = new StringBuilder();
			Map<String, TlvEntry2> tlvEntry2Map = TlvParser2.parseToMap(pbocAuthResult);
			TlvEntry2 field = tlvEntry2Map.get("9F26");
			if (field != null) {
				sbBuilder.append("9F2608").append(field.getValue());
			} else {
				sbBuilder.append("9F2600");
			}
			field = tlvEntry2Map.get("95");
			if (field != null) {
				sbBuilder.append("9505").append(field.getValue());
			} else {
				sbBuilder.append("9500");
			}
			field = tlvEntry2Map.get("4F");
			if (field != null) {

				// The 4F value's characters are turned into hex, so its length is recomputed. A
				// 4-character value becomes 8 hex digits, giving length "04".
				field55 = IsoUtils.bytesToHex(field.getValue().getBytes());
				String lenHex = IsoUtils.padLeftZeros(
						Integer.toHexString(field55.length() / 2).toUpperCase(), 2);
				sbBuilder.append("4F").append(lenHex).append(field55);
			} else {
				sbBuilder.append("4F00");
			}
			field = tlvEntry2Map.get("5F34");
			field55 = field != null ? field.getValue() : null;
			if (field55 != null) {
				// 5F34 is left-padded to four characters, so "1" becomes "0001" under the fixed
				// length 02.
				field55 = IsoUtils.padLeftZeros(field55, 4);
				sbBuilder.append("5F3402").append(field55);
			} else {
				sbBuilder.append("5F3400");
			}
			field = tlvEntry2Map.get("9B");
			field55 = field != null ? field.getValue() : null;
			if (field55 != null) {
				sbBuilder.append("9B02").append(field55);
			} else {
				sbBuilder.append("9B00");
			}
			field = tlvEntry2Map.get("9F36");
			if (field != null) {
				sbBuilder.append("9F3602").append(field.getValue());
			} else {
				sbBuilder.append("9F3600");
			}
			field = tlvEntry2Map.get("82");
			if (field != null) {
				sbBuilder.append("8202").append(field.getValue());
			} else {
				sbBuilder.append("8200");
			}
			field = tlvEntry2Map.get("9F37");
			if (field != null) {
				sbBuilder.append("9F3704").append(field.getValue());
			} else {
				sbBuilder.append("9F3700");
			}
			field = tlvEntry2Map.get("50");
			if (field != null) {
				field55 = field.getValue();
				// 长度按字节计，奇数位向上取整
				int len = field55.length();
				if ((len % 2) == 0) {
					len = len / 2;
				} else {
					len = len / 2 + 1;
				}

				// A 10-character value gives "05"; 7 characters round up to 4 and give "04".
				String lenHex = IsoUtils.padLeftZeros(Integer.toHexString(len).toUpperCase(), 2);
				sbBuilder.append("50").append(lenHex).append(field55);
			} else {
				sbBuilder.append("5000");
			}
			field55 = sbBuilder.toString();
		} catch (Exception e) {
			// Any parse or format failure yields an empty string, so STSign then receives ""
			// instead of null.
			field55 = "";
			AppLog.e("TC value error data:" + pbocAuthResult);
		}
		AppLog.d("field55 for sign:" + field55);
		return field55;
	}
	
	

	/**
	 * The continue button is the only view given a click listener; onClick sends it to
	 * ConsumeScreen.
	 */
	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		continueButton.setOnClickListener(this);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);

	}

	/**
	 * Result 256 stores the screen's answers: mode 2 stores only the check code, other modes store
	 * the remaining four fields. Then an identity request follows. Result 1280 shows an input
	 * error, and 1024 restarts the request with a different processing code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (transData.mode == 2) {
					transData.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					transData.setCvv2(data.getStringExtra("cvv2"));
					transData.setValidDate(data.getStringExtra("validDate"));
					transData.setIdCardNo(data.getStringExtra("IDCardNo"));
					transData.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				MessageSender.sendMessage(handler, MSG_DO_AFTER);
			} else if (1280 == resultCode) {
				MessageSender.sendMessage(handler, MSG_SERVER_ERROR,
						getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				MessageSender.sendMessage(handler, MSG_DO_AFTER, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * "170809" is sent as the processing code, and a "00" reply to it returns to verification
	 * instead of signing.
	 */
	private void restartIdRecognize() {
		transData.cvv2 = "170809";
		startIdRecognize();
	}

	/**
	 * Same network and device checks as startTrading, but without the location check. Unhandled
	 * exceptions show ":E68".
	 */
	private void startIdRecognize() {
		if (CommonUtils.isNetworkAvailable(STTrading.this)) {
			if (CommonUtils.isDeviceConnected(DeviceModel.C821)) {
				timer = new TradeTimer(1 * 60 * 1000, 1000);
				timer.start();
				tradingInProgress = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendIdRecognizeRequest();
						} catch (Exception e) {
							MessageSender.sendMessage(handler, MSG_SERVER_ERROR, ":E68");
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
	 * 二次验证
	 */
	private void sendIdRecognizeRequest() {
		
			// Rebuilds an identity message mostly from transData, so it depends on fillTransData
			// and onActivityResult having run first. Terminal ability is "6" here against "5" in
			// the purchase.
			Iso8583Message isoMsg = new Iso8583Message();
			UnionPayBean unionPay = new UnionPayBean();
			isoMsg.setIsoData(TransType.ID_RECOGNIZE);
			unionPay.setPan(AppContext.deviceSerialFlag);
			unionPay.setProcessCode(transData.cvv2);
			unionPay.setAmount(transData.validDate);
			unionPay.setSystemsTraceAuditNumber(transData.idCardNo);

			unionPay.setDateExpiration(AppContext.deviceBindFlag);
			unionPay.setPosConditionCode("00");
			unionPay.setRetrievalReferenceNumber(transData.checkCode);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getSecurityCode());
			// transData's encoding of the verification answers fills the same cardholder ID check
			// field that carries the TLV data in a purchase.
			unionPay.setCardholderIDCheck(transData.encodeField55());

			unionPay.setMsgTypeCode("22");
			unionPay.setBatchNo(transData.phoneNo);
			unionPay.setTerminalAbility("6");
			unionPay.setCardConditionCode("0");
			unionPay.setOperator("01 ");

			unionPay.setCustomField632(AppContext.getLoginDate());
			isoMsg.setUnionPay(unionPay);
			try {
				byte[] b = MessageBuilder.buildMessage(isoMsg,
						STTrading.this);
				RequestTransBean reqBean = new RequestTransBean();
				reqBean.field5 = AppContext.getTfjDeviceUid();
				reqBean.loginKey = AppContext.getLkValue();
				reqBean.macKey = AppContext.getMkValue();
				reqBean.operatorCode = AppContext.getOcValue();
				reqBean.setData(b);
				TransHandler transHandler = new TransHandler();
				AppContext.tradeElapsedTime = System.currentTimeMillis();
				ResponseTransBean resBean = transHandler.send(reqBean);
				AppContext.tradeElapsedTime = System.currentTimeMillis()
						- AppContext.tradeElapsedTime ;
				if ("00".equals(resBean.responseCode)) {
					UnionPayBean unionPayBean = Iso8583Parser
							.parse(resBean.msg8583,
									STTrading.this);
					responseCode = unionPayBean.responseCode;
					authRemark = unionPayBean.icSystemRelated;
					// A "00" reply signs the trade, unless the processing code was "170809", which
					// sends the reply back through verification.
					if ("00".equals(responseCode)) {
						if ("170809".equals(transData.cvv2)) {
							MessageSender.sendMessage(handler, MSG_THIRD_VERIFY,
									unionPayBean);
						} else {
							settlementDate = unionPayBean.getDateSettlement();
							if (settlementDate == null) {
								settlementDate = "1111";
							}
							retrievalReferenceNumber = unionPayBean
									.getRetrievalReferenceNumber();
							if (retrievalReferenceNumber == null) {
								retrievalReferenceNumber = "203671381757";
							}
							MessageSender.sendMessage(handler, MSG_SIGN_TRANSACTION);
						}
					} else if ("C2".equals(responseCode)
							|| "C3".equals(responseCode)) {
						MessageSender.sendMessage(handler, MSG_THIRD_VERIFY, unionPayBean);
					} else {
						String msg = AppContext.appRouter
								.getErrorMessage(responseCode, ErrorCategory.TRANS);
						AppLog.d("debug-98 errorMsg:" + msg);
						MessageSender.sendMessage(handler, MSG_SERVER_ERROR, msg);
					}
				} else if("01".equals(resBean.responseCode)||"02".equals(resBean.responseCode)){
					AppLog.e("Trading-0");
					MessageSender.sendMessage(handler, MSG_SERVER_ERROR,getString(R.string.error_phone_mac));
				} else if (!"08".equals(resBean.responseCode)) {
					// 08 时不另行处理
					AppLog.e("Trading-1");
					MessageSender.sendMessage(handler, MSG_SERVER_ERROR,
							getString(R.string.error_other_code));
				}
			}  catch (SocketCoreException e) {
				AppLog.e("Trading-2", e);
				MessageSender.sendMessage(handler, MSG_SERVER_TIMEOUT);
			}  catch (ItemIndexException e) {
				AppLog.e("Trading-3", e);
				if (1 == e.index) {
					MessageSender.sendMessage(handler, MSG_MAC_MATCH);
				} else {
					MessageSender.sendMessage(handler, MSG_MAC_8583);
				}
			} catch (Exception e) {
				AppLog.e("Trading-4", e);
				MessageSender.sendMessage(handler, MSG_SERVER_ERROR,
						getString(R.string.error_other_code));
			} 
	
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(STTrading.this, ConsumeScreen.class));
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		if(TextUtils.isEmpty(AppContext.getLoginDate().trim())){
			requestLocation();
		}else{
			startTrading();
		}
	}

	@Override
	protected void onDestroy() {

		handler = null;
		super.onDestroy();
	}

	/**
	 * Volume keys are swallowed. Back shows a "trading" toast while a request is in flight, and
	 * otherwise returns to ConsumeScreen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 音量键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// 退出键
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (tradingInProgress) {
				CommonUtils.showToast(STTrading.this, getString(R.string.trading));
			} else {
				startActivity(new Intent(STTrading.this, ConsumeScreen.class));
				this.finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Asks the device to compute a MAC over the encoded data. The callback stores the text in mac,
	 * and this thread polls every 200 ms for up to 101 counted rounds, about 20 seconds. If no new
	 * value arrives, the previous MAC (null at first) is returned.
	 */
	@Override
	public String convert(String data) {
		AppContext.draleroApi.d(0,
				com.dralero.mpos.b.d.a(data),
				new com.dralero.c.b() {
					@Override
					public void a(int errorCode, String errorMessage) {
						AppLog.d("计算mac失败:" + errorCode + ","
								+ errorMessage);
					}

					@Override
					public void a(byte[] bs) {
						try {
							mac = new String(bs, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppLog.d("get mac:" + mac);
					}
				});
		// 轮询等待设备回调给出新的 mac，被中断的一轮不计次数
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLog.d("sleep oldMac" + mac + ",mac:"
						+ lastMac);
				// A result is recognized only when it differs from lastMac. That value then
				// becomes lastMac and is returned.
				if ((mac != null) && (!mac.equals(lastMac))) {
					lastMac = mac;
					break;
				}
			} catch (InterruptedException ex) {
				continue;
			}
			i++;
		}
		AppLog.d("generate mac: " + lastMac);

		return lastMac;
	}

	/**
	 * lastMac persists across convert calls as the last returned MAC; mac is written by the device
	 * callback.
	 */
	private String lastMac = null;
	private String mac = null;

	/**
	 * With GPS off, a modal dialog's only button closes the activity. Otherwise a progress dialog
	 * waits for a fix, and its cancel button stops tracking and closes the activity through
	 * gpsHandler.
	 */
	private void requestLocation() {

		if (!Settings.Secure.isLocationProviderEnabled(getContentResolver(),
				"gps")) {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.location_title)).setMessage(getResources().getString(R.string.location_gps_tip))
					.setPositiveButton(getResources().getString(R.string.gps_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
										STTrading.this.finish();
								}
							}).show();
		} else {

				final LocationData locationData=new LocationData();
				final Handler gpsHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 10000:
						case 10001:
							try {
								// Errors from stopping tracking are ignored, and finally still
								// closes the activity.
								locationService.stopTracking();
							} catch (Exception e) {
							} finally {
								STTrading.this.finish();
							}
							break;
						}
					}
				};
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setTitle(getResources()
						.getString(R.string.location_title));
				dialog.setMessage(getResources().getString(
						R.string.location_ing));
				String btnStr = getResources().getString(R.string.btn_cancel);
				dialog.setCancelable(false);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnStr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Message msg = new Message();
								msg.what = 10000;
								gpsHandler.sendMessage(msg);
							}
						});
				dialog.show();
				locationService = new LocationHelper(this, new LocationCallback()
				{
					@SuppressLint("DefaultLocale")
					@Override
					public void onLocationReceived()
					{
						dialog.dismiss();
						SharedPreferences sharedPreferences=getSharedPreferences("lefulocation", MODE_PRIVATE); 
						String latitude = sharedPreferences.getString("latitude", "");
						String longitude = sharedPreferences.getString("longitude", "");
						String islocation=sharedPreferences.getString("islocation", "");
						// The stored "islocation" value "y" marks a fresh fix, and it is cleared
						// so a later request waits for a new one.
						if(islocation.equals("y")){
							// Latitude and longitude are swapped into locationData here and
							// swapped back when parsed, so "31.2304" and "121.4737" give
							// "T31.23040|121.47370".
							locationData.longitude=latitude;
							locationData.latitude=longitude;
							locationService.saveLocationPref("islocation", "");
							
							double latitude2 = Double.parseDouble(locationData.longitude);
							double longitude2 = Double.parseDouble(locationData.latitude);
							String latlng = "T" + String.format("%.5f", latitude2)
								+ "|" + String.format("%.5f", longitude2); 
							AppLog.d("## latitude,lontitude: " + latlng);
							AppContext.saveLocation(STTrading.this, latlng);
							 // Saving the location before posting MSG_SERVER_STOP lets
							 // startTrading pass its location check.
							 MessageSender.sendMessage(handler, MSG_SERVER_STOP);
							
						}else{
							new AlertDialog.Builder(STTrading.this)
								.setCancelable(false)
								.setTitle(getResources().getString(R.string.location_title))
								.setMessage(getResources().getString(R.string.location_failture))
								.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Dismissing the failure dialog only clears
										// tradingInProgress so the back key can leave; no retry is
										// started.
										tradingInProgress = false;
									}
								}).show();
						}
					}
				});
		}
	}
}
