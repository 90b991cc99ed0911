/*
 * Waits for a card on the reader, reads its number and track or chip data, asks for a PIN and then
 * opens the screen for the chosen business type. startSwipeCard calls waitingCard, and its
 * listener picks a path by card kind. The IC path is one startPboc call: its track callback parses
 * track 2 and its TLV callback opens the PIN dialog. The magnetic path is getPanPlain followed by
 * getTrackDataPlain. Many steps are chained by posting numbered messages to messageHandler, which
 * also runs the alternating card animations. After the PIN block comes back, the batch and trace
 * numbers are read, the trace number is raised and written back, and only then does the next
 * activity start with its data in static AppContext fields.
 */
package com.jalsafen.zyt.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldalia.p27.lib.swiper.CardReadMode;
import com.zaldalia.p27.lib.swiper.CardType;
import com.zaldalia.p27.lib.swiper.PanPlainListener;
import com.zaldalia.p27.lib.swiper.PbocListener;
import com.zaldalia.p27.lib.swiper.PbocParams;
import com.zaldalia.p27.lib.swiper.PinBlockListener;
import com.zaldalia.p27.lib.swiper.TlvData;
import com.zaldalia.p27.lib.swiper.TrackData;
import com.zaldalia.p27.lib.swiper.TrackDataListener;
import com.zaldalia.p27.lib.swiper.TrackDataPlainListener;
import com.zaldalia.p27.lib.swiper.UpdateUserDataListener;
import com.zaldalia.p27.lib.swiper.UserDataListener;
import com.zaldalia.p27.lib.swiper.WaitingCardListener;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 刷卡 ，输入密码
 */
public class DLSwipAndPIN extends Activity implements View.OnClickListener {

