/*
 * Runs one card purchase for the MF card reader and walks it to the signature screen or to an
 * error screen. onCreate first gets a location if none is stored. It then starts a worker thread
 * that builds an ISO 8583 purchase, sends it through TransHandler and posts the outcome to
 * messageHandler, which makes every screen change on the main thread. An approval opens MFSign;
 * for IC cards the reader first processes the issuer's online data and a field 55 string is built
 * for signing. C1/C2 answers open TransCardHolderVerify, whose result drives an
 * identity-recognition request that reports back through the same handler. Fields such as
 * authRespCode, onlineData, settlementDate, retrievalRef and transDataHolder are written on worker
 * threads and read later on the main thread.
 */
package com.jalsafen.zyt.mf;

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

import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
import com.mf.mpos.lefu.PBOCStopListener;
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
 * 交易页面
 */
public class MFTrading extends Activity implements View.OnClickListener, TextConverter {

	/**
	 * Message codes handled by messageHandler's switch; every value here must stay distinct or one
	 * case would swallow another.
	 */
	private static final int NET_ERROR = 0xffffff38;

	private static final int MAC_PHONE = 0xfffffda8;

	private static final int MAC8583 = 0xfffffd44;

	private static final int TRADING_ERROR = 0xffffff9c;

	private static final int SHOW_ERROR = 0xffffff9b;

	private static final int TRADING_SUCCESS = 0x32;

	private static final int COMPLETE_TRANS = 0x64;

	private static final int START_IDCHECK = 0x3c;

	/**
	 * Posted once the reader's online-data step has ended, with or without errors, so the
	 * signature screen can open.
	 */
	private static final int MF_OPENSIGN = 300;

	/**
	 * Posted after a location fix is saved, to start the purchase from the main thread.
	 */
	private static final int MF_TRADING = 800;

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;

	private TextView secondView;
	private TextView secondLabelView;
	private TextView failLabelView;
	private TextView failReasonView;
	private Button continueButton;
	private String retrievalRef;
	private String settlementDate;
	/**
	 * Replaced by the response code of each parsed 8583 reply. In sendPurchase's branch for
	 * unknown transport codes it is used as the error lookup key without being set by that call,
	 * so the key is this initial value or the one from an earlier reply.
	 */
	private String authRespCode = "99";
	/**
	 * Response field taken as icSystemRelated and handed back to the reader by continueAfterAuth
	 * for IC cards.
	 */
	private String onlineData;
	/**
	 * Hex of the IC data the reader returns after online processing; buildField55 parses it, so it
	 * must be set first.
	 */
	private String icCardDataHex;
	/**
	 * Passed to MFSign only for IC cards; stays null if the reader returned no IC data or failed.
	 */
	private String field55ForSign;
	private TradeTimeoutTimer timeoutTimer;
	/**
	 * Starts true so the back key is blocked even while the location dialog runs; most handler
	 * messages and error screens clear it.
	 */
	private boolean tradingInProgress = true;
	/**
	 * Error code kept so showError can name it when it is given an empty message.
	 */
	private String transErrCode;
	private LocationHelper locationHelper;

	/** mac计算结果 **/
	private String macResult = null;
	/** 最终mac计算结果返回值 */
	private String lastMac = null;


	/**
	 * 交易过程中的传递参数
	 */
	private CardSecurityData transDataHolder = new CardSecurityData();

