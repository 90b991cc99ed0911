/*
 * Runs one card-read-and-PIN screen for a Bluetooth card reader: it animates swipe and insert
 * prompts, asks AppContext.bbposBtApi to detect a card on a background thread, then either takes a
 * magnetic stripe's PAN and encrypted track or runs the EMV chip flow to collect TLV data and the
 * card number. Device callbacks and worker threads report back by posting codes to one Handler,
 * which does the UI steps: stopping the animation, showing the PIN dialog, or showing errors and
 * resetting. The entered PIN becomes a PIN block XORed with the PAN, then triple-DES encrypted
 * under a key built from the bank UID that createUuid stores and the reader's random number.
 * Results travel through AppContext static fields and Intent extras to the next screen, chosen by
 * businessType; type 71 only hands the PAN back to the caller.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.listener.DebouncedClickListener;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

public class BTbbposSwipAndPIN extends Activity implements OnClickListener {
	/**
	 * Read from the intent in initViews (default 21); it picks the labels, the dialog title, the
	 * next screen and the back target, and 71 means only the PAN is wanted.
	 */
	private int businessType;
	private TextView mainTitleView;
	private TextView cardNumberView;
	private ImageView magneticCardImage;
	private ImageView icCardImage;
	private Dialog dialog;
	int retryCount = 0;
	/**
	 * Chip TLV from the EMV batch-data callback, forwarded as the field55ForSign extra; stays null
	 * on the magnetic path.
	 */
	private String field55Data;
	/**
	 * TLV from the EMV online-process callback; fetchCardNumber derives the reader's random number
	 * from it, and it is forwarded as the pinData extra.
	 */
	private String pinData = null;
	/**
	 * Set to "Y" for a chip read and "N" for a stripe read in startCardCheck, forwarded as the
	 * ICFlag extra.
	 */
	private String icFlag = "";
	/**
	 * cardNum, isBigBank and idNoForCCPB are overwritten from the intent in onCreate and only
	 * forwarded, for type 51.
	 */
	private String cardNum = "";
	private String isBigBank = "'";
	/* 身份证号 */
	private String idNoForCCPB = "";

	/**
	 * 生成PINBLOK
	 * 
	 * @param userPin
	 * @return
	 */
	private String buildPinBlock(String userPin) {
		// Returns "" when the PIN is empty or any step throws, for example a stored PAN shorter
		// than 13 characters, which makes the second substring fail.
		String pinBlock = "";
		try {
			String oldPin = "";
			// Drops the PAN's last digit, then keeps the 12 before it; e.g. 6212345678901234567
			// loses the final 7 and keeps 567890123456, giving 0000567890123456.
			String cardNo = AppContext.deviceStatusFlag;// 获取到的全卡号
			cardNo = cardNo.substring(0, cardNo.length() - 1);
			cardNo = cardNo.substring(cardNo.length() - 12, cardNo.length());
			AppLog.debug(cardNo + "------newcardno1");
			cardNo = "0000" + cardNo;
			if (!TextUtils.isEmpty(userPin)) {
				// A six-digit PIN gives 06 + PIN + eight F, e.g. 123456 becomes 06123456FFFFFFFF,
				// the same 16 hex characters as the PAN field; any other length takes the 12
				// prefix and two F.
				if (userPin.length() == 6) {
					oldPin = "06" + userPin + "FFFFFFFF";
				} else {
					oldPin = "12" + userPin + "FF";
				}
			}

			// XORs the two values byte by byte; with the examples above, 00 00 56 78 90 12 34 56
			// against 06 12 34 56 FF FF FF FF gives 06 12 62 2E 6F ED CB A9.
			if (!TextUtils.isEmpty(oldPin) && !TextUtils.isEmpty(cardNo)) {
				pinBlock = IsoUtils.bytesToHex(IsoUtils.xorBytes(
						IsoUtils.hexStringToBytes(cardNo),
						IsoUtils.hexStringToBytes(oldPin)));
			}

		} catch (Exception e) {
			AppLog.error("bbpos_get_pinblok-err--" + e);
		}
		return pinBlock;
	}

	/**
	 * Every UI step from device callbacks and worker threads funnels through here as a message
	 * code; the handler != null checks cover posts that arrive after onDestroy has cleared the
	 * field.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 4321 and 1234 alternate: each plays one animation and schedules the other 2000 ms
			// later, so the chip and stripe prompts swap every two seconds until 342 removes
			// whichever one is pending.
			case 4321:
				startIcAnimation();
				if (handler != null) {
					handler.removeMessages(1234);
					handler.sendEmptyMessageDelayed(1234, 2000);
				}
				break;
			case 1234:
				startMagneticAnimation(0);
				if (handler != null) {
					handler.removeMessages(4321);
					handler.sendEmptyMessageDelayed(4321, 2000);
				}
				break;
			// Both codes are removed because either may be the one currently queued.
			case 342:
				if (handler != null) {
					handler.removeMessages(1234);
					handler.removeMessages(4321);// 释放
				}
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				break;

			/* 读卡失败 */
			case 5508:
				CommonUtils.dismissLoading();
				CommonUtils.showToast(BTbbposSwipAndPIN.this, "读卡错误bb10");
				break;
			/* 读卡成功，输入密码 */
			case 5500:
				cardNumberView.setText(AppContext.stringE);
				showPinDialog();
				break;

			// Posted by the dialog's cancel button and by requestCardRead on an exception; only
			// closes the screen.
			case 2312:
				finish();
				break;
			case 2313:
				CommonUtils.dismissLoading();
				String msgstr2313 = (String) msg.obj;
				CommonUtils.showToast(BTbbposSwipAndPIN.this, msgstr2313);
				break;
			// arg1 600 also resets the device and leaves; other values only show the text, which
			// startTransaction sends when setAmount fails.
			case 2314:
				CommonUtils.dismissLoading();
				String msgstr2314 = (String) msg.obj;
				if (msg.arg1 == 600) {
					CommonUtils.showToast(BTbbposSwipAndPIN.this, msgstr2314);
					resetAndReturn();
				}
				CommonUtils.showToast(BTbbposSwipAndPIN.this, msgstr2314);
				break;
			// Chip card number and random number are ready (from fetchCardNumber), so the PIN can
			// be asked for.
			case 2315:
				CommonUtils.dismissLoading();
				showPinDialog();
				break;
			case 2316:
				CommonUtils.dismissLoading();
				CommonUtils.showToast(BTbbposSwipAndPIN.this, "POS异常bb13");
				break;
			// EMV batch data has arrived; the card number is now read, using the TLV kept by the
			// online-process callback.
			case 5507:
				fetchCardNumber(pinData);
				break;
			// Reached when a stripe is swiped from a card whose service code marks it as a chip
			// card, or when the reader asks for the chip; it prompts and starts a fresh read.
			case 129:
				CommonUtils.showToast(BTbbposSwipAndPIN.this,
						getString(R.string.trans_mode_1));
				requestCardRead();
				break;
			// The PIN dialog's OK posts the typed text here; goToTradingScreen runs whether or not
			// a PIN was typed.
			case 234:
				String userPin = (String) msg.obj;
				if (TextUtils.isEmpty(userPin)) {// 若不设置密码
					AppContext.deviceIdFlag = "";// 此时 deviceIdFlag,pinBlock为空字符串
					AppLog.debug("CREATE_PINBLOK--true-pwd---null----");
				} else {
					String pinBlock = buildPinBlock(userPin);

					encryptPinBlock(pinBlock);
				}
				goToTradingScreen();
				break;

			// arg1 picks the outcome. startCardCheck posts its detection failures with 501, which
			// matches none of the listed values, so e.g. a timeout shows 501 plus its text and
			// then resets the device and leaves.
			case -100:
				CommonUtils.dismissLoading();
				String message = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == -100) {
					MessageSender.send(handler, 342);
					CommonUtils.showToast(BTbbposSwipAndPIN.this,
							getString(R.string.user_cancle));
					finish();
				} else if (msg.arg1 == -200) {
					CommonUtils.showToast(BTbbposSwipAndPIN.this,
							getString(R.string.read_card_failed01));
					resetAndReturn();
				} else if (msg.arg1 == 400) {
					CommonUtils.showToast(BTbbposSwipAndPIN.this, msg.arg1 + message);
					requestCardRead();
				} else if (msg.arg1 == 500) {
					CommonUtils.showToast(BTbbposSwipAndPIN.this, msg.arg1 + message);
					requestCardRead();
				} else {
					CommonUtils.showToast(BTbbposSwipAndPIN.this, msg.arg1 + message);
					resetAndReturn();
				}
			default:
				break;
			}
		}

	};
	
	/**
	 * Hides the chip image and slides the stripe image from half its width left to 1.5 widths
	 * right over 2000 ms; 0 plays once (the handler alternation reschedules it), -1 is
	 * Animation.INFINITE and loops.
	 */
	private void startMagneticAnimation(int repeatCount) {
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		magneticCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		ta.setDuration(2000);
		ta.setRepeatCount(repeatCount);
		ta.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(ta);
	}

	/**
	 * 生成由互不相同的数字组成的随机数字串
	 * 
	 * @param length
	 * @return
	 */
	private static String randomDigits(int length) {
		// 检查
		if (length < 1 || length > 10) {
			// Lengths above 10 can't be filled, since each of the ten digits may appear only once.
			throw new IllegalArgumentException("cannot random " + length
					+ " bit number");
		}

		Random random = new SecureRandom();

		// One digit needs no uniqueness tracking.
		if (length == 1) {
			return String.valueOf(random.nextInt(10));
		}

		// 跟踪产生过的数字
		int flag = 0;
		char[] str = new char[length];
		// flag is a bitmask where bit d is set once digit d is used; after 3 and 7 it is 8 | 128 =
		// 136, so a new draw of 3 tests 8 & 136, which is nonzero, and is drawn again.
		for (int i = 0; i < length; i++) {
			int digit;
			do {// 随机取一个不同的数字0-9
				digit = random.nextInt(10);
			} while (((1 << digit) & flag) != 0);
			// 保存
			flag |= 1 << digit;
			// 数字添加到结果中
			str[i] = (char) ('0' + digit);
		}

		return new String(str);
	}

	/**
	 * 加密生成的pinblok
	 */
	private String encryptPinBlock(String pinBlock) {
		// The key string is the bank UID from createUuid, the last four characters of
		// deviceNameFlag (the reader's random number) and FFFF; a 24-character UID gives 32
		// characters. An empty random number leaves out the middle part.
		String randomNumberKey2 = "";
		AppLog.debug("encryptionPinblok--加密pinblok");
		String randomNumber = AppContext.deviceNameFlag;
		if (!TextUtils.isEmpty(randomNumber))
			randomNumberKey2 = randomNumber.substring(
					randomNumber.length() - 4, randomNumber.length());
		if (!TextUtils.isEmpty(pinBlock)) {
			try {

				// The hex result is kept in deviceIdFlag, which goToTradingScreen forwards as the
				// pinblock extra; if encryption throws, deviceIdFlag keeps whatever it held
				// before.
				AppContext.deviceIdFlag = IsoUtils.bytesToHex(IsoUtils.tripleDesEncrypt(
						(AppContext.getBankUid() + randomNumberKey2 + "FFFF"),
						pinBlock));
			} catch (Exception e) {
				AppLog.error("encryptionPinblok---" + e);
			}
		}
		return "";
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// 设置设备图片
		((ImageView) findViewById(R.id.pos_icon))
				.setImageResource(R.drawable.m188_face);

		// 磁条卡图片
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImage.setImageResource(R.drawable.ic_card_front);
		// IC卡图片
		icCardImage = (ImageView) findViewById(R.id.ic_card_img);

		mainTitleView = (TextView) findViewById(R.id.main_head_title);
		mainTitleView.setText(getString(R.string.plz_swipe));
		TextView smallLabel = (TextView) findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);

		cardNumberView = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// Must run before anything that reads businessType; onCreate reads the same extra on its
		// own because its amount setup comes before this call.
		businessType = getIntent().getIntExtra("businessType", 21);
		// The amount shown is AppContext.stateJ, which onCreate set from transAmountFormatted for
		// type 21.
		if (businessType == 31) {
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			TextView amountValueView = (TextView) findViewById(R.id.amount_value);
			amountValueView.setText(AppContext.stateJ);

		} else if (businessType == 21) {
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			TextView amountValueView = (TextView) findViewById(R.id.amount_value);
			amountValueView.setText(AppContext.stateJ);

		} else if ((businessType == 41)) {
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);

			TextView amountValueView = (TextView) findViewById(R.id.amount_value);
			amountValueView.setVisibility(View.GONE);
		} else if (businessType == 51) {
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			TextView t = (TextView) findViewById(R.id.tip);
			t.setVisibility(View.GONE);
			LinearLayout l = (LinearLayout) findViewById(R.id.help_layout_11);
			l.setVisibility(View.GONE);
			// An intent with flags equal to 12345 selects the variant without amounts;
			// resetAndReturn also skips its navigation for these flags.
			if (12345 == getIntent().getFlags()) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.amount_layout);
				rl.setVisibility(View.GONE);
				mainTitleView.setText(getString(R.string.tool_function_sub_title2));
			} else {
				mainTitleView.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitleView1 = (TextView) findViewById(R.id.card_title1);
				cardTitleView1.setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.stateO);
				amountTitle = (TextView) findViewById(R.id.amount_title);
				amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
				TextView amountValueView = (TextView) findViewById(R.id.amount_value);
				amountValueView.setText(AppContext.stateJ);

				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountView = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountView.setVisibility(View.VISIBLE);
				ccpbAmountView.setText(AppContext.stateK);
			}

		} else if (businessType == 61) {
			smallLabel.setText(getString(R.string.tool_cz_title));
			TextView t = (TextView) findViewById(R.id.tip);
			t.setVisibility(View.GONE);
			LinearLayout l = (LinearLayout) findViewById(R.id.help_layout_11);
			l.setVisibility(View.GONE);

			amountTitle.setText(getString(R.string.phoneno_title));
			TextView amountValueView = (TextView) findViewById(R.id.amount_value);
			amountValueView.setText(AppContext.rechargePhone);

			TextView cardTitleView1 = (TextView) findViewById(R.id.card_title1);
			cardTitleView1.setText(R.string.cz_amount_title);
			TextView cz = (TextView) findViewById(R.id.card_number1);
			cz.setText(AppContext.rechargeAmount);

			/* 交易金额 */
			TextView cardTitleView = (TextView) findViewById(R.id.card_title);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.acturl_amount_title);
			TextView amountNumberView = (TextView) findViewById(R.id.card_number);
			amountNumberView.setVisibility(View.VISIBLE);
			amountNumberView.setText(AppContext.stateJ);
		} else if (businessType == 71) {
			// Only the PAN is collected for this type, so there is no amount to show.
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}

	}

	/**
	 * 执行IC卡动画
	 */
	private void startIcAnimation() {
		// Hides the stripe image and slides the chip image down by half its height over 2000 ms,
		// once; the handler alternation repeats it.
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		ta.setDuration(2000);// 2s
		ta.setRepeatCount(0);
		ta.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(ta);
	}

	private void fetchCardNumber(final String tlvData) {

		// The device call runs on its own thread; its callback reports through handler codes 2315
		// or 2316, or, for type 71, returns the PAN directly.
		new Thread() {
			public void run() {
				try {

					AppContext.bbposBtApi
							.getEmvCardNumber(new EmvCardNumberCallback() {
								@Override
								public void onEmvCardNumber(int status, String cardNo) {
									if (status == 0) {
										AppContext.deviceStatusFlag = cardNo;// 卡号
										
										AppContext.stringE = CommonUtils
										.formatCardNumber(AppContext.deviceStatusFlag);

										// Type 71 returns the PAN to the calling activity with
										// result code 4098 and resets the reader instead of asking
										// for a PIN.
										if (businessType == 71) {
											Intent intent = new Intent();
											intent.putExtra("pan",
													AppContext.deviceStatusFlag);
											setResult(4098, intent);
											CommonUtils
													.resetDevice(DeviceModel.M188);
											finish();
										} else {
											// For chip cards the random number used in the PIN key
											// comes from this TLV; on the stripe path it came from
											// cardData instead.
											String randomNumber = AppContext.bbposBtApi
													.getEncRandomNumber(tlvData);
											AppContext.deviceNameFlag = randomNumber;
											AppLog.debug("creditCardNoField48--"
													+ AppContext.deviceStatusFlag);
											MessageSender.send(handler,
													2315);
										}
									} else {
										MessageSender.send(handler,
												2316);
									}

								}
							});
				} catch (Exception e) {
					// Any failure while starting the read ends in the same 2316 toast.
					try {
						AppLog.error("getCardNum--AppContext.bbPosCaller.getCardNO--" + e);
						MessageSender.send(handler,
								2316);
					} catch (Exception e1) {
						AppLog.error("getCardNum-RUN-" + e1);
						MessageSender.send(handler,
								2316);
					}
				}
			};
		}.start();

	}

	private void cleanUp() {
	}

	private void requestCardRead() {

		// The card check runs off the UI thread; if it throws, 2312 is posted, and the handler
		// only finishes the screen for that code.
		new Thread() {
			public void run() {
				try {

					startCardCheck();

				} catch (Exception e) {
					AppLog.error("bbposRequestCard,err", e);
					MessageSender.send(handler, 2312,
							getString(R.string.error_call_dev, ":T42"));
				}
			};
		}.start();

	}

	private void startCardCheck() {
		// A callback status other than 0 posts nothing, leaving the prompt animating.
		AppContext.bbposBtApi
				.checkCard(new CheckCardCallback() {

					@Override
					public void onCheckCardResult(int status,
							CheckCardResult result, Hashtable<String, String> cardData) {
						if (status == 0) {
							if (result == CheckCardResult.NONE) {
								MessageSender.send(
										handler,
										-100,
										501, "刷卡或插卡已超时");
							} else if (result == CheckCardResult.ICC) {
								AppLog.debug("bTbbposCaller.checkCard--ICC");
								CommonUtils.showLoading(BTbbposSwipAndPIN.this);
								icFlag = "Y";
								AppContext.deviceLinkFlag = "IC_CARD";
								if (businessType == 71) {
									 fetchCardNumber("");
								} else {
									startTransaction();
								}
							} else if (result == CheckCardResult.NOT_ICC) {
								MessageSender.send(handler, -100,
										501, "不是正确的IC卡");
							} else if (result == CheckCardResult.BAD_SWIPE) {
								MessageSender.send(
										handler,
										-100,
										501, "刷卡不良");
							} else if (result == CheckCardResult.MCR) {
								AppLog.debug("检测到磁条卡--bbpos-bt");
								icFlag = "N";
								AppContext.deviceLinkFlag = "MAGNETIC_CARD";
								// A missing or empty service code makes substring throw, leaving
								// head empty, so the card is treated as a plain stripe card.
								String serviceCode = cardData.get("serviceCode");
								String head = "";
								try {
									head = serviceCode.substring(0, 1);
								} catch (Exception e) {
								}
								if ("2".equals(head) || "6".equals(head)) {// 对刷ic卡进行筛选,磁条卡跳过此句
									MessageSender.send(handler,
											129);
								} else if ((businessType == 71)) {
									AppContext.deviceStatusFlag = cardData
											.get("PAN");
									Intent intent = new Intent();
									intent.putExtra("pan",
											AppContext.deviceStatusFlag);
									setResult(4098, intent);
									CommonUtils
											.resetDevice(DeviceModel.M188);
									finish();
								} else {
									// Keeps the encrypted track, the random number used by
									// encryptPinBlock and the PAN used by buildPinBlock.
									AppContext.deviceVersionFlag = cardData
											.get("encTrack2");
									AppContext.deviceNameFlag = cardData
											.get("randomNumber");
									AppContext.deviceStatusFlag = cardData
											.get("PAN");
									AppContext.stringE = CommonUtils
											.formatCardNumber(AppContext.deviceStatusFlag);
									MessageSender.send(handler,
											5500);
								}
							} else if (result == CheckCardResult.NO_RESPONSE) {
								MessageSender.send(
										handler,
										-100,
										501, "刷卡或插卡不正常");
							} else if (result == CheckCardResult.USE_ICC_CARD) {
								MessageSender.send(handler,
										129);
							}
						}
					}
				});
	}

	/**
	 * 去交易界面
	 */
	private void goToTradingScreen() {
		// Clears the spinner that the chip path showed.
		CommonUtils.dismissLoading();
		AppLog.debug(businessType + " ------urrentBusinessType");

		// Only types 21 and 51 open a next screen; 31, 41 and 61 fall through to finishing this
		// one.
		if (businessType == 21) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this,
					BBPOSTrading_bt.class);
			intent.putExtra("pinData", pinData);
			intent.putExtra("pinblock", AppContext.deviceIdFlag);
			intent.putExtra("ICFlag", icFlag);
			intent.putExtra("field55ForSign", field55Data);
			startActivity(intent);

		} else if (businessType == 41
				|| businessType == 31) {
		} else if (businessType == 51) {

			Intent intent = new Intent(BTbbposSwipAndPIN.this,
					BBPOSCCPBTrading.class);
			intent.putExtra("pinData", pinData);
			intent.putExtra("pinblock", AppContext.deviceIdFlag);
			intent.putExtra("ICFlag", icFlag);
			intent.putExtra("field55ForSign", field55Data);
			intent.putExtra("cardNum", cardNum);
			intent.putExtra("IsBigBank", isBigBank);
			intent.putExtra("idNoForCCPB", idNoForCCPB);
			startActivity(intent);

		} else if (businessType == 61) {
		} 

		// Stops the prompt animation so no further 1234 or 4321 posts follow the finish.
		MessageSender.send(handler, 342);
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
		}
		finish();
	}

	/**
	 * 显示输入密码的对话框
	 */
	private void showPinDialog() {

		// Stops the prompt alternation before the dialog covers the screen.
		MessageSender.send(handler, 342);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.input_pwd_layout, null);
		TextView amountTitleView = (TextView) layout.findViewById(R.id.amount_title32);

		TextView cardTitleView1 = (TextView) layout.findViewById(R.id.card_title132);

		TextView amountView = (TextView) layout.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.stateJ);

		TextView cardNumberTextView = (TextView) layout
				.findViewById(R.id.card_number132);
		cardNumberTextView.setText(AppContext.deviceStatusFlag);

		final EditText pinEditText = (EditText) layout
				.findViewById(R.id.input_pwd_32);

		// Type 51 shows stateO in the main card row and the card just read in a second row.
		if (businessType == 51) {
			cardTitleView1.setText(R.string.ccpb_card_title);
			cardNumberTextView.setText(AppContext.stateO);
			TextView cardTitleView = (TextView) layout.findViewById(R.id.card_title32);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.card_no_title);
			TextView dialogCardNumberView = (TextView) layout
					.findViewById(R.id.card_number32);
			dialogCardNumberView.setVisibility(View.VISIBLE);
			dialogCardNumberView.setText(AppContext.stringE);
		} else if (businessType == 61) {
			TextView extTitleView32 = (TextView) layout
					.findViewById(R.id.ext_data_title32);
			extTitleView32.setVisibility(View.VISIBLE);
			extTitleView32.setText(R.string.sjcz_bankcardno_title);
			TextView extDataView32 = (TextView) layout.findViewById(R.id.ext_data32);
			extDataView32.setVisibility(View.VISIBLE);
			extDataView32.setText(AppContext.stringD);
		} 

		String title = getString(R.string.consume);

		// Balance enquiry writes 0.00 into the shared stateJ, which later screens read.
		if (businessType == 41) {
			AppContext.stateJ = "0.00";
			amountView.setVisibility(View.GONE);
			amountTitleView.setVisibility(View.GONE);
			title = getString(R.string.yecx_title);
		} else if (businessType == 31) {
			title = getString(R.string.repeal_check);
		} else if (businessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		} 

		TextView textTitle = (TextView) layout
				.findViewById(R.id.main_head_title);
		textTitle.setText(title);

		ImageView backImage = (ImageView) layout
				.findViewById(R.id.main_head_back);
		backImage.setVisibility(View.VISIBLE);
		backImage.setImageResource(R.drawable.app_icon_small);
		TextView cancleBtn = (TextView) layout
				.findViewById(R.id.main_head_right_text);
		cancleBtn.setVisibility(View.VISIBLE);
		cancleBtn.setText(getString(R.string.btn_cancel));
		// Cancel posts 2312, which finishes the screen without resetting the reader.
		cancleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageSender.send(handler, 2312,
						555);
				dialog.dismiss();
			}
		});

		Button pwdOkBtn = (Button) layout.findViewById(R.id.pwd_ok_btn_14);
		pwdOkBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				MessageSender.send(handler,
						234, pinEditText.getText().toString());
				dialog.dismiss();
			}
		});

		// Not cancelable by back or an outside touch, so only the cancel and OK buttons close it.
		dialog = new Dialog(this, R.style.MyDialogs);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * 重置设备
	 */
	private void resetAndReturn() {
		// Shown on every reset path, including read errors that reach here through the handler.
		CommonUtils.showToast(this,
				getString(R.string.user_cancle));
		CommonUtils.resetDevice(DeviceModel.M188);
		AppLog.debug("bt-BBPOSSwipAndPIN device reset");
		// Intent flags of 12345 skip navigation, so the screen only finishes and the caller
		// reappears.
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				Intent intent = new Intent(BTbbposSwipAndPIN.this,
						OrderScreen.class);
				startActivity(intent);
			} else if (businessType == 21) {
				Intent intent = new Intent(BTbbposSwipAndPIN.this,
						ConsumeScreen.class);
				startActivity(intent);
			} else if (businessType == 41) {
				// The navigation screen is given the TOOL type before it starts.
				AppContext.deviceKind = ScreenType.TOOL;
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);
			} else if (businessType == 51) {
			} else if (businessType == 61) {
			} 
		}

		// Stops the animation alternation before finishing.
		MessageSender.send(handler, 342);
		cleanUp();
		finish();
	}

	/**
	 * 生成UUID
	 */
	private void createUuid() {
		// Builds 24 characters: two 8-digit strings (digits distinct within each 8, not across
		// them) and the first and last four characters of the serial number, e.g. a serial
		// ABCD1234WXYZ5678 adds ABCD5678.
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < 2; i++) {
				sb.append(randomDigits(8));
			}
			String imeiKey = AppContext.getSerialNumber();
			String frist = imeiKey.substring(0, 4);
			String last = imeiKey.substring(imeiKey.length() - 4,
					imeiKey.length());
			sb.append(frist);
			sb.append(last);
			AppContext.setBankUid(
					BTbbposSwipAndPIN.this, new String(sb));
		} catch (Exception e) {
			AppLog.debug("createUUID--ERRR");
			AppContext.setBankUid(BTbbposSwipAndPIN.this,
					"");
		}
		AppLog.debug("createUUID--" + sb);
	}

	public void startTransaction() {
		// The reader calls these in turn: amount request, PIN entry, final confirm, online process
		// and batch data; only the last posts 5507, which continues to fetchCardNumber.
		new Thread() {
			public void run() {
				try {
					AppContext.bbposBtApi.startEmv(
							new SetAmountCallback() {
								@Override
								public void onSetAmount(int status) {
									// A rejected setAmount posts 2314, which shows the failure
									// text.
									if (status == 0) {
										if (AppContext.bbposBtApi
												.setAmount(AppContext.transAmount)) {
											AppLog.debug("BT BBPOS -- checkamount succ");
										} else {
											MessageSender
													.send(handler,
															2314,
															"交易失败bb03");
											AppLog.debug("chekAmountOrOther-bt--ERR-"
													+ AppContext.stateI);
										}
									}
								}

							},
							new PinEntryCallback() {
								@Override
								public void onPinEntry(int status,
										PinEntrySource source) {
									AppLog.debug("2--输入假密码000000");
									AppContext.bbposBtApi.enterPin();
								}
							}, new FinalConfirmCallback() {
								@Override
								public void onFinalConfirm(int status) {
									AppContext.bbposBtApi.confirmAmount();
									AppLog.debug("3--确认金额");
								}

							}, new OnlineProcessCallback() {

								@Override
								public void onOnlineProcess(int status, String tlv) {
									// Keeps the TLV for the random-number lookup and answers the
									// reader so it goes on to the batch-data step.
									if (status == 0) {
										pinData = tlv;
										AppContext.bbposBtApi
												.sendOnlineResult();
										AppLog.debug("4-onRequestOnlineProcessCallback-继续处理--tlv="
												+ tlv);
									} else {
										MessageSender.send(handler,
												5508);
									}

								}

							}, new BatchDataCallback() {

								@Override
								public void onBatchData(int status, String tlv) {
									if (status == 0) {
										AppLog.debug("onReturnBatchDataCallback---BT--tlv--------="
												+ tlv);
										field55Data = tlv;
										MessageSender.send(handler,
												5507);
									} else {
										MessageSender.send(handler,
												5508);
									}

								}
							});
				} catch (Exception e) {
				}
			};
		}.start();

	}
	@Override
	public void onClick(View v) {
		// The title bar's back icon resets the reader and returns like the back key.
		switch (v.getId()) {
		case R.id.main_head_back:
			resetAndReturn();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 防止休眠
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me11swipcard_layout);
		// getStringExtra returns null for an absent extra, so these fields may be null when
		// forwarded.
		cardNum = getIntent().getStringExtra("cardNum");
		isBigBank = getIntent().getStringExtra("IsBigBank");
		idNoForCCPB = getIntent().getStringExtra("idNoForCCPB");
		// ConsumeScreen leaves the sale amount formatted in transAmountFormatted; this screen shows stateJ, BTBBPOSSign displayAmount.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmountFormatted != null) {
			AppContext.stateJ = AppContext.displayAmount = AppContext.transAmountFormatted;
		}
		// CCPBInputAmount leaves the repayment in amount; BBPOSCCPBTrading sends stateI.
		if (getIntent().getIntExtra("businessType", 21) == 51) AppContext.stateI = AppContext.amount;
		// Runs after the amount setup above, because the views it fills show stateJ.
		initViews();

		// Must come before any PIN is encrypted, since encryptPinBlock's key starts with the UID
		// stored here.
		createUuid();

		// Type 61 without the 12345 flags loops the stripe animation alone instead of alternating
		// with the chip prompt.
		if (businessType != 61) {
			MessageSender.send(handler, 1234);
		} else {
			if (12345 == getIntent().getFlags()) {
				MessageSender.send(handler, 1234);
			} else {
				startMagneticAnimation(-1);
			}
		}
		requestCardRead();
		AppContext.deviceBindFlag = null;
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages, including pending animation swaps, before the field is cleared,
		// which the handler's null checks rely on.
		handler.removeCallbacksAndMessages(null);
		CommonUtils.dismissLoading();
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed with no action; home and back reset the reader and return,
		// and other keys go to the default handling.
		boolean result = true;
		AppLog.debug("keyCode:" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			break;
		}
		case KeyEvent.KEYCODE_HOME: {
			resetAndReturn();
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			resetAndReturn();
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

}