	/** 当前业务类型 */
	private int businessType;
	/**
	 * Swapped by the 1234/4321 message loop: startMagneticAnimation hides icCardImage and
	 * startIcCardAnimation hides magneticCardImage, so only one card image shows at a time.
	 */
	private ImageView magneticCardImage;
	private ImageView icCardImage;
	/**
	 * Shown only once the PIN prompt starts (message 54); startMagneticAnimation hides it again.
	 */
	private ImageView handImage;
	private TextView titleText;
	private TextView cardNumberText;
	/**
	 * showPinDialog builds a new dialog on each call; its button listeners read this field, so it
	 * is assigned before show is called.
	 */
	private Dialog pinDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is shown, so the prompts stay visible during the
		// card wait.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// ConsumeScreen leaves the amount as typed in transAmount: shown as it is, sent as 12 digits of fen.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmount != null
				&& AppContext.transAmount.contains(".")) {
			AppContext.stateJ = AppContext.amountText = CommonUtils.formatAmount(AppContext.transAmount); // this screen shows stateJ, DLSign amountText
			AppContext.transAmount = CommonUtils.amountToCents(AppContext.transAmount);
		} else if (getIntent().getIntExtra("businessType", 21) == 51 || getIntent().getIntExtra("businessType", 21) == 61) {
			// CCPBInputAmount (51; what the card pays: payAmount) and MobileRechargeScreen (61; amount) leave the amount
			// as shown: to the reader (transAmount) and the trading screen (stateI) as 12 digits of fen
			AppContext.stateI = AppContext.transAmount = CommonUtils.amountToCents(
					getIntent().getIntExtra("businessType", 21) == 51 ? AppContext.payAmount : AppContext.amount);
		}
		// businessType is only set inside initViews, so the amount checks above read the intent
		// extra directly, and the check below must come after this call.
		initViews();
		if (businessType != 61) {
			MessageSender.sendMessage(messageHandler, 1234);
		} else {
			// Type 61 with the 12345 flag gets the same alternating loop. Otherwise only the
			// magnetic image plays, with repeat count -1 (Animation.INFINITE), matching the
			// magnetic-only read mode startSwipeCard picks for type 61.
			if (12345 == getIntent().getFlags()) {
				MessageSender.sendMessage(messageHandler, 1234);
			} else {
				startMagneticAnimation(-1);
			}
		}
		// Cleared so an expiry from an earlier card cannot carry over; in this class only the IC
		// track callback sets it again.
		AppContext.deviceBindFlag = null;
		startSwipeCard();
	}

	/**
	 * Types not handled by any branch below keep the layout's default header and amount rows.
	 */
	private void initViews() {
		((ImageView) findViewById(R.id.pos_icon)).setImageResource(R.drawable.p27_face);
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		icCardImage = (ImageView) findViewById(R.id.ic_card_img);
		handImage = (ImageView) findViewById(R.id.hand);

		titleText = (TextView) findViewById(R.id.main_head_title);
		titleText.setText(getString(R.string.plz_swipe));
		TextView title_label_tv = (TextView) findViewById(R.id.small_label);
		title_label_tv.setVisibility(View.VISIBLE);
		TextView amount_title = (TextView) findViewById(R.id.amount_title);
		cardNumberText = (TextView) findViewById(R.id.card_number1);

		// 输入刷卡界面只有返回键
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		businessType = getIntent().getIntExtra("businessType", 21);

		if (businessType == 31) {// 撤销
			title_label_tv.setText(getString(R.string.repeal_));
			amount_title.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.stateJ);

		} else if (businessType == 21) {// 消费
			title_label_tv.setText(getString(R.string.consume_));
			amount_title.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.stateJ);

		} else if (businessType == 41) {// 余额查询
			title_label_tv.setText(getString(R.string.balance_));
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
			amount_title.setVisibility(View.INVISIBLE);
			amount_title.setVisibility(View.GONE);
		} else if (businessType == 51) {// 辅助功能
			title_label_tv.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// 需要密码的流程
			if (12345 == getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				titleText.setText(getString(R.string.tool_function_sub_title2));
			} else {// 不需要密码的流程
				titleText.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				// stringE is the field that readPan's 12345-flag branch fills with a masked PAN.
				cardNumberText.setText(AppContext.stringE);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));// 划卡金额
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.stateJ);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);// 显示消费金额数据
				TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.stateK);// 显示报文中消费金额的数值
			}

		} else if (businessType == 61) {// 手机充值

			title_label_tv.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			amount_title.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.rechargePhone);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rechargeAmount);

			// 实际充值金额
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.acturl_amount_title);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.stateJ);

		} else if (businessType == 71) {// 验证卡号

			// Type 71 only needs the card, so the whole amount block is hidden.
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 开始播放磁条动画
	 */
	private void startMagneticAnimation(int count) {
		// count goes straight to setRepeatCount: 0 plays one 2000 ms pass for the message loop,
		// and -1 repeats until the animation is cleared.
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		// 播放磁条动画
		magneticCardImage.setVisibility(View.VISIBLE);
		// Slides horizontally from -0.9 to 1.0 of the image's own width, with no vertical
		// movement.
		TranslateAnimation magneticCardAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		magneticCardAnim.setDuration(2000);
		magneticCardAnim.setRepeatCount(count);
		magneticCardAnim.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(magneticCardAnim);
		// 隐藏手势提示
		handImage.setVisibility(View.GONE);
	}

	/**
	 * 读取批次号和系统跟踪号
	 */
	private void readBatchNo() {
		final long start = System.currentTimeMillis();
		try {
			// Reads user data slot 0 with a timeout argument of 6000; on success it calls
			// updateSystemTrackingNo directly, without a handler message.
			AppContext.dynamicApi.getUserData(0, new UserDataListener() {
				@Override
				public void onGetUserDataSucc(String data) {
					// The first 12 characters hold the batch and then the trace number, six each:
					// "000123000456" gives batchNo "000123" and traceNo "000456". A shorter string
					// makes substring throw inside the callback, outside the try below.
					AppContext.batchNo = data.substring(0, 6);
					AppContext.traceNo = data.substring(6, 12);
					AppLog.log(" DLSwipAndPIN  getUserData systemTrackingNumber ==========================  :  "
							+ AppContext.traceNo + "  batchNo : " + AppContext.batchNo);
					DLSwipAndPIN.this.logElapsedTime("readBatchNoSysNo", start);
					updateSystemTrackingNo();
				}

				@Override
				public void onError(int errCode, String errorMsg) {
					MessageSender.sendMessage(messageHandler, 2312,
							getString(R.string.error_call_dev, ":E46#") + errCode);
				}
			}, 6000);
		} catch (Exception e) {
			// This catches only failures thrown while the call is issued; errors reported later
			// arrive through onError.
			MessageSender.sendMessage(messageHandler, 2312, getString(R.string.error_call_dev, ":E64"));
		}
	}

	/**
	 * 更新系统跟踪号
	 */
	private void updateSystemTrackingNo() {
		final long start = System.currentTimeMillis();
		try {
			// traceNo is replaced before the write is confirmed: "000456" parses to 456, and 457
			// goes through formatTrackingNo. If the update then fails, AppContext.traceNo keeps
			// the raised value. A non-numeric value throws here and ends in the E65 catch.
			AppContext.traceNo = CommonUtils.formatTrackingNo(Integer.parseInt(AppContext.traceNo) + 1);// 系统跟踪号加一后写回设备
			// Writes slot 1. This success callback is the only caller of goToNextScreen, so the
			// next screen starts only after the new trace number is stored on the device.
			AppContext.dynamicApi.updateUserData(1, AppContext.traceNo, new UpdateUserDataListener() {
				@Override
				public void onUpdateSucc() {
					logElapsedTime("updateSysNoToPOS ", start);

					goToNextScreen();

				}

				@Override
				public void onError(int errCode, String errorMsg) {
					MessageSender.sendMessage(messageHandler, 2312,
							getString(R.string.error_call_dev, ":E49#") + errCode);
				}
			}, 6000);
		} catch (Exception e) {
			MessageSender.sendMessage(messageHandler, 2312, getString(R.string.error_call_dev, ":E65"));
		}
	}

	// 批次号和系统跟踪号流程都执行完后，执行后续的业务流程
	private void goToNextScreen() {
		// The intents carry no extras; the target screens get their data from the AppContext
		// fields filled during this read. A type outside these five opens nothing but still stops
		// the animations and finishes.
		if (businessType == 21) {
			Intent i = new Intent(DLSwipAndPIN.this, DLTrading.class);
			startActivity(i);
		} else if (businessType == 31) {
			Intent i = new Intent(DLSwipAndPIN.this, DLUndoTrading.class);
			startActivity(i);
		} else if (businessType == 41) {
			Intent i = new Intent(DLSwipAndPIN.this, DLBalanceQuery.class);
			startActivity(i);
		} else if (businessType == 51) {
			Intent i = new Intent(DLSwipAndPIN.this, DLCCPBTrading.class);
			startActivity(i);
		} else if (businessType == 61) {
			Intent i = new Intent(DLSwipAndPIN.this, DLMRTrading.class);
			startActivity(i);
		}

		MessageSender.sendMessage(messageHandler, 342);
		finish();

	}

	/**
	 * 读取卡号
	 */
	private void readPan() {
		// With the 12345 flag only the number is read: the plain PAN is kept raw in
		// deviceStatusFlag and masked in stringE, and the activity finishes with no PIN.
		if (12345 == getIntent().getFlags()) {
			AppContext.dynamicApi.getPanPlain(new PanPlainListener() {
				@Override
				public void onGetPanSucc(String pan) {
					AppContext.deviceStatusFlag = pan;
					AppContext.stringE = CommonUtils.maskPan(AppContext.deviceStatusFlag);
					AppLog.log("卡号" + "===========" + AppContext.stringE);
					MessageSender.sendMessage(messageHandler, 342);
					finish();
				}

				@Override
				public void onError(int errorCode, String err) {
					AppLog.logError("getPANPlain:" + errorCode + ",errMsg:" + err);
					handleError(errorCode, getString(R.string.error_call_dev, ":E421#") + errorCode);

				}
			});
		} else {
			readIcCardData();
		}
	}

	/**
	 * 读取IC卡数据
	 */
	@SuppressLint("SimpleDateFormat")
	private void readIcCardData() {
		// deviceLinkFlag holds the CardType name saved by cardCallback; any name other than these
		// two strings starts no further read.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {// 磁条卡
			readMagneticCardPan();

		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {// IC卡

			final long start = System.currentTimeMillis();
			PbocParams ctx = new PbocParams();
			// transAmount is whatever onCreate or startSwipeCard left there; for types 41 and 71
			// it is twelve zeros.
			ctx.amount = AppContext.transAmount;
			ctx.plainData = false;
			ctx.plainData = false;
			ctx.encryptIcData = false;
			ctx.encryptTrack = true;
			ctx.otherAmount = "000000000000";
			// Date and time come from one format call, so they describe the same instant; the
			// yyMMddHHmmss string is split at index 6 into yyMMdd and HHmmss.
			String timestr = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			ctx.transDate = timestr.substring(0, 6);
			ctx.transTime = timestr.substring(6, 12);
			if (businessType == 31) {
				ctx.transType = (byte) 0x20;
			} else if (businessType == 41) {
				ctx.transType = 0x04;
			} else {
				ctx.transType = (byte) 0x02;
			}

			TrackDataListener trackDataCallBack = new TrackDataListener() {

				@Override
				public void onGetTrackDataSucc(TrackData track) {
					String variable_ftrack2 = track.getTrack2();
					// Track 2 is normalised: it is upper-cased, every D becomes the = separator,
					// and everything from the first F is dropped. For example
					// "1234567890123456D2512101F" becomes "1234567890123456=2512101".
					variable_ftrack2 = variable_ftrack2.toUpperCase().replace("D", "=");

					if (variable_ftrack2.indexOf("F") != -1) {
						variable_ftrack2 = variable_ftrack2.substring(0, variable_ftrack2.indexOf("F"));
					}
					AppContext.deviceVersionFlag = variable_ftrack2;// 二磁道（未截取）
					int equalIndex = variable_ftrack2.indexOf("=");
					// The four characters after = are kept as the expiry, "2512" in the example
					// above; the PAN below is everything before =, "1234567890123456".
					AppContext.deviceBindFlag = variable_ftrack2.substring(equalIndex + 1, equalIndex + 5);// 卡有效期
					AppContext.deviceReadyFlag = track.getCardSeqNo();
					// 二磁道取卡号
					AppContext.deviceSerialFlag = variable_ftrack2.substring(0, variable_ftrack2.indexOf("="));
					// flag is cleared only on a reversal mismatch, so that path posts no message
					// 100 and shows no card-number prompt.
					boolean flag = true;
					if (businessType == 31) {
						int panLength = AppContext.deviceSerialFlag.length();
						// Only the last four characters of the new PAN and of stringD, the
						// original trade's number, are compared.
						String realPan = AppContext.deviceSerialFlag.substring(panLength - 4, panLength);
						int oldPanLength = AppContext.stringD.length();
						String oldPan = AppContext.stringD.substring(oldPanLength - 4, oldPanLength);
						// 撤销时校验卡号后四位与原交易一致
						if (!realPan.equals(oldPan)) {
							CommonUtils.showToast(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
							CommonUtils.dismissProgress();
							cancelTrade();
							flag = false;
						} else {
							// After a match, stringD is overwritten with this card's masked PAN.
							AppContext.stringD = CommonUtils.maskPan(AppContext.deviceSerialFlag);
						}
					} else if (businessType == 71) {
						Intent intent = new Intent();
						intent.putExtra("pan", AppContext.deviceSerialFlag);
						// Returns the raw PAN to the caller with result code 4098 and finishes. No
						// PIN dialog follows, because the TLV callback skips message 156 for type
						// 71.
						setResult(4098, intent);
						CommonUtils.setCurrentDevice(DeviceModel.DL);
						DLSwipAndPIN.this.finish();
					} else {
						AppContext.stringD = CommonUtils.maskPan(AppContext.deviceSerialFlag);
					}

					if (flag) {
						// Message 100 changes the header to the PIN prompt and shows the card
						// number; the dialog itself waits for the TLV callback's message 156.
						MessageSender.sendMessage(messageHandler, 100);
					}
				}

				@Override
				public void onError(int code, String message) {
					handleError(code, getString(R.string.error_call_dev, ":E42#") + code);
				}
			};

			PbocListener tlvDataCallBack = new PbocListener() {

				@Override
				public void onPbocSucc(TlvData tlvData) {
					// The chip's TLV reply is kept as a hex string in deviceTypeFlag.
					AppContext.deviceTypeFlag = IsoUtils.bytesToHex(tlvData.getTlvBytes());
					DLSwipAndPIN.this.logElapsedTime("startPBOC", start);
					if (businessType != 71) {
						MessageSender.sendMessage(messageHandler, 156);
					}

				}

				@Override
				public void onError(int code, String message) {
					handleError(code, getString(R.string.error_call_dev, ":E43#") + code);
				}
			};
			// Both listeners go to one startPboc call, so the card number prompt (100) and the PIN
			// dialog (156) come from separate callbacks.
			AppContext.dynamicApi.startPboc(ctx, trackDataCallBack, tlvDataCallBack);
		}
	}

	/**
	 * 读取磁条卡磁道数据
	 */
	private void readTrackData() {
		// Second step of the magnetic path, reached through message 157 after readMagneticCardPan
		// has accepted the PAN.
		TrackDataPlainListener trackDataPlainCallBack = new TrackDataPlainListener() {
			final long start = System.currentTimeMillis();

			@Override
			public void onGetTrackDataPlainSucc(String track1, String track2, String track3) {
				String variable_ftrack2 = track2;
				variable_ftrack2 = variable_ftrack2.toUpperCase().replace("D", "=");

				if (variable_ftrack2.indexOf("F") != -1) {
					variable_ftrack2 = variable_ftrack2.substring(0, variable_ftrack2.indexOf("F"));
				}
				// 二磁道取卡号
				AppContext.deviceSerialFlag = variable_ftrack2.substring(0, variable_ftrack2.indexOf("="));
				// deviceSerialFlag is replaced by the PAN parsed from track 2, over the value
				// getPanPlain stored just before.
				AppContext.stringD = CommonUtils.maskPan(AppContext.deviceSerialFlag);

				DLSwipAndPIN.this.logElapsedTime("getTrackDataPlain", start);

				if (businessType == 71) {
					Intent intent = new Intent();
					intent.putExtra("pan", AppContext.deviceSerialFlag);
					setResult(4098, intent);
					CommonUtils.setCurrentDevice(DeviceModel.DL);
					DLSwipAndPIN.this.finish();
					return;
				} else {
					// The whole trimmed track 2 is stored, e.g. "1234567890123456=2512101". Unlike
					// the IC path, no expiry is split out here, so deviceBindFlag stays null from
					// onCreate.
					AppContext.deviceVersionFlag = variable_ftrack2.substring(0, variable_ftrack2.length());
					MessageSender.sendMessage(messageHandler, 156);
				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				// Passes the device's own message through, where the other read paths build an
				// E-coded string.
				handleError(errCode, errMsg);

			}

		};
		AppContext.dynamicApi.getTrackDataPlain(trackDataPlainCallBack);

	}

	/**
	 * 读取磁条卡卡号
	 */
	private void readMagneticCardPan() {
		PanPlainListener panCallback = new PanPlainListener() {
			final long start = System.currentTimeMillis();

			@Override
			public void onGetPanSucc(String pan) {
				// On a type-31 tail mismatch this raw PAN stays set while the trade is cancelled,
				// and stringD keeps the original number.
				AppContext.deviceSerialFlag = pan;
				// 撤销时校验卡号后四位与原交易一致，同IC卡
				if (businessType == 31 && !pan.substring(pan.length() - 4).equals(AppContext.stringD.substring(AppContext.stringD.length() - 4))) {
					CommonUtils.showToast(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
					CommonUtils.dismissProgress();
					cancelTrade();
					return;
				}
				AppContext.stringD = CommonUtils.maskPan(AppContext.deviceSerialFlag);
				logElapsedTime("onGetPANSucc", start);
				// 157 starts readTrackData, so the magnetic path makes two reader calls before the
				// PIN dialog.
				MessageSender.sendMessage(messageHandler, 157);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				final String str = "errCode --> " + errCode + "  errDesc --> " + errMsg;
				handleError(errCode, getString(R.string.error_call_dev, ":E42#") + errCode);
			}
		};
		AppContext.dynamicApi.getPanPlain(panCallback);
	}

	/**
	 * 显示输入密码提示界面
	 */
	private void showPinPrompt() {
		// Message 54 stops the card loop and starts the endlessly repeating hand animation.
		MessageSender.sendMessage(messageHandler, 54);
		titleText.setText(getString(R.string.plz_enter_pin));
		if (businessType == 51) {// 查询卡号
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.content_sub_title2);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.stringD);

		} else if (businessType == 61) {
			// 显示银行卡号
			TextView ext_data_title = (TextView) findViewById(R.id.ext_data_title);
			ext_data_title.setVisibility(View.VISIBLE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) findViewById(R.id.ext_data);
			ext_data.setVisibility(View.VISIBLE);
			ext_data.setText(AppContext.stringD);

		} else {
			// Types other than 51 and 61 show the masked number in the main card row set up by
			// initViews.
			cardNumberText.setText(AppContext.stringD);

		}
	}

	/**
	 * Reached from the back button, the back key, a reversal mismatch and the error codes the
	 * handler treats as cancel.
	 */
	private void cancelTrade() {
		CommonUtils.showToast(this, getString(R.string.user_cancle));
		// Under the 12345 flag no entry screen is reopened; otherwise types 31, 21 and 41 restart
		// their entry screens, and other types just finish.
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				Intent i = new Intent(DLSwipAndPIN.this, OrderScreen.class);
				startActivity(i);

			} else if (businessType == 21) {

				Intent i = new Intent(DLSwipAndPIN.this, ConsumeScreen.class);
				startActivity(i);
			} else if (businessType == 41) {
				AppContext.deviceKind = ScreenType.TOOL;
				Intent i = new Intent(DLSwipAndPIN.this, UINavi.class);
				startActivity(i);
			}
		}
		MessageSender.sendMessage(messageHandler, 342);
		finish();
	}

	// ______________________________________________________________________________________________________________________________
	// handler
	// ______________________________________________________________________________________________________________________________
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The handler is created with the activity on the main thread, so device callbacks
			// post here to change views.
			switch (msg.what) {
			case -200:// 密码输入错误
				final String pinErrorMsg = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == 36369) {
					cancelTrade();
				} else {
					CommonUtils.showToast(DLSwipAndPIN.this, "input pin error:" + msg.arg1 + pinErrorMsg);
				}
				break;

			case 2312:// 调用设备出错
				// 555 is what handleError passes for codes 3 and 36368. The trade is cancelled
				// first, then the timeout toast is shown.
				if (msg.arg1 == 555) {
					cancelTrade();
					CommonUtils.showToast(DLSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
				} else {
					final String logMsg = msg.obj == null ? "" : (String) msg.obj;
					CommonUtils.showToast(DLSwipAndPIN.this, logMsg);
				}
				break;

			case 54:// 停止卡片动画，播放手势动画
				// Both loop messages are removed first; a pending 1234 or 4321 would otherwise
				// restart a card animation over the hand.
				messageHandler.removeMessages(1234);
				messageHandler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				startHandAnimation();
				break;
			case 342:// 停止全部动画
				messageHandler.removeMessages(1234);
				messageHandler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				handImage.clearAnimation();
				break;
			case 1234:// 播放磁条卡动画，之后切换到IC卡动画
				// 1234 and 4321 alternate: each plays one 2000 ms pass and schedules the other
				// after 2000 ms, removing any pending copy so only one step is ever queued.
				startMagneticAnimation(0);
				messageHandler.removeMessages(4321);
				messageHandler.sendEmptyMessageDelayed(4321, 2000);
				break;
			case 4321:// 播放IC卡动画，之后切换到磁条卡动画
				startIcCardAnimation();
				messageHandler.removeMessages(1234);
				messageHandler.sendEmptyMessageDelayed(1234, 2000);
				break;
			// 跳转
			case 200:// 读取批次号和系统跟踪号
				readBatchNo();
				break;
			case 100:// 显示卡号，提示输入密码
				showPinPrompt();
				break;
			case 158: // 开始再次刷卡流程
				startSwipeCard();
				break;
			case 234: // 请求PIN BLOCK
				String data = (String) msg.obj;
				// An empty PIN only clears deviceIdFlag. No PIN block is requested and nothing
				// further is posted, and the dialog is already dismissed.
				if (TextUtils.isEmpty(data)) {
					AppContext.deviceIdFlag = "";
				} else {
					requestPinBlock(data);
				}
				break;
			// Posted by the dialog's cancel text. It finishes without cancelTrade, so no entry
			// screen is reopened.
			case 235:
				DLSwipAndPIN.this.finish();
				break;
			case -100:// 返回异常错误
				final String errorLogMsg = msg.obj == null ? "" : (String) msg.obj;
				// These four codes cancel the trade; any other code leaves the screen as it is and
				// shows the message.
				if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21
						|| msg.arg1 == 36352) {
					cancelTrade();
				} else {
					CommonUtils.showToast(DLSwipAndPIN.this, errorLogMsg);
				}
				break;

			case 156:// 显示PIN输入对话框
				// Not once the card was refused and the trade cancelled (finishing).
				if (!isFinishing()) {
					showPinDialog();
				}
				break;
			case 157:// 读取磁道数据
				readTrackData();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 请求PIN BLOCK
	 * 
	 * @param password 输入的密码
	 */
	private void requestPinBlock(final String password) {
		// Only success moves on, through message 200 to readBatchNo; onError shows a toast and
		// posts nothing.
		final long start = System.currentTimeMillis();
		AppContext.dynamicApi.getPinBlock(password, new PinBlockListener() {

			@Override
			public void onGetPinBlockSucc(byte[] result) {
				AppContext.deviceIdFlag = IsoUtils.bytesToHex(result);
				logElapsedTime("getPinblock", start);
				// 获取批次号和系统跟踪号
				MessageSender.sendMessage(messageHandler, 200);
			}

			@Override
			public void onError(int errCode, String errorMsg) {
				Toast.makeText(getApplicationContext(), "获得密码密文出错", Toast.LENGTH_LONG).show();
			}
		});

	}

	// ============ utils ============//

	private void logElapsedTime(final String callback, final long start) {
		// Logs the milliseconds since start under the given label: start 1000 and end 1450 logs
		// 450.
		final long end = System.currentTimeMillis();
		final String logMessage = "============  " + callback + "  " + (end - start);
		Log.i(" DLSwipAndPIN ============ ", logMessage);
	}

	private void startIcCardAnimation() {
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);

		// Slides the IC image left by half the device width in absolute pixels, in one 2000 ms
		// pass.
		TranslateAnimation icCardAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -AppContext.getDeviceWidth()
				/ 2, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		icCardAnim.setDuration(2000);
		icCardAnim.setRepeatCount(0);
		icCardAnim.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(icCardAnim);
	}

	private void startHandAnimation() {
		magneticCardImage.setVisibility(View.GONE);
		icCardImage.setVisibility(View.GONE);
		// 模拟刷卡提示
		handImage.setVisibility(View.VISIBLE);
		// Moves the hand right by half its width and down by 0.4 of its height, repeating until
		// message 342 clears it.
		TranslateAnimation handAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, // 当前控件开始的x坐标
				Animation.RELATIVE_TO_SELF, 0.5f, // 当前控件结束的x坐标
				Animation.RELATIVE_TO_SELF, 0.0f, // 当前控件开始的y坐标
				Animation.RELATIVE_TO_SELF, 0.4f);
		handAnim.setDuration(2000);
		handAnim.setRepeatCount(Animation.INFINITE);
		handAnim.setRepeatMode(Animation.RESTART);
		handImage.startAnimation(handAnim);
	}

	/**
	 * 开始刷卡
	 */
	private void startSwipeCard() {
		CardReadMode deviceType = CardReadMode.MAGNETIC_IC_CARD;
		String msg = getString(R.string.consume);
		// The 12345 flag is checked first, so a type-61 number-only read still accepts both card
		// kinds.
		if (12345 == getIntent().getFlags()) {// 刷卡查询卡号
			AppContext.transAmount = "000000000000";
			msg = getString(R.string.swip_card_for_cardno);
		} else if (businessType == 51) {
			msg = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			deviceType = CardReadMode.MAGNETIC_CARD;// 手机充值使用磁条卡刷卡
			msg = getString(R.string.tool_sjcz_title);
		} else if (businessType == 31) {
			msg = getString(R.string.repeal_check);
		} else if (businessType == 41) {
			AppContext.transAmount = "000000000000";
			msg = getString(R.string.yecx_title);

		} else if (businessType == 71) {
			AppContext.transAmount = "000000000000";
		}
		// Also called again from message 158. The amount goes to the reader as the twelve-digit
		// string set above or in onCreate.
		AppContext.dynamicApi.waitingCard(deviceType, AppContext.transAmount, null, 30, cardCallback);

	}

	WaitingCardListener cardCallback = new WaitingCardListener() {
		// start is set when the activity object is built, so the logged times count from
		// construction, not from the waitingCard call.
		final long start = System.currentTimeMillis();

		@Override
		public void onWaitingCardSucc(CardType connectType) {
			// A null card type or name counts as a failed wait and goes through message -100.
			if (connectType != null && connectType.name() != null) {
				AppContext.deviceLinkFlag = connectType.name();
				logElapsedTime("onWaitingCardSucc  onWaitingCardSucc : ", start);
				readPan();
			} else {
				MessageSender.sendMessage(messageHandler, -100, getString(R.string.error_call_dev, ":E40"));
			}

		}

		@Override
		public void onError(int errCode, String errMsg) {
			final String logMsg = "onWaitingCardSucc  onError : ";
			logElapsedTime(logMsg, start);
			handleError(errCode, getString(R.string.error_call_dev, ":E39#") + errCode);
		}
	};

	private void handleError(int errCode, String errMsg) {

		// Codes 12 and 18 are dropped with no message, so the screen stays as it is. 3 and 36368
		// take the timeout path, and any other code goes to -100 with the code as arg1.
		switch (errCode) {
		case 12:
		case 18:
			break;
		case 3:
		case 36368:// 超时
			MessageSender.sendMessage(messageHandler, 2312, 555);
			break;
		default:
			MessageSender.sendMessage(messageHandler, -100, errCode, errMsg);
			break;
		}
	}

	@SuppressLint("InflateParams")
	private void showPinDialog() {
		final long start = System.currentTimeMillis();
		// Message 342 stops every animation before the dialog covers the screen.
		MessageSender.sendMessage(messageHandler, 342);
		// 输入密码界面
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.input_pwd_layout, null);
		// 金额
		TextView amountText = (TextView) view.findViewById(R.id.amount_title32);
		TextView amountTextValue = (TextView) view.findViewById(R.id.amount_value32);
		// stateJ comes from onCreate or an earlier screen. For type 41 it is reset to "0.00"
		// below, after this row is filled, and the row is then hidden.
		amountTextValue.setText(AppContext.stateJ);
		// 卡号
		final TextView cardText = (TextView) view.findViewById(R.id.card_number132);
		TextView cardTextTitle = (TextView) view.findViewById(R.id.card_title132);
		cardText.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
		// 密码框
		final EditText pwdInput = (EditText) view.findViewById(R.id.input_pwd_32);
		if (businessType == 51) {// CCPB
			cardTextTitle.setText(R.string.ccpb_card_title);
			cardText.setText(AppContext.stringE);
			TextView cardTitle = (TextView) view.findViewById(R.id.card_title32);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.card_no_title);
			TextView cardNo = (TextView) view.findViewById(R.id.card_number32);
			cardNo.setVisibility(View.VISIBLE);
			cardNo.setText(AppContext.stringD);
			if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {// 磁条卡
				cardNo.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
			}
		} else if (businessType == 61) {// 手机充值
			TextView ext_data_title = (TextView) view.findViewById(R.id.ext_data_title32);
			ext_data_title.setVisibility(View.GONE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) view.findViewById(R.id.ext_data32);
			ext_data.setVisibility(View.GONE);
			ext_data.setText(AppContext.stringD);
		}
		// 确定
		Button okButton = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		String titleText = getString(R.string.consume);
		if (businessType == 41) {// 余额查询

			// This changes the shared AppContext field, not just this dialog.
			AppContext.stateJ = "0.00";// 金额为0
			amountTextValue.setVisibility(View.GONE);
			amountText.setVisibility(View.GONE);
			titleText = getString(R.string.yecx_title);

		} else if (businessType == 31) {// 撤销
			titleText = getString(R.string.repeal_check);
		} else if (businessType == 51) {// 辅助功能
			titleText = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) { // 手机充值
			titleText = getString(R.string.tool_sjcz_title);
		}
		TextView statusText = (TextView) view.findViewById(R.id.main_head_title);
		statusText.setText(titleText);
		// 屏蔽取消
		ImageView bt = (ImageView) view.findViewById(R.id.main_head_back);
		bt.setVisibility(View.VISIBLE);
		bt.setImageResource(R.drawable.app_icon_small);
		// 取消
		TextView headRightBt = (TextView) view.findViewById(R.id.main_head_right_text);
		headRightBt.setVisibility(View.VISIBLE);
		headRightBt.setText(getString(R.string.btn_cancel));
		headRightBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消支付密码交易
				MessageSender.sendMessage(messageHandler, 235, 555);
				pinDialog.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				// The typed PIN goes to requestPinBlock through message 234.
				MessageSender.sendMessage(messageHandler, 234, pwdInput.getText().toString());
				pinDialog.dismiss();
			}
		});

		pinDialog = new Dialog(DLSwipAndPIN.this, R.style.MyDialogs);
		pinDialog.setContentView(view);
		// Neither the back key nor an outside touch closes the dialog, so only its two buttons
		// leave it.
		pinDialog.setCancelable(false);
		pinDialog.setCanceledOnTouchOutside(false);
		pinDialog.show();
		logElapsedTime("enterPIN", start);
	}

	// ______________________________________________________________________________________________________________________________
	// event
	// ______________________________________________________________________________________________________________________________
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back: // 取消
			cancelTrade();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped first, so no delayed 1234 or 4321 reaches the views of a
		// destroyed activity.
		messageHandler.removeCallbacksAndMessages(null);
		CommonUtils.dismissProgress();
		messageHandler = null;
		pinDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed and do nothing; back cancels the trade instead of only closing
		// the activity.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			cancelTrade();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
