/*
 * Runs one card purchase on a TY card reader and shows its outcome. On creation it either gets a
 * GPS fix first or goes straight to building an ISO 8583 purchase request, which it sends from a
 * background thread; every result is posted to a main-thread Handler keyed by message id. An
 * approval leads to second authorisation (chip online-data processing on the reader, then field 55
 * extraction) and then the signature screen, while C1/C2/C3 replies open a cardholder-verification
 * screen whose result drives an ID-recognition request through the same send-and-parse path. The
 * activity is also the MAC converter for message building: it blocks while polling the reader for
 * a fresh MAC. A 60-second countdown and the tradingInProgress flag turn a stall into the error
 * view and lock the back key.
 */
package com.jalsafen.zyt.ty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class TYTrading extends Activity implements View.OnClickListener, TextConverter {

	// ------------------------------------
	// views
	private RelativeLayout rootLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondsView;
	private TextView secondLabel;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReasonView;
	// ------------------------------------
	// data
	private String errorCode;

	/**
	 * Starting at "99" means that before any 8583 reply is parsed, none of the "00", C1, C2 or C3
	 * branches in handleCardholderVerify match, and error lookups fall back to this code.
	 */
	private String authRespCode = "99";
	private String dateSettlement;
	private String retrievalReferenceNumber;

	/**
	 * While true, onKeyDown swallows the back key with a toast; the handler clears it on every
	 * message, and startTrading and startIdRecognizeRequest set it again.
	 */
	private boolean tradingInProgress = true;
	private TradeCountdownTimer countDownTimer;

	/**
	 * Hex form of the IC card data returned by the reader after online processing; buildField55
	 * parses it as TLV.
	 */
	private String pbocData;
	/**
	 * Taken from icSystemRelated of the host reply and handed back to the reader in onSecondAuth.
	 */
	private String onlineData;

	/**
	 * macResult is written by the reader callback and lastMac holds the last MAC that convert
	 * returned, so a value equal to lastMac counts as not yet updated.
	 */
	private String lastMac = null;
	private String macResult = null;

	private LocationHelper locationHelper;

	/**
	 * Built in processOnlineData only when the reader returns card data, and passed to the sign
	 * screen only for IC cards; otherwise it stays null.
	 */
	private String field55ForSign;

	/**
	 * Carries verification data from fillTransInfo through TransCardHolderVerify and
	 * onActivityResult into sendIdRecognize.
	 */
	private CardSecurityData transInfo = new CardSecurityData();

	/**
	 * Amount from the C1/C2/C3 reply, reused as the amount of the ID-recognition request.
	 */
	private String verifyAmount;
	// ------------------------------------
	// connection error code
	private static final int HANDLE_CONNECTION_ERROR = -200;
	/**
	 * Negative ids are error outcomes and positive ids are flow steps; the handler below
	 * dispatches both.
	 */
	private static final int HANDLE_UNIONPAY_COVER = -100;
	private static final int HANDLE_SERVERMAC_ERROR = -101;
	private static final int HANDLE_PHONEMAC_ERROR = -600;
	private static final int HANDLE_8583_ERROR = -700;
	// ------------------------------------
	// message id
	private static final int MSG_ID_SIGN = 300;
	private static final int MSG_ID_SEND_TRANS = 800;
	private static final int MSG_ID_TRANS_SUCCESS = 50;
	private static final int MSG_ID_ONGO_TRANS = 100;
	private static final int MSG_ID_ID_RECO = 60;

	/**
	 * Runs on the main thread, so background senders only post ids and objects here and all view
	 * changes happen in these cases.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			switch (msg.what) {
			case MSG_ID_ONGO_TRANS:
				// A trade that reaches the second-auth stage is one more unsigned order.
				AppContext.unsignedOrderCount++;
				onSecondAuth();
				break;
			case MSG_ID_SIGN:
				goToSign();
				break;
			case MSG_ID_SEND_TRANS:
				startTrading();
				break;
			case MSG_ID_TRANS_SUCCESS:
				// onTransSuccess stops the countdown before the reply is copied into transInfo and
				// the verification screen is launched.
				onTransSuccess();
				UnionPayBean unionPayBean = (UnionPayBean) msg.obj;
				fillTransInfo(unionPayBean);
				handleCardholderVerify(unionPayBean);
				break;
			case MSG_ID_ID_RECO:
				// arg1 is 1024 only when the verification screen returned 1024 (see
				// onActivityResult); that path first sets cvv2 to "170809", the other reuses the
				// processing code already in transInfo.
				if (msg.arg1 == 1024) {
					startIdRecognize();
				} else {
					startIdRecognizeRequest();
				}
				break;
			case HANDLE_UNIONPAY_COVER:
				String errorMsg = (String) msg.obj;
				// A null message becomes "" so showError falls back to the error-code text.
				showErrorAndCancel(errorMsg == null ? "" : errorMsg);
				break;
			case HANDLE_SERVERMAC_ERROR:
				String errorMsg2 = (String) msg.obj;
				showError(errorMsg2 == null ? "" : errorMsg2);
				break;
			case HANDLE_CONNECTION_ERROR:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case HANDLE_PHONEMAC_ERROR:
				showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case HANDLE_8583_ERROR:
				showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	/**
	 * Copies reply fields into transInfo slots that sendIdRecognize reads back: batchNo into
	 * phoneNo (sent as batch), RRN into checkCode (sent as RRN), trace number into idCardNo (sent
	 * as trace), and "000909" into cvv2 (sent as processing code).
	 */
	private void fillTransInfo(UnionPayBean bean) {
		transInfo.validDate = bean.amount;
		verifyAmount = bean.amount;
		transInfo.phoneNo = bean.batchNo;
		transInfo.checkCode = bean.retrievalReferenceNumber;
		transInfo.idCardNo = bean.systemsTraceAuditNumber;
		transInfo.cvv2 = "000909";
		// A non-empty deviceBindFlag replaces the amount just put into validDate.
		if (!TextUtils.isEmpty(AppContext.deviceBindFlag)) {
			transInfo.setValidDate(AppContext.deviceBindFlag);
		}
	}

	/**
	 * Chooses what to prefill before the verification screen: C1 clears transInfo, C2 and C3
	 * decode field 51 from the reply (failure posts ":E67" and opens no screen), C2 also switches
	 * the processing code to "000809" and blanks checkCode, and "00" only blanks checkCode.
	 */
	private void handleCardholderVerify(UnionPayBean unionPayBean) {
		if ("C1".equals(authRespCode)) {
			transInfo.clearFields();
		}
		if ("C2".equals(authRespCode)) {
			String cardholderIDCheck = unionPayBean.getCardholderIDCheck();
			if (!transInfo.decodeField51(cardholderIDCheck)) {
				MessageSender.send(handler, HANDLE_UNIONPAY_COVER, ":E67");
				return;
			}
			transInfo.cvv2 = "000809";
			transInfo.setCheckCode("");
		} else if ("C3".equals(authRespCode)) {
			String cardholderIDCheck = unionPayBean.getCardholderIDCheck();
			if (!transInfo.decodeField51(cardholderIDCheck)) {
				MessageSender.send(handler, HANDLE_UNIONPAY_COVER, ":E67");
				return;
			}
		} else {
			if ("00".equals(authRespCode)) {
				transInfo.setCheckCode("");
			}
		}
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transInfo);
		// Request code 144 is the one onActivityResult matches; any other code would be ignored
		// there.
		startActivityForResult(intent, 144);
	}

	/**
	 * Every outcome here ends in MSG_ID_SIGN (no card data, reader error, PBOC stop success or
	 * stop error), so second authorisation always reaches the signature screen.
	 */
	private void processOnlineData(PBOCOnlineData pbocOnlineData) {
		AppContext.lfApi.TYMposOnlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
				byte[] tYMpos_ICCardData = onlineDataProcessResult.getICCardData();
				if (tYMpos_ICCardData == null) {
					MessageSender.send(handler, MSG_ID_SIGN);
				} else {
					pbocData = IsoUtils.bytesToHex(tYMpos_ICCardData);

					AppLog.debug("onPBOCOnlineDataProcess,TCvalue：" + pbocData);
					// Field 55 is built from pbocData before the PBOC session is stopped, and only
					// in this branch; with null card data field55ForSign stays null.
					field55ForSign = buildField55();
					AppContext.lfApi.TYMposPBOCStop(new PBOCStopListener() {

						@Override
						public void onError(int i, String s) {
							AppLog.debug("交易失败2：" + i + s);
							MessageSender.send(handler, MSG_ID_SIGN);
						}

						@Override
						public void onPBOCStopSuccess() {
							AppLog.debug("emv end..");
							MessageSender.send(handler, MSG_ID_SIGN);
						}
					});
				}
			}

			@Override
			public void onError(int i, String s) {
				MessageSender.send(handler, MSG_ID_SIGN);
			}
		});
	}

	/**
	 * Requires the GPS provider to be on; otherwise a dialog only lets the user leave.
	 */
	private void checkLocation() {
		boolean isLocationSuccess = Settings.Secure.isLocationProviderEnabled(getContentResolver(),
				LocationManager.GPS_PROVIDER);
		if (isLocationSuccess) {
			final LocationData locationData1 = new LocationData();

			// Both 10000 (cancel while locating) and 10001 (cancel after a failed fix) stop
			// tracking and finish; an exception from stopTracking is swallowed so finish still
			// runs.
			final Handler cancelHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// 关闭定位
					case 10000:
					case 10001:
						try {
							locationHelper.stopTracking();
						} catch (Exception e) {
						} finally {
							finish();
						}
						break;
					}
				}
			};
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getResources().getString(R.string.location_title));
			dialog.setMessage(getResources().getString(R.string.location_ing));
			String cancelBtn = getResources().getString(R.string.btn_cancel);
			// Not cancelable, so the only way out of the wait is the cancel button, which routes
			// through cancelHandler.
			dialog.setCancelable(false);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, cancelBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message message = new Message();
					message.what = 10000;
					cancelHandler.sendMessage(message);
				}
			});
			dialog.show();
			locationHelper = new LocationHelper(this, new LocationCallback() {
				@Override
				@SuppressLint("DefaultLocale")
				public void onLocationReceived() {
					dialog.dismiss();
					// The fix is read back from the "lefulocation" preferences rather than from
					// the callback, and only an "islocation" value of "y" counts as success.
					SharedPreferences pref = getSharedPreferences("lefulocation", 0);
					String latitude = pref.getString("latitude", "");
					String longitude = pref.getString("longitude", "");
					String isLocationSuccess = pref.getString("islocation", "");
					if (isLocationSuccess.equals("y")) {
						locationData1.longitude = latitude;
						locationData1.latitude = longitude;
						// Resetting "islocation" to "" means a later callback counts as success
						// only after the flag is set to "y" again.
						locationHelper.saveLocationPref("islocation", "");
						double tdouble = Double.parseDouble(locationData1.longitude);
						double odouble = Double.parseDouble(locationData1.latitude);
						// 格式化，保留小数点后5位,四舍五入
						String marcStr = "T" + String.format("%.5f", tdouble) + "|" + String.format("%.5f", odouble);
						AppLog.debug("## latitude,lontitude: " + marcStr);

						AppContext.saveLocationInfo(TYTrading.this, marcStr);

						MessageSender.send(handler, MSG_ID_SEND_TRANS);
					} else {
						// The Cancel button of this dialog stops tracking and closes the activity,
						// since no trade was started.
						new AlertDialog.Builder(TYTrading.this).setCancelable(false)
								.setTitle(getResources().getString(R.string.location_title))
								.setMessage(getResources().getString(R.string.location_failture))
								.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										cancelHandler.sendEmptyMessage(10001);
									}
								}).show();
					}

				}
			});
		} else {
			new AlertDialog.Builder(this).setCancelable(false).setTitle(getResources().getString(R.string.location_title))
					.setMessage(getResources().getString(R.string.location_gps_tip))
					.setPositiveButton(getResources().getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
		}
	}

	/**
	 * Gates a purchase on network, then reader connection, then a valid stored location; only the
	 * last check closes the activity, the first two show the error view.
	 */
	private void startTrading() {
		boolean networkConnected = CommonUtils.isNetworkConnected(this);
		if (networkConnected) {
			if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				showError(getString(R.string.device_out));
				return;
			}
			// The 60 s timer ticks each second and is started before the location check, so it
			// also runs in the branch that finishes at once.
			countDownTimer = new TradeCountdownTimer(60000L, 1000L);
			countDownTimer.start();
			tradingInProgress = true;

			if (!CommonUtils.isLocationValid(AppContext.getLoginDate())) {
				tradingInProgress = false;
				CommonUtils.showToast(this, getString(R.string.location_failed_tip));
				finish();
				return;
			} else {
				// sendTransaction blocks on the network and on convert's MAC polling, so it runs
				// off the main thread; anything it lets escape is reported as ":tyE45".
				new Thread() {
					public void run() {
						try {
							sendTransaction();
						} catch (Exception e) {
							MessageSender.send(handler, HANDLE_UNIONPAY_COVER, ":tyE45");
						}
					}
				}.start();
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Builds the purchase request, sends it, and maps the transport and 8583 response codes to
	 * exactly one handler message or to the initialisation screen.
	 */
	private void sendTransaction() {
		Iso8583Message msg = new Iso8583Message();
		UnionPayBean bean = new UnionPayBean();
		msg.setIsoData(TransType.PURCHASE);

		bean.setProcessCode("000000");
		bean.setAmount(AppContext.stateI);

		bean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// Entry mode depends on card type and PIN: when deviceIdFlag equals the all-F string no
		// PIN is attached (022 magnetic, 052 chip); any other value is sent as the PIN with
		// security control info (021, 051).
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				bean.setPosEntryModeCode("022");
			} else {
				bean.setPosEntryModeCode("021");
				bean.setPin(AppContext.deviceIdFlag);
				bean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.deviceIdFlag)) {
				bean.setPosEntryModeCode("052");
			} else {
				bean.setPosEntryModeCode("051");
				bean.setPosPinCaptureCode("12");
				bean.setPin(AppContext.deviceIdFlag);
				bean.setSecurityControlInfo("2000000000000000");
			}
			bean.setPan(AppContext.deviceSerialFlag);
			bean.setDateExpiration(AppContext.deviceBindFlag);
			bean.setCardSequenceNumber(AppContext.deviceReadyFlag);
			bean.setICSystemRelated(AppContext.deviceTypeFlag);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		bean.setPosConditionCode("00");
		bean.setTrack2(AppContext.deviceVersionFlag);
		bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		bean.setCardAcceptorId(AppContext.getSecurityCode());
		bean.setCurrencyCode("156");

		String model = Build.MODEL;
		StringBuffer s = new StringBuffer();
		// The descriptor sent as DF53 grows from this prefix; with model "Pixel 5" and version
		// "2.1.0" it becomes "Android|Pixel 5|2.1.0|TTF".
		s.append("Android|");

		AppLog.debug("VIP标识----"+AppContext.getVipFlag());
		// For "S" and "Y" the array order is DF42, DF52, DF53, and then DF40 only when both
		// industry and MCC codes are set; DF42 is the product type, else the MCC when both codes
		// are set, else the flag letter itself.
		if (TextUtils.equals("S", AppContext.getVipFlag())) {
			String agentCode = AppContext.getIndustryCode();
			String marePro = AppContext.getMccCode();
			TlvEntry[] customEntries;
			if (!TextUtils.isEmpty(agentCode) && !TextUtils.isEmpty(marePro)) {
				customEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					customEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					customEntries[0] = new TlvEntry("DF42", marePro.getBytes());
				}

				customEntries[3] = new TlvEntry("DF40", agentCode.getBytes());
			} else {
				customEntries = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					customEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					customEntries[0] = new TlvEntry("DF42", "S".getBytes());
				}
			}
			customEntries[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
			String version = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				s.append(model + "|" + version);
			} else {
				s.append("OTHER|" + version);
			}
			customEntries[2] = new TlvEntry("DF53", s.append("|TTF").toString().getBytes());
			byte[] customEntryField = new TlvEncoder().encode(customEntries);
			String customEntryFieldHex = IsoUtils.bytesToHex(customEntryField);
			bean.setCardholderIDCheck(customEntryFieldHex);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
			
			String agentCode = AppContext.getIndustryCode();
			String marePro =AppContext.getMccCode();
			TlvEntry[] customEntries;
			if (!TextUtils.isEmpty(agentCode) && !TextUtils.isEmpty(marePro)) {
				customEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					customEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					customEntries[0] = new TlvEntry("DF42", (marePro).getBytes());
				}
				customEntries[3] = new TlvEntry("DF40", agentCode.getBytes());
			} else {
				customEntries = new TlvEntry[3];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					customEntries[0] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					customEntries[0] = new TlvEntry("DF42", "Y".getBytes());
				}
			}
			customEntries[1] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
			String version = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				s.append(model + "|" + version);
			} else {
				s.append("OTHER|" + version);
			}
			customEntries[2] = new TlvEntry("DF53", s.append("|TTF").toString().getBytes());
			byte[] customEntryField = new TlvEncoder().encode(customEntries);
			String customEntryFieldHex = IsoUtils.bytesToHex(customEntryField);
			bean.setCardholderIDCheck(customEntryFieldHex);
		}
		else {
			String agentCode = AppContext.getIndustryCode();
			String marePro = AppContext.getMccCode();
			TlvEntry[] customEntries;
			if (!TextUtils.isEmpty(agentCode) && !TextUtils.isEmpty(marePro)) {
				customEntries = new TlvEntry[4];
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					customEntries[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					customEntries[2] = new TlvEntry("DF42", (marePro).getBytes());
				}

				customEntries[3] = new TlvEntry("DF40", agentCode.getBytes());
			} else {
				if (!TextUtils.isEmpty(AppContext.getProductType())) {
					customEntries = new TlvEntry[3];
					customEntries[2] = new TlvEntry("DF42", AppContext.getProductType().getBytes());
				} else {
					customEntries = new TlvEntry[2];
				}
			}
			customEntries[0] = new TlvEntry("DF52", AppContext.getTfjDeviceUid().getBytes());
			String version = AppContext.appVersionName;
			if (!TextUtils.isEmpty(model)) {
				s.append(model + "|" + version);
			} else {
				s.append("OTHER|" + version);
			}
			customEntries[1] = new TlvEntry("DF53", s.append("|TTF").toString().getBytes());
			// TlvEncoder writes the entries in array order, and the hex of the result travels as
			// the cardholder ID check field.
			byte[] customEntryField = new TlvEncoder().encode(customEntries);
			String customEntryFieldHex = IsoUtils.bytesToHex(customEntryField);
			bean.setCardholderIDCheck(customEntryFieldHex);
		}

		bean.setMsgTypeCode("22");
		bean.setBatchNo(AppContext.batchNo);

		bean.setOperator("01 ");

		// custom field 632
		bean.setCustomField632(AppContext.getLoginDate());

		msg.setUnionPay(bean);
		try {
			// Passing this activity as the TextConverter makes the builder call convert, which
			// blocks until the reader returns a MAC or the poll runs out.
			byte[] data = MessageBuilder.buildMessage(msg, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getTfjDeviceUid();
			requestTransBean.loginKey = AppContext.getLkValue();
			requestTransBean.macKey = AppContext.getMkValue();
			requestTransBean.operatorCode = AppContext.getOcValue();
			requestTransBean.setData(data);
			logRequest(requestTransBean);

			TransHandler checkInHandler = new TransHandler();
			// timeU holds the request round trip in milliseconds after the send returns.
			AppContext.timeU = System.currentTimeMillis();

			ResponseTransBean resBean = checkInHandler.send(requestTransBean);

			AppContext.timeU = System.currentTimeMillis() - AppContext.timeU;

			// A transport code of "00" means an 8583 body came back; its own response code then
			// decides between approval, verification, re-initialisation and error.
			if ("00".equals(resBean.responseCode)) {
				// iso8583 response
				UnionPayBean resUnionPay = Iso8583Parser.parse(resBean.msg8583, this);
				authRespCode = resUnionPay.responseCode;
				onlineData = resUnionPay.icSystemRelated;
				if ("00".equals(authRespCode)) {
					AppContext.flagAt = true;

					dateSettlement = resUnionPay.getDateSettlement();
					// A missing settlement date or RRN is replaced by a fixed default so the sign
					// screen's uniqueSrc is still built from two strings.
					dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;

					retrievalReferenceNumber = resUnionPay.getRetrievalReferenceNumber();
					retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757"
							: retrievalReferenceNumber;

					MessageSender.send(handler, MSG_ID_ONGO_TRANS);
				} else if ("C1".equals(authRespCode) || "C2".equals(authRespCode)) {
					MessageSender.send(handler, MSG_ID_TRANS_SUCCESS, resUnionPay);
				} else if ("A0".equals(authRespCode)) {
					startActivity(new Intent(TYTrading.this, InitializationTy.class));
					finish();
				} else {
					// The six host error codes in isInitErrorCode send the user to the
					// initialisation screen instead of showing an error.
					if (isInitErrorCode(resUnionPay.errMsg)) {
						startActivity(new Intent(TYTrading.this, InitializationTy.class));
						finish();
					} else {
						if (TextUtils.isEmpty(resUnionPay.errMsg)) {
							errorCode = authRespCode;
							AppLog.debug("resBean.errMsg---NULL--" + authRespCode);
							String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);
							AppLog.debug("errorMsg--" + errorMsg);
							MessageSender.send(handler, HANDLE_UNIONPAY_COVER, errorMsg);
						}else{
							errorCode = CommonUtils.parseErrorCode(resUnionPay.errMsg);
							// A host-specific text from paramMap wins; the router's message for
							// authRespCode is used only when paramMap has none.
							String errorMsg4 = AppContext.paramMap.get(errorCode);
							if (TextUtils.isEmpty(errorMsg4)) {
								errorMsg4 = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);
							}
							AppLog.error("transErrCode---" + errorCode);
							MessageSender.send(handler, HANDLE_UNIONPAY_COVER, errorMsg4);
						}						
					}
				}
			} // 原始应答 02 mac_err
			else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
				MessageSender.send(handler, HANDLE_UNIONPAY_COVER, getString(R.string.error_phone_mac));
			} 
			else if("08".equals(resBean.responseCode)){
				startActivity(new Intent(TYTrading.this, InitializationTy.class));
				finish();
			}else {				
				if (TextUtils.isEmpty(resBean.errorMsg)) {
					// No 8583 body was parsed on this path, so authRespCode still holds its
					// earlier value, initially "99".
					errorCode = authRespCode;
					AppLog.debug("resBean.errMsg---NULL--" + authRespCode);
					String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);
					AppLog.debug("errorMsg--" + errorMsg);
					MessageSender.send(handler, HANDLE_UNIONPAY_COVER, errorMsg);
				}else{
					errorCode = CommonUtils.parseErrorCode(resBean.errorMsg);
					String errorMsgTemp = AppContext.paramMap.get(errorCode);
					if (TextUtils.isEmpty(errorMsgTemp)) {
						errorMsgTemp = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);
					}
					AppLog.error("transErrCode---" + errorCode);
					MessageSender.send(handler, HANDLE_UNIONPAY_COVER, errorMsgTemp);
				}					
			}
		} catch (SocketCoreException socketCoreException) {
			MessageSender.send(handler, HANDLE_CONNECTION_ERROR);
		} catch (ItemIndexException e) {
			if (1 == e.index) {
				MessageSender.send(handler, HANDLE_PHONEMAC_ERROR);
			} else {
				MessageSender.send(handler, HANDLE_8583_ERROR);
			}
		} catch (Exception e) {
			MessageSender.send(handler, HANDLE_UNIONPAY_COVER, getString(R.string.error_other_code));
		}
	}

	/**
	 * An empty reason becomes "交易失败 ：" plus errorCode, or the server-error text when errorCode is
	 * also empty. This method leaves the countdown running; showErrorAndCancel is the variant that
	 * also stops it.
	 */
	private void showError(String reason) {
		if (TextUtils.isEmpty(reason)) {
			if (TextUtils.isEmpty(errorCode)) {
				reason = "交易失败 ：server err";
			} else {
				reason = "交易失败 ：" + errorCode;
			}
		}
		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		rootLayout.setBackgroundResource(R.drawable.check_blank_bg);

		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(reason);
	}

	private void showErrorAndCancel(String reason) {
		tradingInProgress = false;
		showError(reason);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * Cancels the countdown before leaving so it cannot fire into the finished activity; uniqueSrc
	 * joins settlement date and RRN, e.g. "0315" and "123456789012" give "0315123456789012".
	 */
	private void goToSign() {
		AppContext.firstRunFlag = true;
		Intent intent = new Intent(this, TYSign.class);
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Only these six codes return true; null or empty input returns false.
	 */
	private boolean isInitErrorCode(String s) {
		if (!TextUtils.isEmpty(s)) {
			if ("000035".equals(s) || "000038".equals(s) || "000015".equals(s) || "000016".equals(s)
					|| "000037".equals(s) || "000105".equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chip cards need the reader to process the host's online data first, on a background thread;
	 * magnetic cards go straight to signing.
	 */
	private void onSecondAuth() {
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
						pbocOnlineData.setAuthRespCode(TYTrading.this.authRespCode);
						pbocOnlineData.setOnlineData(TYTrading.this.onlineData);
						processOnlineData(pbocOnlineData);
					} catch (Exception e) {
						AppLog.debug("ty-----二次授权－－－－－－111111");
						MessageSender.send(handler, MSG_ID_SIGN);
					}
				}
			}.start();
		} else {
			goToSign();
		}
	}

	/**
	 * Rebuilds a fixed-order tag list (9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50) from pbocData;
	 * a missing tag is written with length 00, and any parse failure makes the whole result "".
	 */
	private String buildField55() {
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvEntry2> map = TlvParser2.parseToMap(pbocData);
			TlvEntry2 tlvEntry2 = map.get("9F26");
			if (tlvEntry2 != null) {
				// Most tags get a fixed length byte here whatever the length of the parsed value;
				// only 4F and 50 compute theirs.
				sb.append("9F2608").append(tlvEntry2.getValue());
			} else {
				sb.append("9F2600");
			}
			tlvEntry2 = map.get("95");
			if (tlvEntry2 != null) {
				sb.append("9505").append(tlvEntry2.getValue());
			} else {
				sb.append("9500");
			}
			tlvEntry2 = map.get("4F");
			if (tlvEntry2 != null) {
				// The 4F value is re-encoded as hex of its characters, so an 8-character value
				// becomes 16 hex digits with length byte "08".
				String value = IsoUtils.bytesToHex(tlvEntry2.getValue().getBytes());
				String len = IsoUtils.padLeftZeros(Integer.toHexString(value.length() / 2).toUpperCase(), 2);
				sb.append("4F").append(len).append(value);
			} else {
				sb.append("4F00");
			}
			tlvEntry2 = map.get("5F34");
			String entryValue = tlvEntry2 != null ? tlvEntry2.getValue() : null;
			if (entryValue != null) {
				// 5F34 is left-padded to four hex digits under a fixed length of 02.
				sb.append("5F3402").append(IsoUtils.padLeftZeros(entryValue, 4));
			} else {
				sb.append("5F3400");
			}

			tlvEntry2 = map.get("9B");
			entryValue = tlvEntry2 != null ? tlvEntry2.getValue() : null;
			if (entryValue != null) {
				sb.append("9B02").append(entryValue);
			} else {
				sb.append("9B00");
			}
			tlvEntry2 = map.get("9F36");
			if (tlvEntry2 != null) {
				sb.append("9F3602").append(tlvEntry2.getValue());
			} else {
				sb.append("9F3600");
			}
			tlvEntry2 = map.get("82");
			if (tlvEntry2 != null) {
				sb.append("8202").append(tlvEntry2.getValue());
			} else {
				sb.append("8200");
			}

			tlvEntry2 = map.get("9F37");
			if (tlvEntry2 != null) {
				sb.append("9F3704").append(tlvEntry2.getValue());
			} else {
				sb.append("9F3700");
			}

			tlvEntry2 = map.get("50");
			if (tlvEntry2 != null) {
				entryValue = tlvEntry2.getValue();
				int len = entryValue.length();
				// The length rounds up to whole bytes: a value of 5 hex characters gives 3,
				// written "03", so "A1B2C" becomes "5003A1B2C".
				len = (len % 2 == 0 ? len / 2 : (len / 2 + 1));
				String value = IsoUtils.padLeftZeros(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50").append(value).append(entryValue);
			} else {
				sb.append("5000");
			}

			result = sb.toString();
		} catch (Exception e) {
			AppLog.error("TC value error data:" + pbocData);
		}
		
		AppLog.debug("field55 for sign:" + result);
		return result;
	}

	/**
	 * Called before the verification screen opens; it zeroes the seconds display and stops the
	 * countdown so a timeout cannot overwrite the next step.
	 */
	private void onTransSuccess() {
		AppContext.firstRunFlag = true;
		tradingInProgress = false;
		secondsView.setText("0");
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	private void bindViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}

	/**
	 * "170809" is the processing code that makes sendIdRecognize route a "00" reply back to
	 * verification rather than to second authorisation.
	 */
	private void startIdRecognize() {
		transInfo.cvv2 = "170809";
		startIdRecognizeRequest();
	}

	/**
	 * Same gating as startTrading but with no location check; failures escaping the request thread
	 * are reported as ":E68".
	 */
	private void startIdRecognizeRequest() {
		boolean networkConnected = CommonUtils.isNetworkConnected(this);
		if (networkConnected) {
			if (!CommonUtils.isDeviceConnected(DeviceModel.TY)) {
				showError(getString(R.string.device_out));
				return;
			}

			countDownTimer = new TradeCountdownTimer(60000L, 1000L);
			countDownTimer.start();

			tradingInProgress = true;
			new Thread() {
				public void run() {
					try {
						sendIdRecognize();
					} catch (Exception e) {
						MessageSender.send(handler, HANDLE_UNIONPAY_COVER, ":E68");
					}
				}
			}.start();
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Builds the ID-recognition request mostly from transInfo as left by fillTransInfo and the
	 * verification screen, with the encoded verification data as the cardholder ID check field and
	 * terminal ability "6" instead of the purchase's "5".
	 */
	private void sendIdRecognize() {
		Iso8583Message msg = new Iso8583Message();
		UnionPayBean bean = new UnionPayBean();
		msg.setIsoData(TransType.ID_RECOGNIZE);

		bean.setPan(AppContext.deviceSerialFlag);
		bean.setProcessCode(transInfo.cvv2);
		bean.setAmount(verifyAmount);
		bean.setSystemsTraceAuditNumber(transInfo.idCardNo);
		bean.setDateExpiration(AppContext.deviceBindFlag);
		bean.setPosConditionCode("00");
		bean.setRetrievalReferenceNumber(transInfo.checkCode);
		bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		bean.setCardAcceptorId(AppContext.getSecurityCode());

		bean.setCardholderIDCheck(transInfo.encodeField55());
		bean.setMsgTypeCode("22");
		bean.setBatchNo(transInfo.phoneNo);
		bean.setTerminalAbility("6");
		bean.setCardConditionCode("0");
		bean.setOperator("01 ");
		bean.setCustomField632(AppContext.getLoginDate());
		msg.setUnionPay(bean);
		try {
			byte[] data = MessageBuilder.buildMessage(msg, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getTfjDeviceUid();
			requestTransBean.loginKey = AppContext.getLkValue();
			requestTransBean.macKey = AppContext.getMkValue();
			requestTransBean.operatorCode = AppContext.getOcValue();
			requestTransBean.setData(data);

			TransHandler checkInHandler = new TransHandler();

			AppContext.timeU = System.currentTimeMillis();

			ResponseTransBean resBean = checkInHandler.send(requestTransBean);

			AppContext.timeU = System.currentTimeMillis() - AppContext.timeU;

			if ("00".equals(resBean.responseCode)) {
				// iso8583 response
				UnionPayBean resUnionPay = Iso8583Parser.parse(resBean.msg8583, this);

				authRespCode = resUnionPay.responseCode;
				onlineData = resUnionPay.icSystemRelated;
				if ("00".equals(authRespCode)) {
					// After a "170809" request an approval reopens verification; any other
					// processing code is handled like an approved purchase and goes on to second
					// authorisation.
					if ("170809".equals(transInfo.cvv2)) {
						MessageSender.send(handler, MSG_ID_TRANS_SUCCESS, resUnionPay);
					} else {
						dateSettlement = resUnionPay.getDateSettlement();
						dateSettlement = (dateSettlement == null) ? "1111" : dateSettlement;

						retrievalReferenceNumber = resUnionPay.getRetrievalReferenceNumber();
						retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757"
								: retrievalReferenceNumber;

						MessageSender.send(handler, MSG_ID_ONGO_TRANS);
					}
				} else if ("C2".equals(authRespCode) || "C3".equals(authRespCode)) {
					MessageSender.send(handler, MSG_ID_TRANS_SUCCESS, resUnionPay);
				} else {
					String errorMsg = AppContext.appRouter.getErrorMessage(authRespCode, ErrorCategory.TRANS);
					MessageSender.send(handler, HANDLE_UNIONPAY_COVER, errorMsg);
				}
			} // 原始应答 02 mac_err
			else if ("01".equals(resBean.responseCode) || "02".equals(resBean.responseCode)) {
				MessageSender.send(handler, HANDLE_UNIONPAY_COVER, getString(R.string.error_phone_mac));
			} else {
				MessageSender.send(handler, HANDLE_UNIONPAY_COVER, getString(R.string.error_other_code));
			}
		} catch (SocketCoreException socketCoreException) {
			MessageSender.send(handler, HANDLE_CONNECTION_ERROR);
		} catch (ItemIndexException e) {
			if (1 == e.index) {
				MessageSender.send(handler, HANDLE_PHONEMAC_ERROR);
			} else {
				MessageSender.send(handler, HANDLE_8583_ERROR);
			}
		} catch (Exception e) {
			MessageSender.send(handler, HANDLE_UNIONPAY_COVER, getString(R.string.error_other_code));
		}
	}

	@Override
	public String convert(String forMacStr) {
		forMacStr = forMacStr + "0000000000000000";
		byte[] calcmac = CommonUtils.hexToBytes(forMacStr);
		AppContext.lfApi.TYMposCalculateMac(calcmac, new CalcMacListener() {

			@Override
			public void onError(int i, String s) {
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					macResult = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// poll until the device returns a new MAC
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);

				if (macResult == null) {
					i++;
					continue;
				} else {
					if (macResult.equals(lastMac)) { // mac没有更新
						i++;
						continue;
					} else {
						lastMac = macResult;
						break;
					}
				}
			} catch (InterruptedException e) {
				continue;
			}
		}
		return i > 100 ? null : lastMac;
	}

	/**
	 * Ticks once per second during a request; if it runs out the screen switches to the
	 * network-timeout error.
	 */
	class TradeCountdownTimer extends CountDownTimer {
		public TradeCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondsView.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 59,400 ms left shows as 59.
			long value = millisUntilFinished / 1000;
			secondsView.setText("" + value);
		}
	}

	/**
	 * Result 256 stores what the user entered (only checkCode in mode 2, otherwise four fields)
	 * and sends the request without the 1024 argument; 1024 sends it with that argument, so the
	 * processing code becomes "170809"; 1280 shows an input error; any other result does nothing.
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
				MessageSender.send(handler, MSG_ID_ID_RECO);
			} else {
				if (1280 == resultCode) {
					MessageSender.send(handler, HANDLE_UNIONPAY_COVER, getString(R.string.cv_input_t6));
				} else {
					if (1024 == resultCode) {
						MessageSender.sendWithArg(handler, MSG_ID_ID_RECO, 1024);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The continue button becomes visible only through showError and restarts from the consume
		// screen.
		case R.id.swipe_continue:
			startActivity(new Intent(this, ConsumeScreen.class));
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		// An empty login date (after trimming) means no location is stored yet, so a GPS fix is
		// taken before trading.
		if(TextUtils.isEmpty(AppContext.getLoginDate().trim())){
			checkLocation();
		}else{
			startTrading();
		}
		
		// transInfo is recreated after the trade starts; its first reader is fillTransInfo, which
		// runs later from a handler message.
		transInfo = new CardSecurityData();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		switch (keyCode) {
		// Volume keys are consumed and do nothing, because b stays true.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK: {
			// cancel trading
			if (tradingInProgress) {
				CommonUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(TYTrading.this, ConsumeScreen.class));
				finish();
			}
			break;
		}
		default:
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	private void logRequest(RequestTransBean requestTransBean) {
		StringBuffer log = new StringBuffer();
		log.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode);
		log.append("  requestTransBean.macKey : " + requestTransBean.macKey);
		log.append(" requestTransBean.loginKey " + requestTransBean.loginKey);
		log.append(" requestTransBean.field5 " + requestTransBean.field5);
		log.append(" .idNoForCCPB " + AppContext.idNo);
		log.append(" .batchNo " + AppContext.batchNo);
		log.append(" .creditCardNoField48 " + AppContext.deviceStatusFlag);
		log.append(" .getStoreCode " + AppContext.getSecurityCode());
		log.append(" .getTerminalCode " + AppContext.getTerminalCode());
		log.append(" .track2Data " + AppContext.deviceVersionFlag);
		log.append(" .systemTrackingNumber " + AppContext.traceNo);
		log.append(" .amount " + AppContext.stateI);
		log.append(" .field55 " + AppContext.deviceTypeFlag);
		log.append(" .panSerial " + AppContext.deviceReadyFlag);
		log.append(" .validity " + AppContext.deviceBindFlag);
		log.append(" .pinBlock " + AppContext.deviceIdFlag);
	}
}
