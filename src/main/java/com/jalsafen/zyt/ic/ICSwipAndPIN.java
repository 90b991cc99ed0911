/*
 * Runs one card-reader trade screen, choosing labels, read mode and the next screen from the
 * "businessType" intent extra (default 21) and from intent flags equal to 12345, which mean a
 * lookup of the card number only. onCreate starts card animations and a background card read.
 * Reader callbacks then either read the magnetic track or run the IC trade on the device, which
 * shows the masked card and opens the PIN dialog. The PIN goes to the reader, then the session key
 * is fetched and a counter is sent. After that the activity moves to the next screen. Worker
 * threads post integer message codes to the handler for all UI work, and each step shares its
 * results through static AppContext fields.
 */
package com.jalsafen.zyt.ic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;

import com.dornenex.device.CardInfo;
import com.dornenex.device.CardType2;
import com.dornenex.device.DataPacket;
import com.dornenex.device.DeviceConfig;
import com.dornenex.device.SwipeCardMode;
import com.dornenex.device.callback.BytesResultCallback;
import com.dornenex.device.callback.CardDataCallback;
import com.dornenex.device.callback.CardTypeCallback;
import com.dornenex.device.callback.NfcSwipeCallback;
import com.dornenex.device.callback.PayloadCallback;
import com.dornenex.device.callback.StringCallback;
import com.dornenex.device.callback.TextCallback;
import com.dornenex.device.callback.TradeCallback;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ICSwipAndPIN extends Activity implements OnClickListener {

	private ImageView magneticCardImage;
	private ImageView icCardImage;
	private ImageView handImage;
	private TextView titleView, cardNumberView;
	private Dialog pinDialog;
	/**
	 * Set once in initViews. It selects the labels, swipe mode, trade code, dialog title, cancel
	 * target and next activity, and any code outside the handled ones simply matches no branch.
	 */
	private int businessType;

	/**
	 * Runs on the main thread. Reader callbacks and worker threads post codes here through
	 * MessageSender, so this is the only place their results touch views or start navigation.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 36369 cancels the trade. Any other code shows a toast carrying the code and the
			// text.
			case -200: {
				String failMessage = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == 36369) {
					cancelAndExit();
				} else {
					CommonUtils.showToast(ICSwipAndPIN.this, "input pin error:" + msg.arg1
							+ failMessage);
				}
				break;
			}
			// handleError posts this with the device error code and text. The four listed codes
			// end the trade through cancelAndExit, and anything else only shows the text, so the
			// screen keeps waiting.
			case -100: {
				String failReason = msg.obj == null ? "" : (String) msg.obj;

				if (msg.arg1 == 36369
						|| msg.arg1 == 36370
						|| msg.arg1 == 21
						|| msg.arg1 == 36352) {
					cancelAndExit();
				} else {
					CommonUtils.showToast(ICSwipAndPIN.this, failReason);
				}
				break;
			}
			// Posted by showPinPrompt. Both pending loop ticks are removed first, because a queued
			// 1234 or 4321 would restart a card animation over the hand.
			case 54:
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				playHandAnimation();
				break;
			case 100:
				showPinPrompt();
				break;
			// Opens the PIN dialog. It is posted for magnetic cards by readIcCardData and for IC
			// cards once the trade payload arrives.
			case 156:
				// Not once the card was refused and the trade cancelled (finishing).
				if (!isFinishing()) {
					showPinDialog();
				}
				break;
			// Posted after the reader accepts the PIN, and it starts the session key and counter
			// chain.
			case 200:
				fetchSessionKeys();
				break;
			// Posted by the dialog's OK button. An empty PIN sets deviceIdFlag to sixteen F
			// characters and skips the reader PIN step, so navigation happens with no session key
			// or counter request.
			case 234: {
				String pin = (String) msg.obj;
				if (TextUtils.isEmpty(pin)) {
					AppContext.deviceIdFlag = "FFFFFFFFFFFFFFFF";
					navigateToNextScreen();
				} else {
					sendOnlineRequest(pin);
				}
				break;
			}
			// Posted by the dialog's cancel button. It finishes without the return-screen
			// navigation that cancelAndExit does.
			case 235:
				finish();
				break;
			// Stops every animation and the alternating loop. It is posted before finishing and
			// before the PIN dialog opens.
			case 342:
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				handImage.clearAnimation();
				break;
			// Together with 4321 this forms a loop. Each case removes the other's pending message
			// before queueing it, so only one tick is ever queued.
			case 1234:
				// magnetic and IC card animations alternate every two seconds
				startMagneticAnimation(0);
				handler.removeMessages(4321);
				handler.sendEmptyMessageDelayed(4321, 2000);
				break;
			case 2312:
				// handleError posts 555 for codes 3 and 36368, which become a cancel plus an
				// operator-timeout toast. Other 2312 posts carry only error text and show a toast.
				if (msg.arg1 == 555) {
					cancelAndExit();
					CommonUtils.showToast(
							ICSwipAndPIN.this,
							getString(R.string.error_operator_timeout,
									getString(R.string.error_cancel_trade_tips)));
					break;
				}
				CommonUtils
						.showToast(ICSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				break;
			case 4321:
				playIcCardAnimation();
				handler.removeMessages(1234);
				handler.sendEmptyMessageDelayed(1234, 2000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Binds the views and fills the header rows for the current businessType. Types 41, 51 and 61
	 * reuse the amount and card rows for other data or hide them.
	 */
	private void initViews() {
		ImageView poseIcon = (ImageView) findViewById(R.id.pos_icon);
		poseIcon.setImageResource(R.drawable.i21b_face);
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		icCardImage = (ImageView) findViewById(R.id.ic_card_img);
		handImage = (ImageView) findViewById(R.id.hand);

		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.plz_swipe));

		TextView smallLabel = (TextView) findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);

		TextView titleLabelTextView = (TextView) findViewById(R.id.amount_title);
		cardNumberView = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// With no extra the screen behaves as a consume (21) trade.
		businessType = getIntent().getIntExtra("businessType", 21);

		if (businessType == 31) {
			smallLabel.setText(getString(R.string.repeal_));
			titleLabelTextView.setText(getString(R.string.repeal_amount));

			TextView amountValueTextView = (TextView) findViewById(R.id.amount_value);
			amountValueTextView.setText(AppContext.amount);
		} else if (businessType == 21) {
			smallLabel.setText(getString(R.string.consume_));
			titleLabelTextView.setText(getString(R.string.consume_amount));

			TextView amountValueTextView = (TextView) findViewById(R.id.amount_value);
			amountValueTextView.setText(AppContext.amount);
		} else if (businessType == 41) {
			smallLabel.setText(getString(R.string.balance_));
			titleLabelTextView.setVisibility(View.INVISIBLE);
			titleLabelTextView.setVisibility(View.GONE);

			TextView amountValueTextView = (TextView) findViewById(R.id.amount_value);
			amountValueTextView.setVisibility(View.GONE);
		} else if (businessType == 51) {
			smallLabel.setText(getString(R.string.tool_function_sub_title1));

			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);

			// In card-number-only mode the amount row is hidden. waitForCard also forces a zero
			// amount for this mode, and processCardData stores just the card number.
			if (12345 == getIntent().getFlags()) {
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				titleView.setText(getString(R.string.tool_function_sub_title2));
			} else {
				titleView.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
				cardTitle1.setText(R.string.content_sub_title1);

				// Shows the masked target card number that an earlier card-number-only pass stored
				// in AppContext.
				cardNumberView.setText(AppContext.maskedTargetCardNo);

				((TextView) findViewById(R.id.amount_title))
						.setText(getString(R.string.ccpb_edit_text_tips_1));

				TextView cardtitlesub = (TextView) findViewById(R.id.amount_value);
				cardtitlesub.setText(AppContext.amount);

				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);

				TextView ccpbAmountValueTextView = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValueTextView.setVisibility(View.VISIBLE);
				ccpbAmountValueTextView.setText(AppContext.ccpbAmount);
			}
		} else if (businessType == 61) {
			smallLabel.setText(getString(R.string.tool_cz_title));

			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);

			titleLabelTextView.setText(getString(R.string.phoneno_title));

			TextView amountValueTextView = (TextView) findViewById(R.id.amount_value);
			amountValueTextView.setText(AppContext.rechargePhone);

			TextView headCardTitleView = (TextView) findViewById(R.id.card_title1);
			headCardTitleView.setText(R.string.cz_amount_title);

			TextView card_number2 = (TextView) findViewById(R.id.card_number1);
			card_number2.setText(AppContext.rechargeAmount);

			TextView cardTitleView = (TextView) findViewById(R.id.card_title);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.acturl_amount_title);

			TextView cardNumberTextView = (TextView) findViewById(R.id.card_number);
			cardNumberTextView.setVisibility(View.VISIBLE);
			cardNumberTextView.setText(AppContext.amount);

		} else if (businessType == 71) {
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	/*
	 * Start magnetic card animation.
	 */
	private void startMagneticAnimation(int repeat) {
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		magneticCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = null;

		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);

		translateAnimation.setDuration(2000);
		translateAnimation.setRepeatCount(repeat);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(translateAnimation);
		handImage.setVisibility(View.GONE);
	}

	/*
	 * Handle error: codes 12 and 18 are ignored, 3 and 36368 are reported
	 * as an operator timeout.
	 */
	private void handleError(int errorNo, String errorString) {
		switch (errorNo) {
		case 12:
		case 18:
			break;
		case 3:
		case 36368:
			MessageSender.sendMessage(handler, 2312, 555);
			break;
		default:
			MessageSender.sendMessage(handler, -100, errorNo, errorString);
		}
	}

	/**
	 * Passes the typed PIN to the reader on a new thread. The bytes that come back are stored as
	 * hex in deviceIdFlag, then code 200 continues with the session key.
	 */
	private void sendOnlineRequest(final String pin) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.lefuApi.sendCommand(pin, new BytesResultCallback() {
					@Override
					public void onError(int code, String message) {
						handleError(code, getString(R.string.error_call_dev, ":E423#")
								+ "  错误码：" + code + "  原因  :  " + message);
					}

					@Override
					public void onData(byte[] bytes) {
						AppContext.deviceIdFlag = IsoUtils.bytesToHex(bytes);
						MessageSender.sendMessage(handler, 200);
					}
				});
			}
		}).start();
	}

	/*
	 * Start IC card animation
	 */
	private void playIcCardAnimation() {
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, -AppContext.getDeviceWidth() / 2,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(2000);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(animation);

	}

	/*
	 * Start hand animation
	 */
	private void playHandAnimation() {
		magneticCardImage.setVisibility(View.GONE);
		icCardImage.setVisibility(View.GONE);
		handImage.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = null;
		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.4f);
		translateAnimation.setDuration(2000);
		translateAnimation.setRepeatCount(-1);
		translateAnimation.setRepeatMode(Animation.RESTART);
		handImage.startAnimation(translateAnimation);
	}

	/*
	 * Start waiting for a card on a background thread.
	 */
	private void startReadingCard() {
		// 开始读取卡
		new Thread() {
			@Override
			public void run() {
				try {
					waitForCard();
				} catch (Exception e) {
					MessageSender.sendMessage(handler, 2312,
							getString(R.string.error_call_dev, ":E38"));
				}
			}

		}.start();
	}

	/*
	 * wait for card swip.
	 */
	private void waitForCard() {

		SwipeCardMode mode = SwipeCardMode.MAGNETIC_IC_CARD;
		String timeOutMsg = getString(R.string.consume);

		if (getIntent().getFlags() == 12345) {
			// Card-number-only and balance reads send an amount of twelve zeros. Type 71 sends
			// 0.01 converted by amountToCents. Other types keep the tradeAmount already set in
			// AppContext.
			AppContext.tradeAmount = "000000000000";
			timeOutMsg = getString(R.string.swip_card_for_cardno);
		} else if (businessType == 51) {
			timeOutMsg = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			mode = SwipeCardMode.MAGNETIC_CARD;
			timeOutMsg = getString(R.string.tool_sjcz_title);
		} else if (businessType == 31) {
			timeOutMsg = getString(R.string.repeal_check);
		} else if (businessType == 41) {
			AppContext.tradeAmount = "000000000000";
			timeOutMsg = getString(R.string.yecx_title);
		} else if (businessType == 71) {
			AppContext.tradeAmount = CommonUtils.amountToCents("0.01");
		}

		AppContext.lefuApi.startCardRead(mode, AppContext.tradeAmount,
				timeOutMsg, 60, new CardTypeCallback() {
					@Override
					public void onError(int code, String message) {
						handleError(code, "错误码：" + code + "  原因  :  " + message);
					}

					@Override
					public void onCardType(CardType2 cardType) {
						// A missing card type is reported as E40 through code -100.
						if (cardType == null || cardType.name() == null) {
							MessageSender.sendMessage(handler, -100,
									getString(R.string.error_call_dev, ":E40"));
						} else {
							// deviceLinkFlag holds the type name ("MAGNETIC_CARD" or "IC_CARD"),
							// which processCardData and readIcCardData compare to pick their path.
							AppContext.deviceLinkFlag = cardType.name();
							AppContext.cardType = cardType.name(); // ICCCPBTrading reads it as cardType
							AppLog.log("onWaitingCardSucc,cardType:" + cardType.name());
							if (businessType == 71) {
								processCardData();
							} else
								processCardData();
						}
					}
				});
	}

	/*
	 * Fetch session keys.
	 */
	private void fetchSessionKeys() {

		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.lefuApi.getSessionKey(0, new TextCallback() {
						@Override
						public void onError(int code, String message) {
							MessageSender.sendMessage(handler, 2312,
									getString(R.string.error_call_dev, ":E46#") + "  错误码："
											+ code + "  原因  :  " + message);
						}

						@Override
						public void onText(String text) {
							// Expects at least twelve characters: for "ABCDEF000041" the prefix is
							// "ABCDEF" and the counter is "000041".
							AppContext.counterPrefix = text.substring(0, 6);
							AppContext.counterValue = text.substring(6, 12);
							sendCounterRequest();
						}
					}, 6000);
				} catch (Exception e) {
					MessageSender.sendMessage(handler, 2312,
							getString(R.string.error_call_dev, ":E64"));
				}
			}
		}.start();
	}

	/*
	 * Increment the counter and send it to the device.
	 */
	private void sendCounterRequest() {
		new Thread() {
			@Override
			public void run() {
				try {
					// For "000041", parseInt gives 41 and 42 is passed to formatCounter. A counter
					// with non-digit text throws NumberFormatException, which is caught and
					// reported as E65.
					AppContext.counterValue = CommonUtils
							.formatCounter(Integer.parseInt(AppContext.counterValue) + 1);
					AppContext.lefuApi.sendCounter(1, AppContext.counterValue,
							new NfcSwipeCallback() {
								@Override
								public void onNfcSwiping() {
									navigateToNextScreen();
								}

								@Override
								public void onError(int code, String message) {
									MessageSender.sendMessage(handler,
											2312,
											getString(R.string.error_call_dev, ":E49#")
													+ "  错误码："
													+ code + "  原因  :  " + message);
								}
							}, 6000);
				} catch (Exception e) {
					MessageSender.sendMessage(handler, 2312,
							getString(R.string.error_call_dev, ":E65"));
				}
			}
		}.start();

	}

	/**
	 * Opens the follow-up activity for types 21, 31, 41, 51 and 61. Other types open nothing but
	 * still stop the animations and finish.
	 */
	private void navigateToNextScreen() {
		if (businessType == 21) {
			startActivity(new Intent(ICSwipAndPIN.this, ICTrading.class));
		} else if (businessType == 31) {
			startActivity(new Intent(ICSwipAndPIN.this, UndoTransactionActivity.class));
		} else if (businessType == 41) {
			startActivity(new Intent(ICSwipAndPIN.this, ICBalanceQuery.class));
		} else if (businessType == 51) {
			startActivity(new Intent(ICSwipAndPIN.this, ICCCPBTrading.class));
		} else if (businessType == 61) {
			startActivity(new Intent(ICSwipAndPIN.this, ICMRTrading.class));
		}

		MessageSender.sendMessage(handler, 342);
		finish();
	}

	/**
	 * Chooses how to read the card once its type is known. Card-number-only mode reads the track
	 * and finishes, type 71 reads just one kind of data, and other types read the magnetic track
	 * or run the IC trade.
	 */
	private void processCardData() {
		// when card read success, continue check & read
		// card data
		if (12345 == getIntent().getFlags()) {
			AppContext.lefuApi.readTrack(new StringCallback() {
				@Override
				public void onError(int code, String message) {
					handleError(code, getString(R.string.error_call_dev, ":E421#")
							+ "  错误码：" + code + "  原因  :  " + message);
				}

				@Override
				public void onText(String track2) {
					// The track text is kept as the target card number and its masked form, for
					// the screen that started this lookup.
					AppContext.targetCardNo = track2;
					AppContext.maskedTargetCardNo = CommonUtils.maskPan(AppContext.targetCardNo);
					MessageSender.sendMessage(handler, 342);
					finish();
				}
			});
		} else if (businessType == 71) {

			if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
				readMagneticCardData();
			} else {
				readIcCardData();
			}

		} else {

			if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {

				readMagneticCardData();

				// The IC step runs here only if deviceSerialFlag already holds text at this point.
				// readIcCardData with a magnetic type only posts the PIN dialog.
				if (TextUtils.isEmpty(AppContext.deviceSerialFlag)) {
					return;

				} else {
					readIcCardData();
				}

			} else {

				readIcCardData();
			}

		}
	}

	/*
	 * Read card data.
	 */
	@SuppressLint("SimpleDateFormat")
	private void readIcCardData() {
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {// 磁条卡读数据

			if (businessType != 71) {
				MessageSender.sendMessage(handler, 156);// 弹出密码输入
			}
		} else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {

			AppLog.log("ic------------rede-------");

			DeviceConfig deviceConfig = new DeviceConfig();
			// The config carries the trade amount, a serial of twelve zeros, and the current time
			// split into yyMMdd for the model and HHmmss for the version.
			deviceConfig.setName(AppContext.tradeAmount);
			deviceConfig.setFlagA(false);
			deviceConfig.setFlagB(false);
			deviceConfig.setFlagD(true);

			deviceConfig.setFlagC(false);
			deviceConfig.setSerial("000000000000");

			Date date = new Date();
			SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
			String dateString = fmt.format(date);

			deviceConfig.setModel(dateString.substring(0, 6));
			deviceConfig.setVersion(dateString.substring(6, 12));

			// Type 31 sends code 0x20, type 41 sends 0x30, and every other type sends 0x00.
			if (businessType == 31) {
				deviceConfig.setCode((byte) 0x20);
			} else if (businessType == 41) {
				deviceConfig.setCode((byte) 0x30);
			} else {
				deviceConfig.setCode((byte) 0x00);
			}

			AppContext.lefuApi
					.runTrade(deviceConfig, new TradeCallback() {
						@Override
						public void onError(int code, String message) {
							handleError(code, getString(R.string.error_call_dev, ":E422#")
									+ "  错误码：" + code + "  原因  :  " + message);
						}

						@Override
						public void onTrade(CardInfo cardInfo) {
							// Cuts the upper-cased card data at the first F and turns D into '='.
							// For "1234D5678F" this gives "1234=5678", so deviceBindFlag is "5678"
							// and deviceSerialFlag is "1234". The text needs an '=' followed by
							// four characters, or substring throws.
							String sb = "";

							String cardNumTemp = cardInfo.getCardNo().toUpperCase();

							if (cardNumTemp.indexOf("F") != -1) {
								sb = cardNumTemp.substring(0, cardNumTemp.indexOf("F"));
							} else {
								sb = cardNumTemp;
							}

							sb = sb.replace("D", "=");

							AppContext.deviceVersionFlag = sb;

							String temp = sb;
							final int pos = temp.indexOf("=");
							AppContext.deviceBindFlag = sb.substring(pos + 1, pos + 1 + 4);
							AppLog.log("validity:" + AppContext.deviceBindFlag);
							AppContext.deviceReadyFlag = cardInfo.getTrack();
							AppLog.log("panSerial:" + AppContext.deviceReadyFlag);

							AppContext.deviceSerialFlag = sb
									.substring(0, sb.indexOf("="));

							// Type 71 hands the card number back to the caller with result 4098
							// and switches the device model to IC.
							if (businessType == 71) {

								Intent intent = new Intent();
								intent.putExtra("pan", AppContext.deviceSerialFlag);
								setResult(4098, intent);
								CommonUtils.applyDeviceModel(DeviceModel.IC);
								finish();
							}

							boolean isRun = true;

							// For type 31 the last four digits of the card just read must equal
							// those of maskedCardNo from the trade being undone. A mismatch shows
							// an error and cancels, and the PIN prompt is skipped.
							if (businessType == 31) {

								int iRes = AppContext.deviceSerialFlag.length();
								String sh = AppContext.deviceSerialFlag
										.substring(iRes - 4, iRes);

								int iRes2 = AppContext.maskedCardNo.length();
								String tempStr = AppContext.maskedCardNo.substring(iRes2 - 4,
										iRes2);

								if (sh.equals(tempStr)) {
									AppContext.maskedCardNo = CommonUtils
											.maskPan(AppContext.deviceSerialFlag);
								} else {
									CommonUtils.showToast(ICSwipAndPIN.this,
											getString(R.string.plz_swipe_err));
									CommonUtils.dismissLoading();
									cancelAndExit();
									isRun = false;
								}
							} else {
								AppContext.maskedCardNo = CommonUtils
										.maskPan(AppContext.deviceSerialFlag);
							}

							// Code 100 shows the masked number and switches the animation to the
							// hand.
							if (isRun) {
								MessageSender.sendMessage(handler, 100);
							}

						}
					}, new PayloadCallback() {
						@Override
						public void onPayload(DataPacket dataPacket) {
							// Stores the trade payload as hex in deviceTypeFlag. Its arrival,
							// rather than onTrade, is what opens the PIN dialog for IC cards.
							AppContext.deviceTypeFlag = IsoUtils.bytesToHex(dataPacket.getData());
							if (businessType != 71) {
								MessageSender.sendMessage(handler, 156);// 弹出密码输入
							}
						}
					});

		}
	}

	/*
	 * Read track 2 data.
	 */
	private void readTrack2() {
		AppContext.lefuApi.readCardData(new CardDataCallback() {
			@Override
			public void onError(int code, String message) {
				handleError(code, getString(R.string.error_call_dev, ":E424#") + "  错误码：" + code
						+ "  原因  :  " + message);
			}

			@Override
			public void onCardData(String panSerialSeq, String track2,
					String track3) {
				track2 = track2.replace("d", "=");
				AppContext.deviceVersionFlag = track2;
			}
		});
	}

	/*
	 * Read magnetic card data
	 */
	private void readMagneticCardData() {
		AppContext.lefuApi.readTrack(new StringCallback() {
			@Override
			public void onError(int code, String message) {
				AppContext.deviceSerialFlag = "";
				handleError(code, getString(R.string.error_call_dev, ":E425#") + "  错误码：" + code
						+ "  原因  :  " + message);
			}

			@Override
			public void onText(String track2) {
				AppContext.deviceSerialFlag = track2;
				if (businessType == 71) {
					Intent intent = new Intent();
					intent.putExtra("pan", track2);
					setResult(4098, intent);
					CommonUtils.applyDeviceModel(DeviceModel.IC);
					finish();
				} else if (businessType == 31 && !track2.substring(track2.length() - 4)
						.equals(AppContext.maskedCardNo.substring(AppContext.maskedCardNo.length() - 4))) {
					// 撤销时刷卡卡号后四位须与原交易一致，同IC卡
					CommonUtils.showToast(ICSwipAndPIN.this, getString(R.string.plz_swipe_err));
					CommonUtils.dismissLoading();
					cancelAndExit();
				} else
					readTrack2();
			}
		});

	}

	/*
	 * Show pin prompt
	 */
	private void showPinPrompt() {
		MessageSender.sendMessage(handler, 54);
		titleView.setText(getString(R.string.plz_enter_pin));

		if (businessType == 51) {
			TextView cardTitleView = (TextView) findViewById(R.id.card_title);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.content_sub_title2);

			TextView cardNumber2 = (TextView) findViewById(R.id.card_number);
			cardNumber2.setVisibility(View.VISIBLE);
			cardNumber2.setText(AppContext.maskedCardNo);
		} else if (businessType == 61) {
			TextView cardTitleView = (TextView) findViewById(R.id.ext_data_title);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.sjcz_bankcardno_title);

			TextView cardnum2 = (TextView) findViewById(R.id.ext_data);
			cardnum2.setVisibility(View.VISIBLE);
			cardnum2.setText(AppContext.maskedCardNo);
		}
		else {
			cardNumberView.setText(AppContext.maskedCardNo);
		}

	}

	/*
	 * Cancel and exit.
	 */
	private void cancelAndExit() {

		CommonUtils.showToast(ICSwipAndPIN.this, getString(R.string.user_cancle));
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				startActivity(new Intent(ICSwipAndPIN.this, OrderScreen.class));
			} else if (businessType == 21) {
				startActivity(new Intent(ICSwipAndPIN.this, ConsumeScreen.class));
			} else if (businessType == 41) {
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(new Intent(ICSwipAndPIN.this, UINavi.class));
			} else if (businessType == 51) {
			} else if (businessType == 61) {
			}
		}
		MessageSender.sendMessage(handler, 342);
		finish();
	}

	/*
	 * Show pin dialog
	 */
	private void showPinDialog() {

		MessageSender.sendMessage(handler, 342);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.input_pwd_layout, null);

		final TextView amountTitleView = (TextView) view.findViewById(R.id.amount_title32);
		final TextView amountValueView = (TextView) view.findViewById(R.id.amount_value32);
		amountValueView.setText(AppContext.amount);

		final TextView cardNumberView = (TextView) view.findViewById(R.id.card_number132);
		final TextView cardTitle1 = (TextView) view.findViewById(R.id.card_title132);
		// The magnetic track or the IC card number is shown masked. Type 51 moves this row to the
		// target card and shows the swiped card in a second row.
		cardNumberView.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
		final EditText pinEditText = (EditText) view.findViewById(R.id.input_pwd_32);

		if (businessType == 51) {
			cardTitle1.setText(R.string.ccpb_card_title);
			cardNumberView.setText(AppContext.maskedTargetCardNo);

			TextView cardTitleView = (TextView) view.findViewById(R.id.card_title32);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.card_no_title);
			TextView cardNumberView2 = (TextView) view.findViewById(R.id.card_number32);
			cardNumberView2.setVisibility(View.VISIBLE);
			cardNumberView2.setText(AppContext.maskedCardNo);
			if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
				cardNumberView2.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
			}
		} else if (businessType == 61) {
			TextView cardTitleView = (TextView) view.findViewById(R.id.ext_data_title32);
			cardTitleView.setVisibility(View.GONE);
			cardTitleView.setText(R.string.sjcz_bankcardno_title);
			TextView cardnumView = (TextView) view.findViewById(R.id.ext_data32);
			cardnumView.setVisibility(View.GONE);
			cardnumView.setText(AppContext.maskedCardNo);
		}

		String titleLabel = getString(R.string.consume);

		if (businessType == 41) {
			// A balance query has no amount, so the shared amount is set to "0.00" and its row is
			// hidden.
			AppContext.amount = "0.00";
			amountValueView.setVisibility(View.GONE);
			amountTitleView.setVisibility(View.GONE);
			titleLabel = getString(R.string.yecx_title);
		} else {

			if (businessType == 31) {
				titleLabel = getString(R.string.repeal_check);
			} else if (businessType == 51) {
				titleLabel = getString(R.string.tool_xykhk_title);
			} else if (businessType == 61) {
				titleLabel = getString(R.string.tool_sjcz_title);
			}
		}

		TextView tvTitle1 = (TextView) view.findViewById(R.id.main_head_title);
		tvTitle1.setText(titleLabel);

		ImageView back = (ImageView) view.findViewById(R.id.main_head_back);
		back.setVisibility(View.VISIBLE);
		back.setImageResource(R.drawable.app_icon_small);

		TextView cancel = (TextView) view.findViewById(R.id.main_head_right_text);
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(getString(R.string.btn_cancel));

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MessageSender.sendMessage(handler, 235, 555);
				pinDialog.dismiss();
			}
		});

		Button okButton = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MessageSender.sendMessage(handler, 234,
						pinEditText.getText().toString());
				pinDialog.dismiss();
			}

		});

		pinDialog = new Dialog(ICSwipAndPIN.this, R.style.MyDialogs);
		pinDialog.setContentView(view);
		pinDialog.setCancelable(false);
		pinDialog.setCanceledOnTouchOutside(false);
		pinDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelAndExit();
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the screen on for the trade, converts the typed consume amount, fills the views,
	 * starts the matching animation, and starts the card read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// ConsumeScreen leaves the amount as typed in transAmount: shown as it is, sent as 12 digits of fen.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmount != null
				&& AppContext.transAmount.contains(".")) {
			AppContext.stateJ = AppContext.amount = CommonUtils.formatAmount(AppContext.transAmount); // ICSign shows stateJ
			AppContext.stateI = AppContext.transAmount = CommonUtils.amountToCents(AppContext.transAmount); // and uploads stateI
		}
		initViews();

		// Most types start the alternating magnetic and IC loop. Type 61 reads magnetic cards
		// only, so it loops the magnetic slide unless it is in card-number-only mode.
		if (businessType != 61) {
			MessageSender.sendMessage(handler, 1234);
		} else {
			if (12345 == getIntent().getFlags()) {
				MessageSender.sendMessage(handler, 1234);
			} else {
				startMagneticAnimation(-1);
			}
		}
		// Cleared before the read so that an expiry value from an earlier card does not carry over
		// into this trade.
		AppContext.deviceBindFlag = null;
		startReadingCard();
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages, including the 1234 and 4321 loop ticks, so no animation step
		// runs after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		pinDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing. Back cancels the trade the same way as the
		// header back button.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelAndExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
