/*
 * Runs a card-reading screen that takes a swiped or inserted card and then a PIN through
 * AppContext.draleroApi, then reads and advances the batch and trace numbers before opening the
 * screen for the chosen business type. Control passes through a chain of callbacks. swipeCard runs
 * on a worker thread and hands an IC card to startPbocFlow and a magnetic card to handleTrack2,
 * and both of these call startPinEntry. The PIN callback posts 200, which leads to
 * readBatchNumber, then updateSerialNumber, then openTradingScreen. Reader callbacks reach the
 * views only by posting numbered messages to messageHandler, and card data, amounts and counters
 * pass to other screens through static AppContext fields.
 */
package com.jalsafen.zyt.dralero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.callback.b;
import com.dralero.mpos.b.e;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.util.HashMap;
import java.util.Map;

/**
 * businessType is read once from the intent in initViews, and most branches below depend on it.
 * The view fields are also assigned in initViews, so nothing may touch them before onCreate has
 * called it.
 */
public class STSwipAndPIN extends Activity implements View.OnClickListener {
	private ImageView icCardImage, magneticCardImage, handImage;
	private TextView titleView, cardNumberView;
	private int businessType;// 一级 : 21消费，31撤销，41余额 ,

	/**
	 * Created with the activity, so its messages run on that thread; reader callbacks on other
	 * threads post here to change views. Codes 1234 and 4321 reschedule each other two seconds
	 * apart, alternating the magnetic and IC animations until 54 or 342 removes both. 54 swaps in
	 * the hand animation and 342 clears every animation. For 2312 and -100, some arg1 values
	 * cancel back to the previous screen and the rest only show a toast.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 100:
				showPinPrompt();
				break;
			case 200:
				readBatchNumber();
				break;
			case 1234:
				startMagneticAnimation(0);
				// Removing before resending keeps at most one pending 4321, so a repeated 1234
				// cannot start a second loop.
				messageHandler.removeMessages(4321);
				messageHandler.sendEmptyMessageDelayed(4321, 2 * 1000);
				break;

			case 4321:
				startInputAnimation();
				messageHandler.removeMessages(1234);
				messageHandler.sendEmptyMessageDelayed(1234, 2 * 1000);
				break;
			case 2312:
				// 555 is posted on a reader timeout, from either the card read or the PIN entry.
				if (message.arg1 == 555) {
					cancelAndReturn();
				} else {
					String result2 = message.obj == null ? "" : (String) message.obj;
					CommonUtils.showToast(STSwipAndPIN.this, result2);
				}
				break;
			case -200:
				String result = message.obj == null ? "" : (String) message.obj;
				// arg1 -100 comes from a PIN cancel in startPinEntry, which has already shown its
				// toast, so this only closes the screen.
				if (message.arg1 == -100) {
					finish();
				} else {
					CommonUtils.showToast(STSwipAndPIN.this, message.arg1 + result);
				}
				break;
			case -100:
				String result1 = message.obj == null ? "" : (String) message.obj;
				// arg1 -100 comes from the cancel event of the card read; the screen stops its
				// animations and closes without opening another screen.
				if (message.arg1 == -100) {
					MessageSender.send(STSwipAndPIN.this.messageHandler, 342);
					CommonUtils.showToast(STSwipAndPIN.this, getString(R.string.error_cancel_trade_tips));
					finish();
				} else if (message.arg1 == -200) {
					CommonUtils.showToast(STSwipAndPIN.this, getString(R.string.read_card_failed01));
					cancelAndReturn();
				} else if (message.arg1 == 9758) {
					CommonUtils.showToast(STSwipAndPIN.this, getString(R.string.error_msg_8583_mac));
					cancelAndReturn();
				} else {
					CommonUtils.showToast(STSwipAndPIN.this, message.arg1 + result1);
				}
				break;
			case 54:
				messageHandler.removeMessages(1234);
				messageHandler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				startHandAnimation();
				break;
			case 342:
				messageHandler.removeMessages(1234);
				messageHandler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				handImage.clearAnimation();
				break;
			default:
				break;
			}
		};

	};

	/**
	 * Fills the shared layout by business type. 21 and 31 show the amount text and 41 hides the
	 * amount. 51 shows either card-number capture or the repayment amounts, depending on the 12345
	 * flag. 61 shows the recharge phone, the recharge amount and the actual amount, and 71 hides
	 * the amount block. Types not listed keep the layout defaults.
	 */
	private void initViews() {
		ImageView imageView = (ImageView) findViewById(R.id.pos_icon);
		imageView.setImageResource(R.drawable.c821_face);

		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImage.setImageResource(R.drawable.card);
		TextView tips = (TextView) findViewById(R.id.tips1);
		tips.setText(R.string.swipe_tips0);

		icCardImage = (ImageView) findViewById(R.id.ic_card_img);
		handImage = (ImageView) findViewById(R.id.hand);

		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.plz_swipe));

		TextView businessTypeLabel = (TextView) findViewById(R.id.small_label);
		businessTypeLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumberView = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		Intent intent = getIntent();
		// With no extra, the screen behaves as type 21.
		businessType = intent.getIntExtra("businessType", 21);
		if (businessType == 31) {
			businessTypeLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountText);
		} else if (businessType == 21) {
			businessTypeLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountText);
		} else if (businessType == 41) {
			businessTypeLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
		} else if (businessType == 51) {
			businessTypeLabel.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// getFlags must equal 12345 exactly. That value marks a read that only captures a card
			// number, so no amount is shown.
			if (12345 == intent.getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				titleView.setText(getString(R.string.tool_function_sub_title2));
			} else {
				titleView.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.cardManageMaskedNo);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountText);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValueView = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValueView.setVisibility(View.VISIBLE);
				ccpbAmountValueView.setText(AppContext.ccpbAmount);
			}
		} else if (businessType == 61) {
			businessTypeLabel.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.rechargePhone);

			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rechargeAmount);

			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.acturl_amount_title);

			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.amountText);

		} else if (businessType == 71) {
			findViewById(R.id.amount_layout).setVisibility(View.GONE);

		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			cancelAndReturn();
			break;

		}
	}

	/**
	 * count goes straight to setRepeatCount. With 0 the image slides once from -0.9 to 1.0 of its
	 * own width over two seconds, matching the 1234/4321 timer. With -1 it repeats until cleared.
	 */
	private void startMagneticAnimation(int count) {
		AppLog.debug("startSwip.....");
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		magneticCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -0.9f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
		translateAnimation.setDuration(1000 * 2);
		translateAnimation.setRepeatCount(count);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(translateAnimation);

		handImage.setVisibility(View.GONE);
	}

	/**
	 * Receives track 2 with F padding removed; the PAN is the text before '='. For example,
	 * "6222001234567890=1234567" gives pan "6222001234567890". The 12345 flag and type 71 only
	 * record the PAN and close. Every other type masks it and goes on to the PIN.
	 */
	private void handleTrack2(String t2) {
		boolean startInputPin = false;

		if (12345 == getIntent().getFlags()) {
			AppContext.cardManagePan = t2.substring(0, t2.indexOf("="));
			AppContext.cardManageMaskedNo = CommonUtils.maskCardNo(AppContext.cardManagePan);
			CommonUtils.resetDevice(DeviceModel.C821);
			MessageSender.send(STSwipAndPIN.this.messageHandler, 342);
			finish();

		} else {
			if (businessType == 71) {
				AppContext.pan = t2.substring(0, t2.indexOf("="));
				Intent intent = new Intent();
				intent.putExtra("pan", AppContext.pan);
				// The PAN goes back to the caller under result code 0x1002.
				setResult(0x1002, intent);
				CommonUtils.resetDevice(DeviceModel.C821);
				finish();

			} else {

				// track2 and pan stay in AppContext for openTradingScreen to copy.
				AppContext.track2 = t2;
				AppContext.pan = t2.substring(0, t2.indexOf("="));
				// A revoke must use the card of the original trade. The last four digits of the
				// new PAN ("7890" above) are compared with the last four of the maskedPan already
				// stored, and a mismatch cancels.
				if (businessType == 31) {
					int t_len = AppContext.pan.length();
					String endStr = AppContext.pan.substring(t_len - 4, t_len);

					int d_len = AppContext.maskedPan.length();
					String dstr = AppContext.maskedPan.substring(d_len - 4, d_len);

					if (!endStr.equals(dstr)) {
						CommonUtils.showToast(STSwipAndPIN.this, getString(R.string.plz_swipe_err));
						CommonUtils.cancelToast();
						cancelAndReturn();
					} else {
						// maskedPan is overwritten only after the comparison, because the
						// comparison reads the old value.
						AppContext.maskedPan = CommonUtils.maskCardNo(AppContext.pan);
						startInputPin = true;
					}

				} else {
					AppContext.maskedPan = CommonUtils.maskCardNo(AppContext.pan);
					startInputPin = true;
				}

				if (startInputPin) {
					// Posting 100 lets showPinPrompt update views on the handler's thread while
					// startPinEntry calls the reader from this callback's thread.
					MessageSender.send(STSwipAndPIN.this.messageHandler, 100);
					startPinEntry();
				}

			}
		}

	}

	/**
	 * Slides the IC image from its place to the left by half the screen width in absolute pixels,
	 * once over two seconds. For example, a width of 720 gives -360.
	 */
	private void startInputAnimation() {
		AppLog.debug("startINPUT.....");
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, -AppContext.getScreenWidth() / 2,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);

		translateAnimation.setDuration(1000 * 2);
		translateAnimation.setRepeatCount(0);
		translateAnimation.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(translateAnimation);

	}

	/**
	 * Repeats without end, moving the hand half its width right and 0.4 of its height down, until
	 * message 342 clears it.
	 */
	private void startHandAnimation() {
		magneticCardImage.setVisibility(View.GONE);
		icCardImage.setVisibility(View.GONE);
		handImage.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.4f);
		translateAnimation.setDuration(1000 * 2);
		translateAnimation.setRepeatCount(-1);
		translateAnimation.setRepeatMode(Animation.RESTART);
		handImage.startAnimation(translateAnimation);
	}

	/**
	 * Keeps the reader call off the UI thread. An exception thrown out of swipeCard only becomes a
	 * 2312 toast tagged F38, with no cancel.
	 */
	private void startCardReading() {
		new Thread() {
			public void run() {
				try {
					swipeCard();
				} catch (Exception e) {
					MessageSender.send(messageHandler, 2312, getString(R.string.error_call_dev, ":F38"));
				}
			}
		}.start();
	}

	private void swipeCard() {
		// Type 61 alone switches the card type from 3 to 1. tips is the text passed to the reader,
		// including its leading spaces.
		int cardType = 3;// swip
		String tips = "   " + getString(R.string.consume);
		if (12345 == getIntent().getFlags()) {
			// The 12345 flag, 41 and 71 overwrite AppContext.amount with the twelve-F string, and
			// startPinEntry and most cases of startPbocFlow later read it from there.
			AppContext.amount = "FFFFFFFFFFFF";
			tips = " " + getString(R.string.swip_card_for_cardno);
		} else if (businessType == 41) {
			AppContext.amount = "FFFFFFFFFFFF";
			tips = " " + getString(R.string.yecx_title);
		} else if (businessType == 31) {
			tips = "   " + getString(R.string.repeal_check);
		} else if (businessType == 51) {
			tips = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			tips = " " + getString(R.string.tool_sjcz_title);
			cardType = 1;
		} else if (businessType == 71) {
			AppContext.amount = "FFFFFFFFFFFF";
			tips = " " + getString(R.string.swip_card_for_cardno);
		}

		AppLog.debug("startSwipe,AppContext.amount:" + AppContext.amount);
		// Event 1 of the int callback starts the chip flow, 2 posts a cancel and 3 posts a
		// timeout; other events are ignored. The five-string callback is the magnetic read. In the
		// error callback, errCode 1 or 2 becomes 9758 and any other code becomes a message tagged
		// F39.
		AppContext.draleroApi.a(cardType, 0, 60, 1, tips, AppContext.amount, new b() {
			@Override
			public void a(int paramInt) {
				AppLog.debug("swip card ,eventId:" + paramInt);
				if (paramInt == 1) {// IC_CARD
					AppContext.cardType = "IC_CARD";
					AppLog.debug("startSwipe,cardType:IC_CARD");
					startPbocFlow();
				}
				if (paramInt == 2) { // cancel
					MessageSender.send(STSwipAndPIN.this.messageHandler, -100, -100);
				}
				if (paramInt == 3) { // timeout
					MessageSender.send(STSwipAndPIN.this.messageHandler, 2312, 555);
				}
			}

			@Override
			public void a(String s, String s1, String s2, String s3, String s4) {
				// s3 carries track 2. Every F is stripped before the text is split at '='.
				String track2 = s3.replace("F", "");
				AppContext.cardType = "MAGNETIC_CARD";
				AppLog.debug("startSwipe,cardType:MAGNETIC_CARD");
				handleTrack2(track2);
			}

			@Override
			public void a(int errCode, String errDesc) {
				if (errCode == 1 || errCode == 2) {
					MessageSender.send(STSwipAndPIN.this.messageHandler, -100, 9758);
				} else {
					MessageSender.send(STSwipAndPIN.this.messageHandler, -100, getString(R.string.error_call_dev, ":F39") + AppContext.appRouter.getMessage(errCode, ErrorCategory.ST));

				}
			}
		});
	}

	/**
	 * The reader returns a string whose first twelve characters are split into a six-character
	 * batch number and a six-character trace number. For example, "000001000123" gives batchNo
	 * "000001" and traceNo "000123". Success chains straight into updateSerialNumber.
	 */
	private void readBatchNumber() {
		new Thread() {
			public void run() {
				try {
					AppContext.draleroApi.c(new b() {
						@Override
						public void a(int errCode, String errDesc) {
							AppLog.debug("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
							MessageSender.send(messageHandler, 2312, getString(R.string.error_call_dev, ":F59") + AppContext.appRouter.getMessage(errCode, ErrorCategory.ST));
						}

						@Override
						public void b(String batchnumber) {
							AppLog.debug("读取批次号流水号成功" + batchnumber);
							AppContext.batchNo = batchnumber.substring(0, 6);
							AppContext.traceNo = batchnumber.substring(6, 12);
							updateSerialNumber();
						}
					});
				} catch (Exception e) {
					MessageSender.send(messageHandler, 2312, getString(R.string.error_call_dev, ":F61"));
				}
			}
		}.start();
	}

	/**
	 * Advances the trace number by one (for example, "000123" goes to formatSerialNo(124)) and
	 * writes batch plus trace back to the reader. Only a successful write opens the trading
	 * screen. A trace that is not numeric throws inside the try and becomes an F63 toast.
	 */
	private void updateSerialNumber() {
		new Thread() {
			public void run() {
				try {
					AppContext.traceNo = CommonUtils.formatSerialNo(Integer.parseInt(AppContext.traceNo) + 1);
					String str = AppContext.batchNo + AppContext.traceNo;
					AppContext.draleroApi.a(str, new b() { // 保存流水号
						@Override
						public void a(int errCode, String errDesc) {
							AppLog.debug("18保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
							MessageSender.send(messageHandler, 2312, getString(R.string.error_call_dev, ":F62") + AppContext.appRouter.getMessage(errCode, ErrorCategory.ST));
						}

						@Override
						public void h() {
							AppLog.debug("更新批次号+流水号,成功");
							openTradingScreen();
						}

					});
				} catch (Exception e) {
					MessageSender.send(messageHandler, 2312, getString(R.string.error_call_dev, ":F63"));
				}
			}
		}.start();
	}

	/**
	 * Stops the animations, warns on the POS for an IC card and finishes, so back navigation skips
	 * this screen. Types 71 and others not listed open no screen here.
	 */
	private void openTradingScreen() {
		// The trading screens read the card read here under these names.
		AppContext.deviceLinkFlag = AppContext.cardType;
		AppContext.deviceIdFlag = AppContext.pinBlock;
		AppContext.deviceSerialFlag = AppContext.pan;
		AppContext.deviceBindFlag = AppContext.expireDate;
		AppContext.deviceReadyFlag = AppContext.panSerial;
		AppContext.deviceTypeFlag = AppContext.field55;
		AppContext.deviceVersionFlag = AppContext.track2;
		if (businessType == 21) {
			startActivity(new Intent(this, STTrading.class));
		} else if (businessType == 31) {
			startActivity(new Intent(this, STUndoTrading.class));
		} else if (businessType == 41) {
			startActivity(new Intent(this, STBalanceQuery.class));
		} else if (businessType == 51) {
			startActivity(new Intent(this, STCCPBTrading.class));
		} else if (businessType == 61) {
			startActivity(new Intent(this, STMRTrading.class));
		}
		MessageSender.send(messageHandler, 342);
		if (("IC_CARD").equals(AppContext.cardType)) {
			CommonUtils.showOnPos(getString(R.string.pos_show_warning_01), getString(R.string.pos_show_warning_02), 60);
		}
		finish();
	}

	/**
	 * Builds the EMV tags for the chip transaction. 9C is the transaction type ("20" for revoke,
	 * "30" for balance, "00" otherwise). 9F02 is the authorised amount, and 9F03, the other
	 * amount, is always zero. Balance sends zeros for 9F02, so the forced twelve-F amount never
	 * reaches the card there.
	 */
	private void startPbocFlow() {
		Map<String, String> map = new HashMap<String, String>();
		if (businessType == 31) {
			map.put("9C", "20");
			map.put("9F02", AppContext.amount);
			map.put("9F03", "000000000000");
		} else if (businessType == 41) {
			map.put("9C", "30");
			map.put("9F02", "000000000000");
			map.put("9F03", "000000000000");
		} else {
			map.put("9C", "00");
			map.put("9F02", AppContext.amount);
			map.put("9F03", "000000000000");
		}
		AppLog.debug("9C:" + map.get("9C"));

		map.put("DF7C", "01");
		map.put("DF71", "06");
		map.put("DF72", "01");
		map.put("DF73", "01");

		byte[] data = null;
		try {
			// e.a encodes the map into the byte form sent to the reader; the tag values are fixed
			// here apart from the amount.
			data = e.a(map);
		} catch (Exception e) {
			AppLog.error("tlv error ", e);
		}

		AppContext.draleroApi.a(data, new b() {
			@Override
			public void a(int errCode, String errDesc) {
				// Error 4 is the only code treated as a failed card read; 1 or 2 become 9758 as
				// elsewhere.
				if (errCode == 1 || errCode == 2) {
					MessageSender.send(messageHandler, -100, 9758);
				} else if (errCode == 4) {
					MessageSender.send(messageHandler, -100, -200);
				} else {
					MessageSender.send(messageHandler, -100, getString(R.string.error_call_dev, ":F43") + AppContext.appRouter.getMessage(errCode, ErrorCategory.ST));
				}
			}

			@Override
			public void a(byte[] f55, String ps, String t2, String ed, String sc) {
				boolean startInputPin = false;
				// The read continues only when the status is "03" and track 2 is present; any
				// other result goes to the read-failure path below.
				if ("03".equals(sc) && t2 != null) {
					String track2 = t2.replace("F", "");
					AppContext.panSerial = ps;
					AppLog.debug("PBOC panSerial:" + ps);
					AppContext.track2 = track2;
					AppContext.pan = track2.substring(0, track2.indexOf("="));
					// The chip data, expiry date and PAN serial are kept only on this path, and
					// openTradingScreen copies them on.
					AppContext.field55 = com.dralero.mpos.b.b.a(f55);
					AppContext.expireDate = ed;

					if (businessType == 31) {
						int t_len = AppContext.pan.length();
						String endStr = AppContext.pan.substring(t_len - 4, t_len);

						int d_len = AppContext.maskedPan.length();
						String dstr = AppContext.maskedPan.substring(d_len - 4, d_len);
						if (!endStr.equals(dstr)) {
							CommonUtils.showToast(STSwipAndPIN.this, getString(R.string.plz_swipe_err));
							CommonUtils.cancelToast();
							cancelAndReturn();
						} else {
							AppContext.maskedPan = CommonUtils.maskCardNo(AppContext.pan);
							startInputPin = true;
						}

					} else if (12345 == getIntent().getFlags()) {
						AppContext.cardManagePan = track2.substring(0, track2.indexOf("="));
						AppContext.cardManageMaskedNo = CommonUtils.maskCardNo(AppContext.cardManagePan);
						AppContext.draleroApi.a(0, new b() {
							@Override
							public void a(int errCode, String errDesc) {
								if (errCode == 1 || errCode == 2) {
									MessageSender.send(messageHandler, -100, 9758);
								} else {
									CommonUtils.resetDevice(DeviceModel.C821);
									MessageSender.send(STSwipAndPIN.this.messageHandler, 342);
									finish();
								}
							}

							@Override
							public void g() {
								AppLog.debug("onEndPBOCSucxxxx");
								CommonUtils.resetDevice(DeviceModel.C821);
								MessageSender.send(STSwipAndPIN.this.messageHandler, 342);
								finish();
							}

						});

					} else if (businessType == 71) {

						AppContext.cardManagePan = track2.substring(0, track2.indexOf("="));
						AppContext.cardManageMaskedNo = CommonUtils.maskCardNo(AppContext.cardManagePan);
						AppContext.draleroApi.a(0, new b() {
							@Override
							public void a(int errCode, String errDesc) {
								if (errCode != 1 && errCode != 2) {
									CommonUtils.resetDevice(DeviceModel.C821);
									MessageSender.send(STSwipAndPIN.this.messageHandler, 342);
									finish();
								}
							}

							@Override
							public void g() {
								AppLog.debug("onEndPBOCSucxxxx");
								CommonUtils.resetDevice(DeviceModel.C821);
								MessageSender.send(STSwipAndPIN.this.messageHandler, 342);
								finish();
							}

						});

						// For 71 the result is set and the screen finishes right after the end
						// call is made, without waiting for its callback.
						Intent intent = new Intent();
						intent.putExtra("pan", AppContext.pan);
						setResult(0x1002, intent);
						CommonUtils.resetDevice(DeviceModel.C821);
						finish();

					} else {
						AppContext.maskedPan = CommonUtils.maskCardNo(AppContext.pan);
						startInputPin = true;
					}

					if (startInputPin) {
						MessageSender.send(STSwipAndPIN.this.messageHandler, 100);
						startPinEntry();
					}

				} else {
					// 降级处理
					MessageSender.send(messageHandler, -100, -200);
				}
			}
		});

	}

	/**
	 * Posting 54 replaces the card animations with the hand. The masked PAN goes into the field
	 * each layout uses: card_number for 51, ext_data for 61, and card_number1 otherwise.
	 */
	private void showPinPrompt() {
		MessageSender.send(messageHandler, 54);
		titleView.setText(getString(R.string.plz_enter_pin));
		if (businessType == 51) {
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.content_sub_title2);

			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.maskedPan);
		} else if (businessType == 61) {
			TextView cardTitle = (TextView) findViewById(R.id.ext_data_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.sjcz_bankcardno_title);

			TextView cardNumber = (TextView) findViewById(R.id.ext_data);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.maskedPan);
		} else {
			cardNumberView.setText(AppContext.maskedPan);
		}
	}

	private void startPinEntry() {
		String tips = getString(R.string.consume);
		// Balance forces the twelve-F amount again, the same as swipeCard, so the PIN request
		// carries the same value.
		if (businessType == 41) {
			AppContext.amount = "FFFFFFFFFFFF";
			tips = getString(R.string.yecx_title);
		} else if (businessType == 31) {
			tips = getString(R.string.repeal_check);
		} else if (businessType == 51) {
			tips = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			tips = getString(R.string.tool_sjcz_title);
		}
		// Sends the PAN, prompt text, amount and masked PAN for PIN entry. Errors 1 or 2 cancel
		// through 9758, and other errors show a toast tagged F44.
		AppContext.draleroApi.a(6, 6, 0, 60, AppContext.pan, tips, AppContext.amount, AppContext.maskedPan, new b() {
			@Override
			public void a(int errCode, String errDesc) {
				if (errCode == 1 || errCode == 2) {
					MessageSender.send(messageHandler, -100, 9758);
				} else {
					MessageSender.send(messageHandler, -100, getString(R.string.error_call_dev, ":F44") + AppContext.appRouter.getMessage(errCode, ErrorCategory.ST));
				}
			}

			@Override
			public void a(int paramInt, byte[] data) {
				// The PIN block is kept as hex for openTradingScreen; posting 200 then starts
				// readBatchNumber.
				AppContext.pinBlock = IsoUtils.bytesToHex(data);
				AppLog.debug("pin block received");
				MessageSender.send(STSwipAndPIN.this.messageHandler, 200);
			}

			@Override
			public void b(int retCode) {
				// Only retCode 2 (cancel) and 3 (timeout) are handled; any other code leaves the
				// screen waiting.
				if (retCode == 2) { // cancel
					CommonUtils.showToast(STSwipAndPIN.this, getResources().getString(R.string.user_cancle));
					MessageSender.send(STSwipAndPIN.this.messageHandler, -200, -100);
				}
				if (retCode == 3) { // timeout
					MessageSender.send(STSwipAndPIN.this.messageHandler, 2312, 555);
				}
			}

		});

	}

	/**
	 * Always resets the reader and logs the result. Unless the flags equal 12345, it opens the
	 * screen the trade came from: orders for 31, consume for 21, the tool navigation for 41. Types
	 * 51, 61 and 71 open nothing. It then stops the animations and finishes.
	 */
	private void cancelAndReturn() {
		CommonUtils.showToast(this, getString(R.string.user_cancle));
		AppLog.debug("STSwipAndPIN device reset:" + CommonUtils.resetDevice(DeviceModel.C821));

		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				startActivity(new Intent(this, OrderScreen.class));
			} else if (businessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (businessType == 41) {
				AppContext.naviType = ScreenType.TOOL;
				startActivity(new Intent(this, UINavi.class));
			} else if (businessType == 51) {

			} else if (businessType == 61) {

			}

		}

		MessageSender.send(messageHandler, 342);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// ConsumeScreen leaves the amount as typed in transAmount: shown as it is, sent as 12 digits of fen.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmount != null) {
			AppContext.amountText = AppContext.displayAmount = CommonUtils.formatAmount(AppContext.transAmount);
			AppContext.amount = AppContext.tradeAmount = AppContext.isoAmount = CommonUtils.amountToCents(AppContext.transAmount);
		} else if ((getIntent().getIntExtra("businessType", 21) == 51 || getIntent().getIntExtra("businessType", 21) == 61)
				&& AppContext.amount != null && AppContext.amount.contains(".")) {
			// CCPBInputAmount (51; what the card pays: payAmount) and MobileRechargeScreen (61) leave the amount as
			// shown: shown so, sent to the reader and the trading screen as 12 digits of fen
			AppContext.amountText = AppContext.amount;
			// For 51 the card pays payAmount while amountText keeps the amount shown. For example,
			// "12.34" is sent as "000000001234".
			AppContext.amount = AppContext.tradeAmount = CommonUtils.amountToCents(
					getIntent().getIntExtra("businessType", 21) == 51 ? AppContext.payAmount : AppContext.amount);
		}
		initViews();
		// Type 61 without the flag loops the magnetic animation forever instead of alternating it
		// with the IC animation.
		if (businessType != 61) {
			MessageSender.send(messageHandler, 1234);
		} else {
			if (12345 == getIntent().getFlags()) {
				MessageSender.send(messageHandler, 1234);
			} else {
				startMagneticAnimation(-1);
			}

		}
		startCardReading();
		// Clears any expiry date left from an earlier card; the magnetic path never sets it, so
		// openTradingScreen then copies null.
		AppContext.expireDate = null;

	}

	@Override
	protected void onDestroy() {
		// Dropping every pending message ends the 1234/4321 loop before the handler reference is
		// cleared.
		messageHandler.removeCallbacksAndMessages(null);
		CommonUtils.cancelToast();
		messageHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLog.debug("keyCode:" + keyCode);
		// Volume keys are swallowed so they do nothing here. Home and back cancel the same way as
		// the header back button.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_HOME:
			cancelAndReturn();
			return true;
		case KeyEvent.KEYCODE_BACK:
			cancelAndReturn();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
