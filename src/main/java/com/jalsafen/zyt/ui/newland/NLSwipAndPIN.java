package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;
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
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Card and PIN on the Newland ME30 Bluetooth reader: the card is swiped or inserted on the reader and the PIN is
 * typed on the reader's keypad (the reader returns it as a PIN block under its PIN key). The card data goes into
 * the same AppContext fields as on the ME11, the batch and trace numbers kept in the reader are read and the trace
 * advanced, and the business type picks the next screen.
 *
 * businessType: 21 sale, 31 void, 41 balance, 51 credit-card repayment (flag 12345: only read the card number),
 * 61 mobile recharge, 71 card number for the caller.
 */
public class NLSwipAndPIN extends Activity implements View.OnClickListener {

	/** PIN key slot that InitializationNewLand loads (disperseWKey(mac, pin, 1, 3, 2)). */
	private static final int PIN_KEY_INDEX = 2;

	private ImageView ic_card_img;
	private ImageView magnetic_card_img;
	private TextView main_head_title;
	private TextView card_number1;

	private int businessType;

	/** 0 magnetic, 1 IC, 2 both; recharge takes a swipe only, as on the ME11. */
	private int transMode = 2;

	private void initViews() {
		TextView small_label;
		TextView amount_title;
		TextView amount_value;

		ImageView pos_icon = (ImageView) findViewById(R.id.pos_icon);
		pos_icon.setImageResource(R.drawable.me30_face);

		magnetic_card_img = (ImageView) findViewById(R.id.magnetic_card_img);
		magnetic_card_img.setImageResource(R.drawable.ic_card_front);
		ic_card_img = (ImageView) findViewById(R.id.ic_card_img);

		small_label = (TextView) findViewById(R.id.small_label);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText(getString(R.string.plz_swipe));

		small_label.setVisibility(View.VISIBLE);
		amount_title = (TextView) findViewById(R.id.amount_title);
		card_number1 = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		businessType = getIntent().getIntExtra("businessType", 21);
		amount_value = (TextView) findViewById(R.id.amount_value);

		if (businessType == 31) {
			small_label.setText(getString(R.string.repeal_));
			amount_title.setText(getString(R.string.repeal_amount));
			amount_value.setText(amount().toPlainString());
		} else if (businessType == 21) {
			small_label.setText(getString(R.string.consume_));
			amount_title.setText(getString(R.string.consume_amount));
			amount_value.setText(amount().toPlainString());
		} else if (businessType == 41) {
			small_label.setText(getString(R.string.balance_));
			amount_title.setVisibility(View.GONE);
			amount_value.setVisibility(View.GONE);
		} else if (businessType == 51) {
			small_label.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			if (12345 == getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				main_head_title.setText(getString(R.string.tool_function_sub_title2));
			} else {
				// CCPBInputAmount leaves the repayment in amount and what the card pays in payAmount;
				// NLCCPBTrading sends stateI.
				AppContext.stateJ = AppContext.amount;
				AppContext.stateK = AppContext.payAmount;
				AppContext.stateI = CommonUtils.amountToCents(AppContext.amount);
				main_head_title.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				card_number1.setText(AppContext.stringE);
				amount_title.setText(getString(R.string.ccpb_edit_text_tips_1));
				amount_value.setText(AppContext.stateJ);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.stateK);
			}
		} else if (businessType == 61) {
			// MobileRechargeScreen leaves what the card pays in tradeAmount; NLMRTrading sends stateI.
			AppContext.stateJ = AppContext.tradeAmount;
			AppContext.stateI = CommonUtils.amountToCents(AppContext.tradeAmount);
			small_label.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			amount_title.setText(getString(R.string.phoneno_title));
			amount_value.setText(AppContext.rechargePhone);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			card_number1.setText(AppContext.rechargeAmount);
			TextView card_title = (TextView) findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.acturl_amount_title);
			TextView card_number = (TextView) findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.stateJ);
		} else if (businessType == 71) {
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	private void startMagneticAnimation(int repeatCount) {
		ic_card_img.clearAnimation();
		ic_card_img.setVisibility(View.INVISIBLE);
		magnetic_card_img.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f,
				Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(2000);
		animation.setRepeatCount(repeatCount);
		animation.setRepeatMode(Animation.RESTART);
		magnetic_card_img.startAnimation(animation);
	}

	private void showIcCardAnimation() {
		magnetic_card_img.clearAnimation();
		magnetic_card_img.setVisibility(View.INVISIBLE);
		ic_card_img.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.RESTART);
		ic_card_img.startAnimation(animation);
	}

	/**
	 * A void must be made with the card of the sale: the last four digits must match the card of the order.
	 */
	private boolean acceptCard() {
		if (businessType == 31) {
			String pan = AppContext.deviceSerialFlag;
			String orderCard = AppContext.stringD;
			if (!pan.substring(pan.length() - 4).equals(orderCard.substring(orderCard.length() - 4))) {
				CommonUtils.showMessage(this, getString(R.string.plz_swipe_err));
				CommonUtils.dismissProgress();
				resetDeviceAndExit();
				return false;
			}
		}
		AppContext.stringD = CommonUtils.formatCardNo(AppContext.deviceSerialFlag);
		if (businessType == 41) {
			AppContext.cardNo = AppContext.stringD; // the card NLBalanceQuery shows (cardNo is the repaid card for business 51)
		}
		return true;
	}

	private void processTrack2(String track) {
		AppContext.deviceVersionFlag = track;
		AppContext.deviceSerialFlag = track.substring(0, track.indexOf("="));
		if (acceptCard()) {
			MessageSender.send(handler, 100);
		}
	}

	private void processIcCard(PBOCResult result) {
		AppContext.deviceLinkFlag = "IC_CARD";
		AppContext.deviceReadyFlag = result.getCardSerialNumber();
		AppContext.deviceVersionFlag = result.getTrack_2_eqv_data().replaceAll("F", "");
		AppContext.deviceSerialFlag = AppContext.deviceVersionFlag.substring(0, AppContext.deviceVersionFlag.indexOf("="));
		AppContext.deviceTypeFlag = IsoUtils.bytesToHex(result.getICData());
		AppContext.deviceBindFlag = result.getCardExpirationDate();
		if (AppContext.deviceBindFlag != null && AppContext.deviceBindFlag.length() == 6) {
			AppContext.deviceBindFlag = AppContext.deviceBindFlag.substring(0, 4);
		}
		AppLog.debug("PBOC field55:" + AppContext.deviceTypeFlag);
		if (acceptCard()) {
			MessageSender.send(handler, 100);
		}
	}

	private String title() {
		if (businessType == 41) {
			return getString(R.string.yecx_title);
		} else if (businessType == 31) {
			return getString(R.string.repeal_check);
		} else if (businessType == 51) {
			return getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			return getString(R.string.tool_sjcz_title);
		}
		return getString(R.string.consume);
	}

	/** The sale amount in yuan: ConsumeScreen's transAmount, as yuan ("12.34") or as the 12 digits of fen. */
	private BigDecimal amount() {
		try {
			String a = AppContext.transAmount.trim();
			return a.contains(".") ? new BigDecimal(a) : new BigDecimal(a).movePointLeft(2);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/** The reader's result codes that end the screen: 1 timeout, 2 cancelled, 3/4007 card failure, others device errors. */
	private void onReaderError(int resultCode, String where) {
		if (resultCode == 1) {
			MessageSender.send(handler, 2312, 555);
		} else if (resultCode == 2) {
			MessageSender.send(handler, -100, -100);
		} else if (resultCode == 3 || resultCode == 4007) {
			MessageSender.send(handler, -100, -200);
		} else if (resultCode == 1001) {
			MessageSender.send(handler, -100, getString(R.string.conn_bt_divice_tips));
		} else {
			MessageSender.send(handler, -100, getString(R.string.error_call_dev, where)
					+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
		}
	}

	/** The PIN is typed on the reader, which returns it as a PIN block under the PIN key. */
	private void startPinInput() {
		CommonUtils.showProgress(this);
		new Thread() {
			@Override
			public void run() {
				try {
					InputPINParam param = new InputPINParam(PIN_KEY_INDEX, AppContext.deviceSerialFlag, 6, title(), amount(),
							getString(R.string.plz_input_pin_on_reader), "");
					AppContext.newlandBtController.startInputPIN(param, 60, new StartInputPINListener() {
						@Override
						public void result(String pin, int resultCode) {
							if (resultCode == 0) {
								AppContext.deviceIdFlag = TextUtils.isEmpty(pin) ? "FFFFFFFFFFFFFFFF" : pin;
								AppLog.debug("pin block received");
								MessageSender.send(handler, 200);
							} else {
								onReaderError(resultCode, ":T46");
							}
						}
					});
				} catch (Exception e) {
					MessageSender.send(handler, 2312, getString(R.string.error_call_dev, ":T65"));
				}
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2312:
				CommonUtils.dismissProgress();
				if (msg.arg1 == 555) {
					resetDeviceAndExit();
				} else {
					CommonUtils.showMessage(NLSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				}
				break;
			case -100:
				CommonUtils.dismissProgress();
				String detail = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == -100) {
					MessageSender.send(handler, CONST_MAGNETIC_SHOW_STOP_ID);
					CommonUtils.showMessage(NLSwipAndPIN.this, getString(R.string.user_cancle));
					finish();
				} else if (msg.arg1 == -200) {
					CommonUtils.showMessage(NLSwipAndPIN.this, getString(R.string.read_card_failed01));
					resetDeviceAndExit();
				} else {
					CommonUtils.showMessage(NLSwipAndPIN.this, detail);
					resetDeviceAndExit();
				}
				break;
			case CONST_MAGNETIC_SHOW_START_ID:
				startMagneticAnimation(0);
				if (handler != null) {
					handler.removeMessages(CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID);
					handler.sendEmptyMessageDelayed(CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID, 2000);
				}
				break;
			case CONST_MAGNETIC_SHOW_STOP_ID:
				if (handler != null) {
					handler.removeMessages(CONST_MAGNETIC_SHOW_START_ID);
					handler.removeMessages(CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID);
				}
				ic_card_img.clearAnimation();
				magnetic_card_img.clearAnimation();
				break;
			case CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID:
				showIcCardAnimation();
				if (handler != null) {
					handler.removeMessages(CONST_MAGNETIC_SHOW_START_ID);
					handler.sendEmptyMessageDelayed(CONST_MAGNETIC_SHOW_START_ID, 2000);
				}
				break;
			// card read: the PIN on the reader
			case 100:
				MessageSender.send(handler, CONST_MAGNETIC_SHOW_STOP_ID);
				startPinInput();
				break;
			// PIN block received: batch and trace numbers
			case 200:
				fetchUserData();
				break;
			default:
				break;
			}
		}
	};

	/** Reads the card on the reader, as the business type asks. */
	private void startReading() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (12345 == getIntent().getFlags() || businessType == 71) {
						AppContext.transAmount = "000000000000";
						getCardNo();
					} else {
						if (businessType == 41) {
							AppContext.transAmount = "000000000000";
						} else if (businessType == 61) {
							transMode = 0;
						}
						startSwipe();
					}
				} catch (Exception e) {
					AppLog.error("nlRequestCard,err", e);
					MessageSender.send(handler, 2312, getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}

	private void startSwipe() {
		ReadCardParams param = new ReadCardParams(60, TimeUnit.SECONDS, transMode, System.currentTimeMillis());
		param.setAmount(amount());
		param.setTradeType(title());
		param.setMsg(getString(R.string.plz_swipe));
		param.setErrorMsgSwip(getString(R.string.trans_mode_1));
		param.setErrorMsgIC(getString(R.string.plz_swipe_err));
		AppContext.newlandBtController.startReadCard(param, new ReadCardListener() {
			@Override
			public void result(String track, String track3, String cardNo, int cardType, int resultCode) {
				AppLog.debug("startReadCard,eventId:" + resultCode + ",cardType:" + cardType);
				if (resultCode == 0) {
					AppContext.deviceLinkFlag = "MAGNETIC_CARD";
					processTrack2(track);
				} else {
					onReaderError(resultCode, ":T43");
				}
			}
		}, new StartPBOCListener() {
			@Override
			public void result(PBOCResult result, int resultCode) {
				if (resultCode == 0) {
					processIcCard(result);
				} else {
					onReaderError(resultCode, ":T44");
				}
			}
		}, transMode);
	}

	private void getCardNo() {
		AppContext.newlandBtController.getCardNo(title(), "", getString(R.string.plz_swipe), 60, TimeUnit.SECONDS,
				new GetCardNoListener() {
					@Override
					public void result(String pan, int resultCode) {
						if (resultCode == 0) {
							if (businessType == 71) {
								Intent intent = new Intent();
								intent.putExtra("pan", pan);
								setResult(4098, intent);
							} else {
								AppContext.deviceStatusFlag = pan;
								AppContext.stringE = CommonUtils.formatCardNo(pan);
							}
							MessageSender.send(handler, CONST_MAGNETIC_SHOW_STOP_ID);
							finish();
						} else {
							onReaderError(resultCode, ":T45");
						}
					}
				});
	}

	/** Batch number and trace number, kept in the reader's user data slot 1. */
	private void fetchUserData() {
		new Thread() {
			@Override
			public void run() {
				AppContext.newlandBtController.fetchUserData(1, new FetchUserDataListener() {
					@Override
					public void result(String str, int resultCode) {
						if (resultCode == 0 && str != null && str.length() >= 12) {
							AppContext.batchNo = str.substring(0, 6);
							AppContext.traceNo = str.substring(6, 12);
							saveUserData();
						} else {
							MessageSender.send(handler, 2312, getString(R.string.error_call_dev, ":T47")
									+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
						}
					}
				});
			}
		}.start();
	}

	/** Advances the trace number in the reader before the transaction uses it. */
	private void saveUserData() {
		AppContext.traceNo = CommonUtils.formatSerialNo(Integer.parseInt(AppContext.traceNo) + 1);
		AppContext.newlandBtController.saveUserData(1, AppContext.batchNo + AppContext.traceNo, new SaveUserDataListener() {
			@Override
			public void result(int code) {
				if (code == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							goToNextScreen();
						}
					});
				} else {
					MessageSender.send(handler, 2312, getString(R.string.error_call_dev, ":T48")
							+ AppContext.appRouter.getErrorMessage(Integer.valueOf(code), ErrorCategory.NL));
				}
			}
		});
	}

	private void goToNextScreen() {
		CommonUtils.dismissProgress();
		if (businessType == 21) {
			startActivity(new Intent(this, NLTrading.class));
		} else if (businessType == 31) {
			startActivity(new Intent(this, NLUndoTrading.class));
		} else if (businessType == 41) {
			startActivity(new Intent(this, NLBalanceQuery.class));
		} else if (businessType == 51) {
			startActivity(new Intent(this, NLCCPBTrading.class));
		} else if (businessType == 61) {
			startActivity(new Intent(this, NLMRTrading.class));
		}
		MessageSender.send(handler, CONST_MAGNETIC_SHOW_STOP_ID);
		finish();
	}

	/** Leaves the screen for the one the business started from; the reader stays connected. */
	private void resetDeviceAndExit() {
		AppLog.debug("NLSwipAndPIN exit");
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				startActivity(new Intent(this, OrderScreen.class));
			} else if (businessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (businessType == 41) {
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(new Intent(this, UINavi.class));
			}
		}
		MessageSender.send(handler, CONST_MAGNETIC_SHOW_STOP_ID);
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.main_head_back) {
			resetDeviceAndExit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me11swipcard_layout);
		initViews();
		// ConsumeScreen leaves the amount as typed (yuan); NLTrading sends transAmount as the 12 digits of fen,
		// NLSign shows stateJ and uploads stateI.
		if (businessType == 21 && AppContext.transAmount != null) {
			AppContext.stateJ = amount().setScale(2).toPlainString();
			AppContext.transAmount = AppContext.stateI = CommonUtils.amountToCents(AppContext.stateJ);
		}
		if (businessType == 61 && 12345 != getIntent().getFlags()) {
			startMagneticAnimation(Animation.INFINITE);
		} else {
			MessageSender.send(handler, CONST_MAGNETIC_SHOW_START_ID);
		}
		AppContext.deviceBindFlag = null;
		if (AppContext.newlandBtController == null || !AppContext.newlandBtController.isConnected()) {
			CommonUtils.showMessage(this, getString(R.string.conn_bt_divice_tips));
			finish();
			return;
		}
		startReading();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetDeviceAndExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static final int CONST_MAGNETIC_SHOW_START_ID = 1234;
	private static final int CONST_MAGNETIC_SHOW_STOP_ID = 342;
	private static final int CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID = 4321;
}