	/**
	 * Built on the main thread when the activity is created, so every case below runs on the UI
	 * thread; worker threads reach the screen only by posting here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared for every message so the back key works once any outcome arrives;
			// startTrading and startIdCheck set it again when they start a new request.
			tradingInProgress = false;
			switch (msg.what) {
			case TRADING_ERROR:
				// 获取8583交易失败
				cancelWithError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case NET_ERROR:
				// 网络错误
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case MAC_PHONE:
				// 计算手机MAC失败
				showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC8583:
				// 校验8583mac失败
				showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			// Approved with further checks needed: stop the countdown, copy the reply into
			// transDataHolder, then open the verification screen or fail on bad data.
			case TRADING_SUCCESS:
				onTradeAccepted();
				UnionPayBean bean = (UnionPayBean) msg.obj;
				fillTransData(bean);
				// 判断00或者C2或者C3 进行持卡人验证
				openCardHolderVerify(bean);
				break;
			case SHOW_ERROR:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case COMPLETE_TRANS:
				// Counts one completed transaction per approval that reaches the signature step.
				AppContext.transCount++;
				continueAfterAuth();
				break;
			case START_IDCHECK:
				// 重新输入持卡人相关信息
				if (msg.arg1 == 1024) {
					// onActivityResult posts this with 1024 when the verification screen returns
					// that code, which marks a failed check to be resent with another processing
					// code.
					retryWithIdCheck();
				} else {
					startIdCheck();
				}
				break;
			case MF_TRADING:
				startTrading();
				break;

			case MF_OPENSIGN:
				openSign();
				break;
			}

		}
	};

	/**
	 * 交易前的检查
	 */
	private void startTrading() {
		// Checks run in order: network, then reader, then the stored login location; the first
		// failure shows an error. A bad location instead toasts and finishes.
		if (CommonUtils.isNetworkConnected(MFTrading.this)) {
			if (CommonUtils.isDeviceReady(DeviceModel.MF)) {
				// 交易超时
				timeoutTimer = new TradeTimeoutTimer(60000, 1000);
				timeoutTimer.start();
				tradingInProgress = true;
				if (CommonUtils.isLoginDateValid(AppContext.getLocation())) {

					// The send blocks on the network and on convert's MAC polling, so it runs off
					// the main thread; any exception that escapes is shown as the code ":mfE45".
					new Thread() {
						public void run() {
							try {
								sendPurchase();
							} catch (Exception e) {
								MessageSender.sendMessage(messageHandler, TRADING_ERROR, ":mfE45");
							}

						};

					}.start();
				} else {
					tradingInProgress = false;
					// 位置未知
					CommonUtils.showToast(this, getString(R.string.location_failed_tip));
					finish();
				}
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}

	}

	/**
	 * 交易完成，处理电子签名数据
	 */
	private void processOnlineData(PBOCOnlineData pbocOnlineData) {
		// Each path below ends in MF_OPENSIGN, so the signature screen opens even if the reader
		// reports an error. Field 55 is built only when IC data comes back, and the reader's PBOC
		// flow is stopped after that.
		AppContext.mfApi.MfonlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {

			@Override
			public void onError(int errorNo, String msg) {
				MessageSender.sendMessage(messageHandler, MF_OPENSIGN);
			}

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
				byte[] IcData = onlineDataProcessResult.getICCardData();
				if (IcData == null) {
					MessageSender.sendMessage(messageHandler, MF_OPENSIGN);
				} else {

					// Set before buildField55, which reads this field rather than taking an
					// argument.
					icCardDataHex = IsoUtils.bytesToHex(IcData);
					field55ForSign = buildField55();
					AppContext.mfApi.MfPBOCStop(new PBOCStopListener() {

						@Override
						public void onPBOCStopSuccess() {
							// 关闭pboc流程成功
							MessageSender.sendMessage(messageHandler, MF_OPENSIGN);
						}

						@Override
						public void onError(int errorNo, String msg) {
							// 错误信息
							MessageSender.sendMessage(messageHandler, MF_OPENSIGN);
						}
					});

				}
			}
		});

	}

	/**
	 * Keys, track 2 and PIN are written as asterisks rather than read, so their values never reach
	 * the log; the other values come from AppContext and the request.
	 */
	private void logRequest(RequestTransBean req) {
		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:" + req.operatorCode);
		sb.append("  requestTransBean.macKey : ***");
		sb.append(" requestTransBean.loginKey ***");
		sb.append(" requestTransBean.field5 " + req.field5);
		sb.append(" .idNoForCCPB " + AppContext.idNo);
		sb.append(" .batchNo " + AppContext.batchNo);
		sb.append(" .creditCardNoField48 " + AppContext.deviceStatusFlag);
		sb.append(" .getStoreCode " + AppContext.getStoreCode());
		sb.append(" .getTerminalCode " + AppContext.getTerminalCode());
		sb.append(" .track2Data ***");
		sb.append(" .systemTrackingNumber " + AppContext.traceNo);
		sb.append(" .amount " + AppContext.transAmount);
		sb.append(" .field55 " + AppContext.deviceTypeFlag);
		sb.append(" .panSerial " + AppContext.deviceReadyFlag);
		sb.append(" .validity " + AppContext.deviceBindFlag);
		sb.append(" .pinBlock ***");
		AppLog.debug("+++++++++++++++++++" + sb.toString());
	}

	/**
	 * 根据消费的返回值，填充交易数据
	 */
	private void fillTransData(UnionPayBean bean) {
		// sendIdRecognize reads these values back from the same fields as amount, batch, retrieval
		// reference and trace number, so the field names do not describe what is stored in them.
		transDataHolder.validDate = bean.amount;
		transDataHolder.phoneNo = bean.batchNo;
		transDataHolder.checkCode = bean.retrievalReferenceNumber;
		transDataHolder.idCardNo = bean.systemsTraceAuditNumber;
		// Used as the processing code of the next identity request; openCardHolderVerify and
		// retryWithIdCheck may replace it.
		transDataHolder.cvv2 = "000909";
		// Applied only when the value sent as expiration date is non-empty; CardSecurityData
		// decides what the setter stores.
		if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
			transDataHolder.setValidDate(AppContext.deviceBindFlag);
		}
	}

	/**
	 * 发送消费
	 */
	private void sendPurchase() {

		Iso8583Message iso8583Message = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		// Each purchase builds its message from scratch out of AppContext values gathered earlier
		// while the card was read.
		iso8583Message.setIsoData(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.transAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		// A PIN value of sixteen F characters means no PIN: only the entry mode changes (022, or
		// 052 for IC) and no PIN or security info is set. Any other value is sent as the PIN with
		// entry mode 021 or 051.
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
			// The IC path also sends PAN, expiry, card sequence, IC data and terminal flags; the
			// magnetic path relies on the track 2 set below for both.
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
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");

		// 设备型号
		String phoneModel = Build.MODEL; // 手机型号

		// Builds the DF53 text as "Android|model|version|TTF", with "OTHER" in place of an empty
		// Build.MODEL.
		StringBuffer sb = new StringBuffer();
		// 手机操作系统
		sb.append("Android");
		sb.append("|");

		AppLog.debug("VIP标识----" + AppContext.getVipFlag());
		// The three branches differ only in tag order and the DF42 fallback. For "S" and "Y",
		// index 0 holds DF42 (product type, else GPS device info, else the flag letter itself), 1
		// holds DF52, 2 holds DF53 and 3 holds DF40 when both GPS strings are set.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			TlvEntry[] entry = null;

			String gps = AppContext.getGpsInfo();
			String gpsDev = AppContext.getGpsDeviceInfo();

			// The 4-slot array is used only when both GPS strings are present; otherwise there is
			// no DF40 and the array holds 3.
			if (!TextUtils.isEmpty(gps) && !TextUtils.isEmpty(gpsDev)) {
				entry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", gpsDev.getBytes());
				}
				entry[3] = new TlvEntry("DF40", gps.getBytes());
			} else {
				entry = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", "S".getBytes());
				}

			}

			// Device UID encoded with the platform's default charset, like every other tag value
			// here.
			entry[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());

			// APP版本
			String appVersion = AppContext.appVersionName;
			if (!TextUtils.isEmpty(phoneModel)) {
				sb.append(phoneModel + "|" + appVersion);
			} else {
				sb.append("OTHER" + "|" + appVersion);
			}
			sb.append("|TTF");
			// 标识
			entry[2] = new TlvEntry("DF53", sb.toString().getBytes());
			// The encoder writes the entries in array order; the hex of that TLV block is sent as
			// the cardholder-check field.
			byte[] bytes1 = new TlvEncoder().encode(entry);
			String field97_1 = IsoUtils.bytesToHex(bytes1);
			unionPayBean.setCardholderIDCheck(field97_1);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			TlvEntry[] entry = null;

			String gps = AppContext.getGpsInfo();
			String gpsDev = AppContext.getGpsDeviceInfo();

			if (!TextUtils.isEmpty(gps) && !TextUtils.isEmpty(gpsDev)) {
				entry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", gpsDev.getBytes());
				}
				entry[3] = new TlvEntry("DF40", gps.getBytes());
			} else {
				entry = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[0] = new TlvEntry("DF42", "Y".getBytes());
				}

			}

			entry[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());

			// APP版本
			String appVersion = AppContext.appVersionName;
			if (!TextUtils.isEmpty(phoneModel)) {
				sb.append(phoneModel + "|" + appVersion);
			} else {
				sb.append("OTHER" + "|" + appVersion);
			}
			sb.append("|TTF");
			// 标识
			entry[2] = new TlvEntry("DF53", sb.toString().getBytes());
			byte[] bytes1 = new TlvEncoder().encode(entry);
			String field97_1 = IsoUtils.bytesToHex(bytes1);
			unionPayBean.setCardholderIDCheck(field97_1);
		} else {
			// For any other VIP flag DF52 and DF53 come first. DF42 is added at index 2 only when
			// GPS data or a product type exists, and with neither the array holds just the two
			// entries.
			TlvEntry[] entry = null;
			String gps = AppContext.getGpsInfo();
			String gpsDev = AppContext.getGpsDeviceInfo();

			if (!TextUtils.isEmpty(gps) && !TextUtils.isEmpty(gpsDev)) {
				entry = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					entry[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					entry[2] = new TlvEntry("DF42", gpsDev.getBytes());
				}
				entry[3] = new TlvEntry("DF40", gps.getBytes());
			} else if (!TextUtils.isEmpty(AppContext.getProductType())) {
				entry = new TlvEntry[3];
				entry[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
			} else {
				// No GPS and no product type: only DF52 and DF53 are sent.
				entry = new TlvEntry[2];
			}

			entry[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());

			// APP版本
			String appVersion = AppContext.appVersionName;
			if (!TextUtils.isEmpty(phoneModel)) {
				sb.append(phoneModel + "|" + appVersion);
			} else {
				sb.append("OTHER" + "|" + appVersion);
			}
			sb.append("|TTF");
			// 标识
			entry[1] = new TlvEntry("DF53", sb.toString().getBytes());

			byte[] bytes1 = new TlvEncoder().encode(entry);
			String field97_1 = IsoUtils.bytesToHex(bytes1);
			unionPayBean.setCardholderIDCheck(field97_1);
		}

		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		// 操作员号
		unionPayBean.setOperator("01 ");
		// The location string saved as "T" + latitude + "|" + longitude, either by checkLocation
		// or at login.
		unionPayBean.setCustomField632(AppContext.getLocation());
		iso8583Message.setUnionPay(unionPayBean);
		try {
			// This activity is the TextConverter for building and parsing; its convert computes
			// MACs on the reader and blocks while it waits.
			byte[] message = MessageBuilder.buildMessage(iso8583Message, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = (AppContext.getTfjDeviceUid());
			requestTransBean.loginKey = (AppContext.getLoginKey());
			requestTransBean.macKey = (AppContext.getMacKey());
			requestTransBean.operatorCode = (AppContext.getOperatorCode());
			// Its return value is dropped; the call only logs the message's hex length.
			bytesToHex(message);
			requestTransBean.setData(message);
			logRequest(requestTransBean);
			TransHandler handler = new TransHandler();
			AppContext.transTime = System.currentTimeMillis();
			// 发送数据
			ResponseTransBean responseBean = handler.send(requestTransBean);
			// transTime first holds the start time and is then replaced by the round-trip length
			// in milliseconds.
			AppContext.transTime = System.currentTimeMillis() - AppContext.transTime;
			// 响应
			if ("00".equals(responseBean.responseCode)) {

				// Transport "00" only means a reply arrived; the 8583 response code inside decides
				// the outcome.
				UnionPayBean resBean = Iso8583Parser.parse(responseBean.msg8583, this);
				bytesToHex(responseBean.msg8583);

				authRespCode = resBean.responseCode;
				onlineData = resBean.icSystemRelated;
				// On approval the settlement date and retrieval reference get fixed fallbacks when
				// missing, because openSign joins them into the unique source string.
				if ("00".equals(authRespCode)) {
					AppContext.tradeSucceeded = true;
					settlementDate = resBean.getDateSettlement();
					settlementDate = settlementDate == null ? "1111" : settlementDate;
					retrievalRef = resBean.getRetrievalReferenceNumber();
					retrievalRef = retrievalRef == null ? "203671381757" : retrievalRef;
					MessageSender.sendMessage(messageHandler, COMPLETE_TRANS);
				} else if ("C1".equals(authRespCode) || "C2".equals(authRespCode)) {
					// C1 and C2 need cardholder verification before the purchase can complete.
					MessageSender.sendMessage(messageHandler, TRADING_SUCCESS, resBean);
				} else if ("A0".equals(authRespCode)) {
					// 登录、签到
					startActivity(new Intent(this, InitializationMf.class));
					// Response A0 sends the user through login and sign-in again.
					finish();
				} else {
					// Six server error codes force re-initialisation; otherwise the text is looked
					// up by response code, or by an error code parsed out of errMsg and looked up
					// in paramMap, falling back to the response code when paramMap has no text.
					if (needsReinit(resBean.errMsg)) {
						startActivity(new Intent(this, InitializationMf.class));
						finish();
					} else if (TextUtils.isEmpty(resBean.errMsg)) {
						transErrCode = authRespCode;
						AppLog.debug("resBean.errMsg---NULL--" + authRespCode);
						String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);

						AppLog.debug("errorMsg--" + errorMsg);
						MessageSender.sendMessage(messageHandler, TRADING_ERROR, errorMsg);
					} else {// C01errCode:45
						transErrCode = CommonUtils.parseErrorCode(resBean.errMsg);
						String errMsg = AppContext.paramMap.get(transErrCode);
						String errorMsg = TextUtils.isEmpty(errMsg) ? AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS)
								: errMsg;
						AppLog.error("transErrCode---" + transErrCode);
						MessageSender.sendMessage(messageHandler, TRADING_ERROR, errorMsg);
					}

				}

			} else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
				// error
				MessageSender.sendMessage(messageHandler, TRADING_ERROR, getString(R.string.error_phone_mac));
			} else if ("08".equals(responseBean.responseCode)) {
				// 重新初始化
				startActivity(new Intent(this, InitializationMf.class));
				// Transport code 08 also requires re-initialisation.
				finish();
			} else {
				// Other transport failures use the same lookup, but on the transport's errorMsg
				// and with the authRespCode left from before.
				if (TextUtils.isEmpty(responseBean.errorMsg)) {
					transErrCode = authRespCode;
					AppLog.debug("resBean.errMsg---NULL--" + authRespCode);
					String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);

					AppLog.debug("errorMsg--" + errorMsg);
					MessageSender.sendMessage(messageHandler, TRADING_ERROR, errorMsg);
				} else {
					transErrCode = CommonUtils.parseErrorCode(responseBean.errorMsg);
					String errMsg = AppContext.paramMap.get(transErrCode);
					String errorMsg = TextUtils.isEmpty(errMsg) ? AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS)
							: errMsg;

					AppLog.error("transErrCode---" + transErrCode);
					MessageSender.sendMessage(messageHandler, TRADING_ERROR, errorMsg);
				}

			}
		} catch (SocketCoreException e) {
			// Socket failures show the network timeout error, not the generic one.
			AppLog.error("Trading-2", e);
			// error
			MessageSender.sendMessage(messageHandler, NET_ERROR);
		} catch (ItemIndexException e) {
			AppLog.error("Trading-3", e);
			// Index 1 of ItemIndexException is reported as the phone-side MAC failure; any other
			// index as the 8583 MAC check failure.
			if (1 == e.index) {
				MessageSender.sendMessage(messageHandler, MAC_PHONE);
			} else {
				MessageSender.sendMessage(messageHandler, MAC8583);
			}
		} catch (Exception e) {
			AppLog.error("Trading-4", e);
			// error
			MessageSender.sendMessage(messageHandler, TRADING_ERROR, getString(R.string.error_other_code));
		}

	}

	/**
	 * Prepares transDataHolder for TransCardHolderVerify according to the response code, then
	 * opens it with request code 144, which onActivityResult handles.
	 */
	private void openCardHolderVerify(UnionPayBean bean) {
		// C1 starts from cleared fields before the screen opens.
		if ("C1".equals(authRespCode)) {
			transDataHolder.clearFields();
		}
		if ("C2".equals(authRespCode)) {
			// C2 and C3 carry the fields to verify in the cardholder-check field; if it fails to
			// decode, ":E67" is shown and the screen is not opened.
			String cardHolderVerifcatiobBean = bean.getCardholderIDCheck();
			if (transDataHolder.decodeField51(cardHolderVerifcatiobBean)) {
				// C2 also switches the next request's processing code and empties checkCode.
				transDataHolder.cvv2 = "000809";
				transDataHolder.setCheckCode("");
			} else {
				// 解析数据错误
				MessageSender.sendMessage(messageHandler, TRADING_ERROR, ":E67");
				return;
			}

		} else if ("C3".equals(authRespCode)) {
			String cardHolderVerifcatiobBean = bean.getCardholderIDCheck();
			if (!transDataHolder.decodeField51(cardHolderVerifcatiobBean)) {
				// 解析数据错误
				MessageSender.sendMessage(messageHandler, TRADING_ERROR, ":E67");
				return;
			}
		} else if ("00".equals(authRespCode)) {
			// On 00, which sendIdRecognize reports here only after a retry, checkCode is emptied
			// before asking again.
			transDataHolder.setCheckCode("");

		}
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transDataHolder);
		startActivityForResult(intent, 144);
	}

	/**
	 * Unlike the SHOW_ERROR path it also stops the countdown, so the timeout message cannot
	 * replace this one later.
	 */
	private void cancelWithError(String msg) {
		tradingInProgress = false;
		showError(msg);
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * Reached only after an approval has set settlementDate and retrievalRef. It joins them as
	 * uniqueSrc (for example "1111" + "203671381757" when both fallbacks apply), stops the timer
	 * and finishes so back does not return here.
	 */
	private void openSign() {
		AppContext.firstRunFlag = true;
		Intent intent = new Intent(this, MFSign.class);
		// Field 55 is passed only for IC cards; magnetic purchases never build it.
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		String strCardUniqueNo = (settlementDate + retrievalRef);
		intent.putExtra("uniqueSrc", strCardUniqueNo);
		intent.putExtra("retrievalReferenceNumber", retrievalRef);
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Turns the layout into the failure state and shows the text. An empty text becomes "交易失败 ："
	 * plus transErrCode, or plus "server err" when no code was kept.
	 */
	private void showError(String errMsg) {
		if (TextUtils.isEmpty(errMsg)) {
			if (TextUtils.isEmpty(transErrCode)) {
				errMsg = "交易失败 ：" + "server err";
			} else {
				errMsg = "交易失败 ：" + transErrCode;
			}

		}
		// The countdown is left running here; callers that must stop it cancel it themselves.
		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);

		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		// The continue button is the way out of the error state; onClick sends it to
		// ConsumeScreen.
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);

		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(errMsg);
	}

	/**
	 * Runs after an approval. IC cards hand the response code and online data to the reader on a
	 * worker thread, and a failure there still opens signing; magnetic cards go straight to
	 * openSign.
	 */
	private void continueAfterAuth() {

		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
						pbocOnlineData.setAuthRespCode(authRespCode);
						pbocOnlineData.setOnlineData(onlineData);
						processOnlineData(pbocOnlineData);
					} catch (Exception e) {
						MessageSender.sendMessage(messageHandler, MF_OPENSIGN);
					}

				};
			}.start();
		} else {
			openSign();
		}

	}

	/**
	 * 判断是否需要登入或签到
	 */
	private boolean needsReinit(String respErrMsg) {
		// True only for a non-empty errMsg equal to one of six fixed codes; sendPurchase then
		// restarts login instead of showing an error.
		return !TextUtils.isEmpty(respErrMsg)
				&& ("000035".equals(respErrMsg) || "000038".equals(respErrMsg) || "000015".equals(respErrMsg)
						|| "000016".equals(respErrMsg) || "000037".equals(respErrMsg) || "000105".equals(respErrMsg));
	}

	/**
	 * 获取55域
	 */

	private String buildField55() {
		// Rebuilds field 55 from the reader's IC data with a fixed tag order and fixed lengths,
		// writing tag plus "00" for a missing tag. For example, 9F36 with value "0012" becomes
		// "9F36020012".
		String field55 = "";
		// field55 is assigned only after every tag is written, so any exception returns an empty
		// string, never a partial one.
		try {
			StringBuilder field55Builder = new StringBuilder();
			// 9F26
			Map<String, TlvEntry2> field55Data = TlvParser2.parseToMap(icCardDataHex);

			// 9F26, 95, 9F36, 82 and 9F37 are copied as hex with declared lengths of 8, 5, 2, 2
			// and 4 bytes whatever the value's real length.
			TlvEntry2 tlv9F26 = field55Data.get("9F26");
			if (tlv9F26 != null) {
				field55Builder.append("9F2608");
				field55Builder.append(tlv9F26.getValue());
			} else {
				field55Builder.append("9F2600");
			}

			TlvEntry2 tlv95 = field55Data.get("95");
			if (tlv95 != null) {
				field55Builder.append("9505");
				field55Builder.append(tlv95.getValue());
			} else {
				field55Builder.append("9500");

			}

			TlvEntry2 tlv4F = field55Data.get("4F");
			if (tlv4F != null) {
				// The 4F value is encoded to bytes and hex again, and its length is counted from
				// that: value "ABCD" gives hex "41424344", 4 bytes, so "4F0441424344" is appended.
				String gbkHexStr = IsoUtils.bytesToHex(tlv4F.getValue().getBytes());
				String gbkHexStrLength = IsoUtils.padLeftZeros(Integer.toHexString(gbkHexStr.length() / 2).toUpperCase(), 2);

				field55Builder.append("4F");
				field55Builder.append(gbkHexStrLength).append(gbkHexStr);
			} else {
				field55Builder.append("4F00");
			}

			// 应用序列号编号

			String tlv5F34 = field55Data.get("5F34").getValue();
			// 5F34 and 9B are read without a null check on the map entry, so a missing tag throws
			// and the empty result above is returned.
			if (tlv5F34 != null) {
				// The sequence number is written under a 2-byte length after padLeftZeros to width
				// 4.
				field55Builder.append("5F3402");
				field55Builder.append(IsoUtils.padLeftZeros(tlv5F34, 4));

			} else {
				field55Builder.append("5F3400");
			}

			String tlv9B = field55Data.get("9B").getValue();
			if (tlv9B != null) {
				field55Builder.append("9B02");
				field55Builder.append(tlv9B);
			} else {
				field55Builder.append("9B00");
			}

			// 应用交易计数器
			TlvEntry2 tlv9F36 = field55Data.get("9F36");
			if (tlv9F36 != null) {
				field55Builder.append("9F3602");
				field55Builder.append(tlv9F36.getValue());
			} else {
				field55Builder.append("9F3600");
			}

			// 应用交互特征
			TlvEntry2 tlv82 = field55Data.get("82");
			if (tlv82 != null) {
				field55Builder.append("8202");
				field55Builder.append(tlv82.getValue());
			} else {
				field55Builder.append("8200");
			}

			// 不可预知数
			TlvEntry2 tlv9F37 = field55Data.get("9F37");
			if (tlv9F37 != null) {
				field55Builder.append("9F3704");
				field55Builder.append(tlv9F37.getValue());
			} else {
				field55Builder.append("9F3700");
			}

			// Tag 50's value is taken as hex already, and its byte length rounds up: 10 hex
			// characters give 5 ("05"), 9 give 5 as well.
			TlvEntry2 tlv50 = field55Data.get("50");
			if (tlv50 != null) {
				String gbkHexStr = tlv50.getValue();
				int hexStrLength = gbkHexStr.length();
				int lLength = hexStrLength % 2 == 0 ? hexStrLength / 2 : hexStrLength / 2 + 1;
				String bbbbHexStr = IsoUtils.padLeftZeros(Integer.toHexString(lLength).toUpperCase(), 2);
				field55Builder.append("50");
				field55Builder.append(bbbbHexStr).append(gbkHexStr);
			} else {
				field55Builder.append("5000");
			}
			field55 = field55Builder.toString();
		} catch (Exception e) {
			AppLog.error("TC value error data:" + icCardDataHex);
		}
		AppLog.debug("field55 for sign:" + field55);
		return field55;
	}

	/**
	 * Handles an answer that still needs cardholder checks: the countdown stops and shows 0, and
	 * the back key is allowed again.
	 */
	private void onTradeAccepted() {
		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		secondView.setText("0");
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * Must run before any showError call, which uses these views; onCreate calls it before trading
	 * or locating starts.
	 */
	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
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

	/**
	 * 持卡人验证 失败
	 */
	private void retryWithIdCheck() {
		// This processing code makes sendIdRecognize treat a 00 reply as a request for
		// verification again instead of a completion.
		transDataHolder.cvv2 = "170809";

		startIdCheck();

	}

	/**
	 * Same checks and timer as startTrading but without the location check, sending the identity
	 * request on a worker thread; an escaping exception is shown as ":E68".
	 */
	private void startIdCheck() {
		if (CommonUtils.isNetworkConnected(MFTrading.this)) {
			if (CommonUtils.isDeviceReady(DeviceModel.MF)) {
				// 交易超时
				timeoutTimer = new TradeTimeoutTimer(60000, 1000);
				timeoutTimer.start();
				tradingInProgress = true;
				new Thread() {
					public void run() {
						try {
							sendIdRecognize();
						} catch (Exception e) {

							MessageSender.sendMessage(messageHandler, TRADING_ERROR, ":E68");
						}

					};

				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}

	}

	/**
	 * 身份识别交易
	 */
	private void sendIdRecognize() {

		// Identity recognition built almost entirely from transDataHolder: processing code from
		// cvv2, amount from validDate, trace from idCardNo, retrieval reference from checkCode and
		// batch from phoneNo, as set by fillTransData and the verification screen.
		Iso8583Message iso8583Message = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		iso8583Message.setIsoData(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.deviceSerialFlag);
		// 处理吗
		unionPayBean.setProcessCode(transDataHolder.cvv2);
		unionPayBean.setAmount(transDataHolder.validDate);
		unionPayBean.setSystemsTraceAuditNumber(transDataHolder.idCardNo);
		unionPayBean.setDateExpiration(AppContext.deviceBindFlag);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setRetrievalReferenceNumber(transDataHolder.checkCode);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		// Fields the cardholder entered, encoded by CardSecurityData.
		unionPayBean.setCardholderIDCheck(transDataHolder.encodeField55());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(transDataHolder.phoneNo);
		// Terminal ability "6" here, where the IC purchase sends "5".
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocation());

		iso8583Message.setUnionPay(unionPayBean);
		try {
			// Built and sent like the purchase, with this activity computing the MAC.
			byte[] message = MessageBuilder.buildMessage(iso8583Message, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = (AppContext.getTfjDeviceUid());
			requestTransBean.loginKey = (AppContext.getLoginKey());
			requestTransBean.macKey = (AppContext.getMacKey());
			requestTransBean.operatorCode = (AppContext.getOperatorCode());
			requestTransBean.setData(message);
			TransHandler handler = new TransHandler();
			AppContext.transTime = System.currentTimeMillis();
			// 发送数据
			ResponseTransBean responseBean = handler.send(requestTransBean);
			AppContext.transTime = System.currentTimeMillis() - AppContext.transTime;
			// 响应
			if ("00".equals(responseBean.responseCode)) {

				UnionPayBean resBean = Iso8583Parser.parse(responseBean.msg8583, this);

				authRespCode = resBean.responseCode;
				onlineData = resBean.icSystemRelated;
				// 00 completes the purchase unless this was a retry request, which goes back to
				// verification via TRADING_SUCCESS.
				if ("00".equals(authRespCode)) {
					if ("170809".equals(transDataHolder.cvv2)) {
						MessageSender.sendMessage(messageHandler, TRADING_SUCCESS, resBean);
					} else {
						settlementDate = resBean.getDateSettlement();
						settlementDate = settlementDate == null ? "1111" : settlementDate;
						retrievalRef = resBean.getRetrievalReferenceNumber();
						retrievalRef = retrievalRef == null ? "203671381757" : retrievalRef;
						MessageSender.sendMessage(messageHandler, COMPLETE_TRANS);
					}
				} else if ("C2".equals(authRespCode) || "C3".equals(authRespCode)) {
					// C2 and C3 ask for another round of verification with the data in the reply.
					MessageSender.sendMessage(messageHandler, TRADING_SUCCESS, resBean);
				} else {
					// Unlike the purchase, no re-initialisation codes are checked; every other
					// response becomes a looked-up error text.
					String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);
					MessageSender.sendMessage(messageHandler, TRADING_ERROR, errorMsg);
				}

			} else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
				// error
				AppLog.error("Trading-0");
				MessageSender.sendMessage(messageHandler, TRADING_ERROR, getString(R.string.error_phone_mac));
			} else {
				// error
				AppLog.error("Trading-1");
				// Every transport code except 00, 01 and 02 is shown as the generic error; there
				// is no re-initialisation path here.
				MessageSender.sendMessage(messageHandler, TRADING_ERROR, getString(R.string.error_other_code));
			}
		} catch (SocketCoreException e) {
			// error
			AppLog.error("Trading-2", e);
			MessageSender.sendMessage(messageHandler, NET_ERROR);
		} catch (ItemIndexException e) {
			AppLog.error("Trading-3", e);
			if (1 == e.index) {
				MessageSender.sendMessage(messageHandler, MAC_PHONE);
			} else {
				MessageSender.sendMessage(messageHandler, MAC8583);
			}
		} catch (Exception e) {
			AppLog.error("Trading-4", e);
			// error
			MessageSender.sendMessage(messageHandler, TRADING_ERROR, getString(R.string.error_other_code));
		}

	}

	/**
	 * Countdown for one request, replaced each time startTrading or startIdCheck runs.
	 */
	class TradeTimeoutTimer extends CountDownTimer {

		public TradeTimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Runs on the main thread once the limit passes with no cancel, showing the same text
			// as a network error.
			secondView.setText("0");
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: the first tick, at about 59500 ms left, shows
			// 59.
			long secondsLeft = millisUntilFinished / 1000;
			secondView.setText(secondsLeft + "");
		}

	}

	/**
	 * Gets a location when none is stored. With GPS off, a dialog's only button finishes the
	 * activity; otherwise a progress dialog waits for LocationHelper and a fix leads to
	 * MF_TRADING.
	 */
	private void checkLocation() {
		if (!Settings.Secure.isLocationProviderEnabled(getContentResolver(), "gps")) {
			new AlertDialog.Builder(this).setCancelable(false).setTitle(getResources().getString(R.string.location_title))
					.setMessage(getResources().getString(R.string.location_gps_tip))
					.setPositiveButton(getResources().getString(R.string.gps_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else {
			final LocationData locationData = new LocationData();
			// Cancel stops tracking and always finishes, because finish sits in finally and errors
			// from stopTracking are ignored.
			final Handler cancelHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 10000:
					case 10001:
						try {
							locationHelper.stopTracking();
						} catch (Exception e) {
						} finally {
							finish();
						}
						break;
					default:
						break;
					}
				}
			};
			// Not cancelable by back; only its cancel button, through cancelHandler, ends the wait
			// early.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.location_title));
			dialog.setMessage(getResources().getString(R.string.location_ing));
			String string = getResources().getString(R.string.btn_cancel);
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, string, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					msg.what = 10000;
					cancelHandler.sendMessage(msg);
				}
			});
			dialog.show();
			locationHelper = new LocationHelper(this, new LocationCallback() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onLocationReceived() {
					dialog.dismiss();
					// The helper reports through shared preferences; "islocation" equal to "y"
					// means a fresh fix was saved.
					SharedPreferences prefs = getSharedPreferences("lefulocation", 0);
					String l = prefs.getString("latitude", "");
					String t = prefs.getString("longitude", "");
					String islocation = prefs.getString("islocation", "");
					if (islocation.equals("y")) {
						locationData.longitude = l;
						locationData.latitude = t;
						// The flag is cleared so a later callback does not reuse this fix.
						locationHelper.saveLocationPref("islocation", "");

						// The swapped assignments above cancel out: latitude "31.2" and longitude
						// "121.5" in preferences give "T31.20000|121.50000".
						double latitude = Double.parseDouble(locationData.longitude);
						double lontitude = Double.parseDouble(locationData.latitude);
						String latitude_lontitude = "T" + String.format("%.5f", latitude) + "|" + String.format("%.5f", lontitude);
						AppLog.debug("## latitude,lontitude: " + latitude_lontitude);
						AppContext.setLocation(MFTrading.this, latitude_lontitude);
						// startTrading's location check reads the value just saved.
						MessageSender.sendMessage(messageHandler, MF_TRADING);
					} else {
						// Without a fix the only choice is to cancel and finish.
						new AlertDialog.Builder(MFTrading.this).setCancelable(false)
								.setTitle(getResources().getString(R.string.location_title))
								.setMessage(getResources().getString(R.string.location_failture))
								.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();

									}
								}).show();
					}

				}
			});
		}
	}

	/**
	 * Computes a MAC on the reader for the hex string s and blocks until it arrives. Eight zero
	 * bytes are appended before hex decoding; a reader error only shows a toast, and the call then
	 * returns null.
	 */
	@Override
	public String convert(String s) {
		// 计算mac
		// result--ASCII
		macResult = null;
		// Both are reset so that any non-null result counts as this call's result.
		lastMac = null;
		AppContext.mfApi.MfcalculateMac(CommonUtils.hexToBytes(s + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onCalcMacSucc(byte[] result) {
				try {
					macResult = new String(result, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}

			@Override
			public void onError(int errorNo, String Message) {
				CommonUtils.showToast(MFTrading.this, "计算mac失败");
			}
		});
		// 获取计算的mac，等待新的结果
		int i = 0;
		// Polls every 200 ms for i from 0 to 100, 101 checks or about 20.2 seconds; an interrupt
		// skips the increment, so that check is repeated.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A result for this call ends the wait. If none arrives in time, null is
				// returned.
				if (macResult != null && !macResult.equals(lastMac)) {
					lastMac = macResult;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// The MAC text decoded as US-ASCII, or null on timeout or error.
		return lastMac;
	}

	/**
	 * Each byte masked with 0xFF so negatives print as two digits: -1 gives "ff", 5 gives "05";
	 * the result is upper case, and an empty array gives "".
	 */
	public String bytesToHex(byte[] bytes) {
		String strHex = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < bytes.length; n++) {
			strHex = Integer.toHexString(bytes[n] & 0xFF);
			sb.append((strHex.length() == 1) ? "0" + strHex : strHex); // 每个字节由两个字符表示，位数不够，高位补0
		}
		strHex = sb.toString().trim().toUpperCase();
		AppLog.debug("++++++++++++++++++" + strHex.length());
		return strHex;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 144, from openCardHolderVerify, is handled.
		switch (requestCode) {
		case 144:
			// 256 means the cardholder entered data: mode 2 supplies checkCode only, other modes
			// four fields; START_IDCHECK then sends the identity request. data must be non-null
			// for this code.
			if (256 == resultCode) {
				if (transDataHolder.mode == 2) {
					transDataHolder.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					transDataHolder.setCvv2(data.getStringExtra("cvv2"));
					transDataHolder.setValidDate(data.getStringExtra("validDate"));
					transDataHolder.setIdCardNo(data.getStringExtra("IDCardNo"));
					transDataHolder.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				MessageSender.sendMessage(messageHandler, START_IDCHECK);
			} else if (1280 == resultCode) {
				// 1280 ends the purchase with the cv_input_t6 message.
				MessageSender.sendMessage(messageHandler, TRADING_ERROR, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				// 1024 asks for a retry; messageHandler routes it to retryWithIdCheck.
				MessageSender.sendMessage(messageHandler, START_IDCHECK, 1024);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The continue button returns to ConsumeScreen for the next swipe and closes this screen.
		case R.id.swipe_continue:
			startActivity(new Intent(this, ConsumeScreen.class));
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
		bindViews();
		// getLocation must not return null here. An empty stored location starts checkLocation,
		// which later posts MF_TRADING; otherwise the purchase starts at once.
		if (TextUtils.isEmpty(AppContext.getLocation().trim())) {
			// 签到获取去位置信息为空时需要进行定位
			checkLocation();
		} else {
			startTrading();
		}
		// 卡交易数据初始化
		transDataHolder = new CardSecurityData();
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages so no handler case touches views after the activity is gone.
		messageHandler.removeCallbacksAndMessages(null);
		CommonUtils.release();
		messageHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch (keyCode) {
		// Returning true consumes the volume keys, so they do nothing on this screen.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// 交易中屏蔽音量键
			processed = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back is refused with a toast while a request runs; otherwise it returns to
			// ConsumeScreen.
			if (tradingInProgress) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, ConsumeScreen.class));
				finish();
			}
			processed = true;
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
			break;
		}
		return processed;
	}
}
