/*
 * Runs the card-read and PIN screen for a card reader reached through AppContext.xposApi, for
 * several business types taken from the intent extra "businessType". onCreate lays out the screen
 * for that type, starts a card animation loop, and starts a worker thread that runs initTrade.
 * PosEventListener is passed to xposApi in onResume; its callbacks write card data into AppContext
 * static fields and post numbered messages to the handler. The handler, on the UI thread, moves
 * the screen on: it shows the PIN prompt or dialog, builds and submits a PIN block, fetches the
 * next trace number, and finally opens a per-type activity or cancels back. Because the steps
 * share AppContext fields and message codes, the order of callbacks decides which values are
 * filled when each step reads them.
 */
package com.jalsafen.zyt.qpos;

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

import com.dspread.xpos.a_2.e;
import com.dspread.xpos.a_2.g;
import com.dspread.xpos.a_2.h;
import com.dspread.xpos.a_2.i;
import com.dspread.xpos.a_2.j;
import com.dspread.xpos.a_2.k;
import com.dspread.xpos.a_2.l;
import com.dspread.xpos.a_2.m;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ScreenType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * @ClassName: QPSwipAndPIN
 * @Description:刷卡并输入PIN
 */
public class QPSwipAndPIN extends Activity implements OnClickListener {

	/**
	 * Set to QPOS_STEP_GET_QPOSID when initTrade finds no keyboard flag, and to
	 * QPOS_STEP_GET_BATCN_NO when message 200 arrives; this file only writes it.
	 */
	public TradeStep step = TradeStep.QPOS_STEP_GET_INIT;

	/**
	 * initViews fills this from the intent, with 21 as the default, so it must be read only after
	 * initViews has run; onCreate, initTrade and every callback branch on it.
	 */
	private int businessType;

	private TextView titleView;
	private TextView cardNumberView;
	/**
	 * Held so the OK and cancel buttons built in showPinDialog can dismiss their own dialog; each
	 * call to showPinDialog replaces it.
	 */
	private Dialog dialog;
	private ImageView magneticCardImage;
	private ImageView icCardImage;
	private ImageView handImage;
	private ImageView posIcon;

	/**
	 * Passed to AppContext.xposApi on every onResume; its callbacks drive every step after the
	 * card is read.
	 */
	private j posListener = new PosEventListener();

	/**
	 * Receives every step message, whether it is posted from the listener callbacks, from worker
	 * threads or from the dialog buttons. Every message first hides the loading indicator, so the
	 * one shown by submitPin stays up only until the next message of any kind.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissLoading();
			switch (msg.what) {
			case 200:
				// Reached once a PIN block is in AppContext.deviceIdFlag: from submitPin with no
				// PIN, from listener f(String), or straight after a card read when appFlagValue is
				// "true".
				step = TradeStep.QPOS_STEP_GET_BATCN_NO;
				fetchBatchNo();
				break;
			case -100: {
				String errMsg = (msg.obj == null ? "" : (String) msg.obj);
				// These four result codes end the trade through cancelTrade; any other code only
				// shows the text and leaves the screen waiting.
				if (msg.arg1 == 36369
						|| msg.arg1 == 36370
						|| msg.arg1 == 21
						|| msg.arg1 == 36352) {
					cancelTrade();
				} else {
					CommonUtils.showToast(QPSwipAndPIN.this, errMsg);
				}
			}
				break;
			// 显示向右移动刷卡底图画面(green)
			case 54:
				// Removes the pending swipe and IC loop messages before the hand animation starts,
				// so a queued 1234 or 4321 can't bring the card images back over it.
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				showHandAnimation();
				break;
			// 请输入密码 对话框
			case 100:
				// showPinPrompt itself posts 54, so the hand animation follows on the next handler
				// pass.
				showPinPrompt();
				break;
			case 291:
				titleView.setText("请输入密码");
				showHandAnimation();
				break;
			// Only businessType 71 posts this. The card number read is returned to the caller as
			// the "pan" extra with result code 4098, and the screen closes without a payment step.
			case 66:
				Intent intent = new Intent();
				intent.putExtra("pan", AppContext.deviceStatusFlag);
				QPSwipAndPIN.this.setResult(4098, intent);
				CommonUtils.setDeviceModel(DeviceModel.Qpos);
				finish();
				break;
			// 密码键盘
			case 156:
				// Posted after a card read when appFlagValue is not "true", so the PIN is typed
				// into a dialog on the phone.
				showPinDialog();
				break;
			case -200: {
				String errMsg = (msg.obj == null ? "" : (String) msg.obj);
				if (msg.arg1 == 36369) {// 用户取消
					cancelTrade();
				} else {
					// Any code other than 36369 shows the code and its text, then closes the
					// screen without opening another one.
					CommonUtils.showToast(QPSwipAndPIN.this, "input pin error:" + msg.arg1
							+ errMsg);
					QPSwipAndPIN.this.finish();
				}
			}
				break;
			case 234:
				String pin = (msg.obj == null ? "" : (String) msg.obj);
				// The PIN text typed in the dialog arrives here; an empty field becomes "", which
				// submitPin treats as no PIN.
				submitPin(pin);
				break;
			// 响应超时
			case 2312:
				// Only the dialog's cancel button posts arg1 555, and that case cancels the trade
				// with the timeout-cancel text; a reader timeout brings its own text instead. Both
				// cases then open ConsumeScreen.
				if (msg.arg1 == 555) {
					cancelTrade();
					CommonUtils.showToast(
							QPSwipAndPIN.this,
							getString(R.string.error_operator_timeout,
									getString(R.string.error_cancel_trade_tips)));
				} else {
					String errorMsg = (msg.obj == null ? "" : (String) msg.obj);
					CommonUtils.showToast(QPSwipAndPIN.this, errorMsg);
				}
				Intent intentConsumeScreen = new Intent(QPSwipAndPIN.this,
						ConsumeScreen.class);
				startActivity(intentConsumeScreen);
				break;
			// 请拔卡点亮
			case 342:
				// Stops every card and hand animation and removes the queued loop messages. It is
				// posted when a card number is read, before the PIN dialog, and when the screen is
				// left.
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				handImage.clearAnimation();
				break;
			// 显示向右移动刷卡底图画面（red）
			case 1234:
				// 1234 and 4321 queue each other 2000 ms apart, so the swipe picture and the IC
				// picture alternate every two seconds until 54 or 342 removes both. Each case
				// removes any pending copy of the message it is about to queue, so repeated posts
				// don't stack extra loops.
				showSwipeAnimation(0);
				handler.removeMessages(4321);
				handler.sendEmptyMessageDelayed(4321, 2000);
				break;
			case 4321:
				showIcAnimation();
				handler.removeMessages(1234);
				handler.sendEmptyMessageDelayed(1234, 2000);
				break;
			// 交易取消
			case 158:
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				// cancelTrade posts 342 and finishes the activity; the reader's text is then shown
				// after the cancel toast.
				cancelTrade();
				CommonUtils.showToast(QPSwipAndPIN.this, errorMsg);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Only the header back view is wired to this listener, and it cancels the trade just as
		// the hardware back key does.
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelTrade();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for the whole swipe and PIN wait.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// initViews must run first, because it fills businessType, which the next branch reads.
		initViews();
		// Every type except 61 starts the alternating swipe and IC loop. Type 61 also does when
		// the intent flags equal 12345; otherwise it shows only the swipe animation, repeating
		// without end.
		if (businessType != 61) {
			MessageSender.send(handler, 1234);
		} else {
			if (12345 == getIntent().getFlags()) {
				MessageSender.send(handler, 1234);
			} else {
				showSwipeAnimation(-1);
			}
		}
		// 清空卡有效期缓存
		AppContext.deviceBindFlag = null;
		// Runs after the stored expiry in deviceBindFlag has been cleared, so a previous card's
		// value can't reach this trade; the work with the reader starts off the UI thread.
		startPosWorker();
	}

	@Override
	protected void onDestroy() {
		// Drops every message code this handler uses, so none of them runs on a finished activity;
		// the handler field is then set to null.
		handler.removeMessages(100);
		handler.removeMessages(-100);
		handler.removeMessages(158);
		handler.removeMessages(2312);
		handler.removeMessages(156);
		handler.removeMessages(200);
		handler.removeMessages(-200);
		handler.removeMessages(1234);
		handler.removeMessages(4321);
		handler.removeMessages(54);
		handler.removeMessages(342);
		handler.removeMessages(234);
		handler.removeMessages(291);

		CommonUtils.dismissLoading();

		this.handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume down (25) and volume up (24) are swallowed. Back (4) cancels the trade instead of
		// only closing, so the app moves on to the screen that cancelTrade picks.
		if (keyCode == 25 || keyCode == 24) {
			return true;
		} else if (4 == keyCode) {
			cancelTrade();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the listener is handed to xposApi again each time the screen
		// comes back.
		AppContext.xposApi.a(this.posListener);
	}

	/**
	 * @Title: initViews
	 * @Description: 初始化界面
	 */
	private void initViews() {
		this.magneticCardImage = ((ImageView) findViewById(R.id.magnetic_card_img));
		this.posIcon = ((ImageView) findViewById(R.id.pos_icon));
		this.icCardImage = ((ImageView) findViewById(R.id.ic_card_img));
		this.handImage = ((ImageView) findViewById(R.id.hand));
		this.titleView = ((TextView) findViewById(R.id.main_head_title));
		titleView.setText(getString(R.string.plz_swipe));
		TextView smallLabel = (TextView) findViewById(R.id.small_label);// 消费
		smallLabel.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);// 消费总额
		this.cardNumberView = ((TextView) findViewById(R.id.card_number1));
		cardNumberView.setVisibility(View.INVISIBLE);
		// 返回
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		// 返回按钮
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// 业务类型
		Intent it = getIntent();
		// When the extra is missing, the value 21 selects the consume layout and flow. Types 31,
		// 21, 41, 51, 61 and 71 each change the labels and the visibility of the amount area
		// below; any other value keeps the layout's defaults.
		businessType = it.getIntExtra("businessType", 21);
		if (businessType == 31) {
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.stateJ);
		} else if (businessType == 21) {
			AppContext.stateJ = AppContext.amountText = AppContext.transAmount; // the amount ConsumeScreen took, shown here and on QPSign
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.stateJ);
		} else if (businessType == 41) {
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
		} else if (businessType == 51) {
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
			// The test for intent flags equal to 12345 recurs throughout the class. Here it hides
			// the amount area; in initTrade it zeroes stateI and sends the current time instead of
			// the other calls; in cancelTrade it skips navigation.
			if (12345 == getIntent().getFlags()) {
				titleView.setText(getString(R.string.tool_function_sub_title2));
				((RelativeLayout) findViewById(R.id.amount_layout))
						.setVisibility(View.GONE);
			} else {
				// Without the flag, the screen shows the card number held in stringE, which
				// listener d(String) writes, plus two amounts from stateJ and stateK.
				titleView.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1))
						.setText(R.string.content_sub_title1);
				// 带入实际卡号
				cardNumberView.setText(AppContext.stringE);
				// 总额
				((TextView) findViewById(R.id.amount_title))
						.setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value))
						.setText(AppContext.stateJ);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = ((TextView) findViewById(R.id.ccpb_amount_value));
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.stateK);
			}
		} else if (businessType == 61) {
			smallLabel.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
			// 充值的手机号
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.rechargePhone);
			// 充值金额
			((TextView) findViewById(R.id.card_title1))
					.setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1))
					.setText(AppContext.rechargeAmount);
			// 实际扣款金额
			TextView cardNumber = (TextView) findViewById(R.id.card_title);
			// Type 61 reuses the card-number rows: card_number1 shows the recharge amount and
			// card_number shows stateJ.
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(R.string.acturl_amount_title);
			TextView cardNumber1 = (TextView) findViewById(R.id.card_number);
			cardNumber1.setVisibility(View.VISIBLE);
			cardNumber1.setText(AppContext.stateJ);
		} else if (businessType == 71) {
			// 隐藏操作金额
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 刷卡
	 */
	private void showSwipeAnimation(int count) {
		// count goes to setRepeatCount: 0 plays the 2000 ms slide once, as the 1234/4321 loop
		// needs, and -1 repeats it forever. The card slides from 0.9 of its own width to the left
		// to one width to the right while the IC image is hidden (4 is INVISIBLE, 0 is VISIBLE, 8
		// is GONE).
		icCardImage.clearAnimation();
		icCardImage.setVisibility(4);
		magneticCardImage.setVisibility(0);
		posIcon.setVisibility(0);
		String qrPayType = AppContext.getQrPayType();
		// The "A19" QR pay type picks the qpos_a14 picture; any other value, null included, picks
		// the default one.
		if ("A19".equals(qrPayType)) {
			posIcon.setImageResource(R.drawable.qpos_a14);
		} else {
			posIcon.setImageResource(R.drawable.qpos);
		}
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9F,
				Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		animation.setDuration(2000L);
		animation.setRepeatCount(count);
		animation.setRepeatMode(1);
		magneticCardImage.startAnimation(animation);
		handImage.setVisibility(8);
	}

	/**
	 * 提交密码
	 * 
	 * @param pin
	 */
	private void submitPin(String pin) {
		// Shows a loading indicator, which the next handler message hides. An empty PIN stores
		// sixteen F characters as the PIN block and goes straight to message 200. Otherwise the
		// PIN is packed, XORed with the card number from deviceSerialFlag, and the hex result goes
		// to xposApi.a with 0 and 5.
		CommonUtils.showLoading(this);
		// 如果没密码
		if (TextUtils.isEmpty(pin)) {
			AppContext.deviceIdFlag = "FFFFFFFFFFFFFFFF";
			MessageSender.send(handler, 200);
		} else {
			String cInfo = buildPinBlock(
					HexUtil.bytesToHex(packPan(pin)),
					AppContext.deviceSerialFlag);
			AppContext.xposApi.a(0, cInfo, 5);
		}
	}

	/**
	 * 将两个16进制的字符串异或
	 * 
	 * @param bcd
	 * @param pan
	 */
	private String buildPinBlock(String bcd, String pan) {
		// Both inputs are hex text, and bcd must yield at least 8 bytes. Trace for PIN "123456"
		// and card "4000123456789010": bcd is "06123456FFFFFFFF"; the 12 digits "012345678901"
		// give "0000012345678901"; the XOR yields "06123575BA9876FE".
		byte[] bcdb = HexUtil.hexToBytes(bcd);
		byte[] pinBlock = new byte[8];
		// A single trailing uppercase "F" is dropped before the digits are counted.
		if (pan.endsWith("F")) {
			pan = pan.substring(0, pan.length() - 1);
		}
		int k = pan.length();

		// Padding 11- and 12-digit numbers to 13 digits keeps paraSub at 0 or more.
		if (k == 11) {
			pan = "00" + pan;
		} else if (k == 12) {
			pan = "0" + pan;
		}
		// The window is the 12 digits just before the last one: paraSub is 0 for 13 digits and 3
		// for the 16-digit example above.
		int paraSub = pan.length() - 12 - 1;
		byte[] patBytes = HexUtil.hexToBytes("0000"
				+ pan.substring(paraSub, paraSub + 12));
		// patBytes is always 8 bytes ("0000" plus 12 digits), so every byte of pinBlock is
		// written.
		for (int i = 0; i < patBytes.length; i++) {
			pinBlock[i] = (byte) (bcdb[i] ^ patBytes[i]);
		}
		return HexUtil.bytesToHex(pinBlock);
	}

	/**
	 * IC卡动画
	 */
	private void showIcAnimation() {
		// Hides the magnetic card and slides the IC card image once over 2000 ms, from its place
		// to the left by half the device width in pixels; a 1080-pixel width gives -540.
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(4);
		icCardImage.setVisibility(0);
		posIcon.setVisibility(0);
		String qrPayType = AppContext.getQrPayType();
		if ("A19".equals(qrPayType)) {
			posIcon.setImageResource(R.drawable.qpos_a14);
		} else {
			posIcon.setImageResource(R.drawable.qpos);
		}
		TranslateAnimation localTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.ABSOLUTE, -AppContext.getDeviceWidth() / 2,
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F);
		localTranslateAnimation.setDuration(2000L);
		localTranslateAnimation.setRepeatCount(0);
		localTranslateAnimation.setRepeatMode(1);
		this.icCardImage.startAnimation(localTranslateAnimation);
	}

	/**
	 * 将字符串按 长度 + 数字 + F补位 打包为8字节数组，空余位补0xFF
	 */
	private static byte[] packPan(String pan) {
		// Byte 0 holds the digit count, parsed as decimal, so 12 digits give 0x0C. Digit pairs
		// follow as hex bytes, an odd last digit is padded with F, and 0xFF fills the rest.
		// "123456" gives 06 12 34 56 FF FF FF FF, and "12345" gives 05 12 34 5F FF FF FF FF. A
		// one-digit input fills only byte 0, so bytes 1 to 7 stay 0. More than 14 digits, or a
		// non-hex character, lands in the catch, and the bytes filled so far are returned.
		int paraLen = pan.length();
		byte[] newPan = new byte[8];
		try {
			newPan[0] = (byte) Integer
					.parseInt(new Integer(paraLen).toString(), 10);
			int i;
			if (paraLen % 2 == 0) {
				// 偶数
				for (i = 0; i < paraLen; i += 2) {
					newPan[1 + i / 2] = (byte) Integer.parseInt(
							pan.substring(i, i + 2), 16);
					if (i == paraLen - 2 && i / 2 + 2 < 8) {
						for (int j = i / 2 + 2; j < 8; j++) {
							newPan[j] = (byte) 255;
						}
					}
				}
			} else {
				for (i = 0; i < paraLen - 1; i += 2) {
					newPan[1 + i / 2] = (byte) Integer.parseInt(
							pan.substring(i, i + 2), 16);
					if (i == paraLen - 3) {
						newPan[(i / 2) + 2] = (byte) Integer.parseInt(
								pan.substring(i + 2, i + 3) + 'F', 16);
						if (i / 2 + 3 < 8) {
							for (int j = i / 2 + 3; j < 8; j++) {
								newPan[j] = (byte) 255;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return newPan;
	}

	/**
	 * 输入密码的手势动画
	 */
	private void showHandAnimation() {
		// Sets both card images to GONE and loops the hand image forever, 2000 ms per pass. Each
		// pass moves it half its width right and 0.4 of its height down, then restarts from the
		// start.
		magneticCardImage.setVisibility(8);
		icCardImage.setVisibility(8);
		handImage.setVisibility(0);
		posIcon.setVisibility(0);
		String qrPayType = AppContext.getQrPayType();
		if ("A19".equals(qrPayType)) {
			posIcon.setImageResource(R.drawable.qpos_a14);
		} else {
			posIcon.setImageResource(R.drawable.qpos);
		}
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.4F);
		animation.setDuration(2000L);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(1);
		handImage.startAnimation(animation);
	}

	/**
	 * 启动工作线程
	 */
	private void startPosWorker() {
		// Runs initTrade off the UI thread. Any exception there becomes a 2312 message carrying
		// the ":E38" device-call error, which shows the text and opens ConsumeScreen.
		new Thread() {
			public void run() {
				try {
					initTrade();
				} catch (Exception ex) {
					MessageSender.sendObj(handler, 2312,
							getString(R.string.error_call_dev, ":E38"));
				}
			}
		}.start();
	}

	/**
	 * 设置流水号并开始交易
	 */
	private void initTrade() {
		String savedMac = getString(R.string.consume);
		if (12345 == getIntent().getFlags()) {// 设置卡号
			AppContext.stateI = "000000000000";// 流水号
			savedMac = getString(R.string.swip_card_for_cardno);
		} else if (businessType == 51) {
			savedMac = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			savedMac = getString(R.string.tool_sjcz_title);
		} else if (businessType == 31) {
			savedMac = getString(R.string.repeal_check);
		} else if (businessType == 41) {
			AppContext.stateI = "000000000000";// 流水号
			savedMac = getString(R.string.yecx_title);
		} else if (businessType == 71) {
			AppContext.stateI = "000000000000";// 流水号
		}
		// With no keyboard flag yet, xposApi.o() is called and step moves to QPOS_STEP_GET_QPOSID.
		// Listener a(Hashtable) then stores "isKeyboard" in appFlagValue and runs initTrade again,
		// which takes the else branch once that value is non-empty.
		if ((AppContext.appFlagValue == null)
				|| ("".equals(AppContext.appFlagValue))) {
			step = TradeStep.QPOS_STEP_GET_QPOSID;
			AppContext.xposApi.o();
		} else {
			if (12345 == getIntent().getFlags()) {
				sendCurrentTime();
			} else {
				if (businessType == 41) {
					// For type 41, stateI is emptied after being zeroed above, so listener b()
					// passes an empty amount with l.INQUIRY.
					AppContext.stateI = "";
					AppContext.xposApi.m();
					AppContext.xposApi.c(30);
				} else if (businessType == 71) {
					AppContext.xposApi.m();
					AppContext.xposApi.c(30);
				} else {
					AppContext.xposApi.m();
					AppContext.xposApi.c(30);
				}
			}
		}
	}

	/**
	 * 递增编号后发送给设备
	 */
	private void fetchBatchNo() {
		// Runs on its own thread. traceNo must parse as an int, so "000041" becomes 42 before
		// formatNumber. ttaid is batchNo, traceNo and "000", sent as the hex of its bytes,
		// where the digit "0" becomes "30".
		new Thread() {
			public void run() {
				AppContext.traceNo = CommonUtils
						.formatNumber(Integer.parseInt(AppContext.traceNo) + 1);
				String ttaid = AppContext.batchNo + AppContext.traceNo
						+ "000";
				AppContext.xposApi.c(HexUtil.bytesToHex(ttaid.getBytes()), 5);
			}
		}.start();
	}

	/**
	 * 跳转到交易画面
	 */
	private void startNextActivity() {
		// Called on a worker thread that listener b(boolean, Hashtable) starts on a true result.
		// Types 21, 31, 41, 51 and 61 each open their own activity; 71 and any other type open
		// none. In every case 342 stops the animations and this screen finishes.
		if (businessType == 21) {
			Intent intent = new Intent(QPSwipAndPIN.this, QPTrading.class);
			startActivity(intent);
		} else if (businessType == 31) {
			Intent intent = new Intent(QPSwipAndPIN.this, QPUndoTrading.class);
			startActivity(intent);
		} else if (businessType == 41) {
			Intent intent = new Intent(QPSwipAndPIN.this,
					QPBalanceQuery.class);
			startActivity(intent);
		} else if (businessType == 51) {
			Intent intent = new Intent(QPSwipAndPIN.this, QPCCPBTrading.class);
			startActivity(intent);
		} else if (businessType == 61) {
			Intent intent = new Intent(QPSwipAndPIN.this,
					QPMRTrading.class);
			startActivity(intent);
		}
		MessageSender.send(handler, 342);
		QPSwipAndPIN.this.finish();
	}

	/**
	 * 用系统时间 设备时间同步
	 */
	private void sendCurrentTime() {
		// Formats local time as a 14-digit string from year to second; this is used only when the
		// intent flags equal 12345.
		String currentTime = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(Calendar.getInstance().getTime());
		AppContext.xposApi.c(currentTime);
	}

	/**
	 * 请输入密码
	 */
	private void showPinPrompt() {
		// Posting 54 switches to the hand animation. The formatted card number from stringD goes
		// into a row that depends on the type: the card_number row for 51, the ext_data row for
		// 61, and cardNumberView otherwise.
		MessageSender.send(handler, 54);
		titleView.setText(getString(R.string.plz_enter_pin));
		if (businessType == 51) {
			// 显示卡号
			((TextView) findViewById(R.id.card_title))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.card_title))
					.setText(R.string.content_sub_title2);
			((TextView) findViewById(R.id.card_number))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.card_number))
					.setText(AppContext.stringD);
		} else if (businessType == 61) {
			((TextView) findViewById(R.id.ext_data_title))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.ext_data_title))
					.setText(R.string.sjcz_bankcardno_title);
			((TextView) findViewById(R.id.ext_data))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.ext_data)).setText(AppContext.stringD);
		} else {
			cardNumberView.setText(AppContext.stringD);
		}
	}

	/**
	 * 交易取消 退出
	 */
	private void cancelTrade() {
		// Sets the stored device model to M35 before leaving. Unless the intent flags equal 12345,
		// type 31 opens OrderScreen, 21 opens ConsumeScreen and 41 opens UINavi with deviceKind
		// TOOL; 51, 61 and any other type open nothing. 342 is posted before finish so the
		// animations stop.
		CommonUtils.showToast(this, getString(R.string.user_cancle));
		CommonUtils.setDeviceModel(DeviceModel.M35);
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				startActivity(new Intent(this, OrderScreen.class));
			} else if (businessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (businessType == 41) {
				AppContext.deviceKind = ScreenType.TOOL;
				startActivity(new Intent(this, UINavi.class));
			} else if (businessType == 51) {
				// 无需跳转
			} else if (businessType == 61) {
				// 无需跳转
			}
		}
		MessageSender.send(handler, 342);
		QPSwipAndPIN.this.finish();
	}

	/**
	 * 密码键盘
	 */
	private void showPinDialog() {
		// 342 stops the card animations first. The dialog shows stateJ and the raw card number
		// from deviceSerialFlag. For type 41, stateJ is overwritten with "0.00" and the amount
		// rows are hidden, and any other screen that reads stateJ sees that change.
		MessageSender.send(handler, 342);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = mInflater.inflate(R.layout.input_pwd_layout, null);
		// 总额
		TextView mTextViewAmountTitle = (TextView) myView
				.findViewById(R.id.amount_title32);// 消费总额
		TextView mTextViewAmountValue = (TextView) myView
				.findViewById(R.id.amount_value32);
		mTextViewAmountValue.setText(AppContext.stateJ);
		// 卡号
		TextView mTextViewCardNumber = (TextView) myView
				.findViewById(R.id.card_number132);
		mTextViewCardNumber.setText(AppContext.deviceSerialFlag);
		// 密码
		final EditText pinPwd = ((EditText) myView
				.findViewById(R.id.input_pwd_32));
		if (businessType == 51) {
			// 显示卡号
			((TextView) myView.findViewById(R.id.card_title32))
					.setVisibility(View.VISIBLE);
			((TextView) myView.findViewById(R.id.card_title32))
					.setText(R.string.content_sub_title2);
			((TextView) myView.findViewById(R.id.card_number32))
					.setVisibility(View.VISIBLE);
			((TextView) myView.findViewById(R.id.card_number32))
					.setText(AppContext.stringD);
		} else if (businessType == 61) {
			((TextView) myView.findViewById(R.id.ext_data_title32))
					.setVisibility(View.VISIBLE);
			((TextView) myView.findViewById(R.id.ext_data_title32))
					.setText(R.string.sjcz_bankcardno_title);
			((TextView) myView.findViewById(R.id.ext_data32))
					.setVisibility(View.VISIBLE);
			((TextView) myView.findViewById(R.id.ext_data32))
					.setText(AppContext.stringD);
		}
		// 标题
		String defaultTitle = getString(R.string.consume);
		if (businessType == 41) {
			// 查询没操作总金额
			AppContext.stateJ = "0.00";
			mTextViewAmountTitle.setVisibility(View.GONE);
			mTextViewAmountValue.setVisibility(View.GONE);
			defaultTitle = getString(R.string.yecx_title);
		} else if (businessType == 31) {
			defaultTitle = getString(R.string.repeal_check);
		} else if (businessType == 51) {
			defaultTitle = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			defaultTitle = getString(R.string.tool_sjcz_title);
		}
		// 帽子title
		TextView myHeadTitle = ((TextView) myView
				.findViewById(R.id.main_head_title));
		myHeadTitle.setText(defaultTitle);
		// 返回按鈕
		ImageView myHeadBack = (ImageView) myView
				.findViewById(R.id.main_head_back);
		myHeadBack.setVisibility(0);
		myHeadBack.setImageResource(R.drawable.app_icon_small);
		// 右边的取消
		TextView cancelTv = (TextView) myView.findViewById(R.id.main_head_right_text);
		cancelTv.setVisibility(View.VISIBLE);
		cancelTv.setText(getString(R.string.btn_cancel));
		cancelTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 取消按钮逻辑
				MessageSender.sendArg(handler, 2312, 555);
				dialog.dismiss();
			}
		});
		// 确定按钮
		Button okPin = ((Button) myView.findViewById(R.id.pwd_ok_btn_14));
		okPin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageSender.sendObj(handler, 234, pinPwd.getText().toString());
				dialog.dismiss();
			}
		});
		dialog = new Dialog(this, R.style.MyDialogs);
		dialog.setContentView(myView);
		// Neither back nor a touch outside closes the dialog, so only OK (message 234 with the
		// typed text) and cancel (message 2312 with arg1 555) end it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Implements j for xposApi. Many methods are empty; the rest store reader data in AppContext,
	 * call xposApi again, or post handler messages that move the screen on.
	 */
	class PosEventListener implements j {
		@Override
		public void a(boolean result, Hashtable<String, String> decodeData) {
		}

		@Override
		public void a(k cmd) {
			// A CANCEL result becomes -200 with 36369, so the handler's -200 case calls
			// cancelTrade.
			if (cmd == k.CANCEL)
				// 收到获取用户取消刷卡响应。
				MessageSender.sendArg(handler, -200, 36369);
		}

		@Override
		public void a(ArrayList<String> listUsbDevice) {
			// Any device list calls xposApi.e(0); the list itself is not read.
			AppContext.xposApi.e(0);
		}

		@Override
		public void a(String titleMsg) {
			// The table returned by xposApi.g supplies the card data. The card number is encTrack2
			// up to its first "D". The track text is the upper-cased prefix before the first "F",
			// with "D" turned into "=": "4000123456789010D1234F" gives "4000123456789010" and
			// "4000123456789010=1234". A value without "D" makes substring throw.
			Hashtable<String, String> cardData = AppContext.xposApi.g(titleMsg);
			AppContext.deviceLinkFlag = "IC_CARD";
			// 卡信息
			String cardNo = cardData.get("encTrack2");
			// 加密PINBlock
			AppContext.deviceIdFlag = cardData.get("pinBlock");
			AppContext.iccData = cardData.get("iccdata");
			// 卡号
			AppContext.deviceSerialFlag = cardNo.substring(0,
					cardNo.indexOf("D"));
			if (businessType == 71) {
				AppContext.deviceStatusFlag = AppContext.deviceSerialFlag;
				MessageSender.send(handler, 66);
			} else {
				// 二磁道数据
				AppContext.deviceVersionFlag = cardNo.toUpperCase()
						.substring(0, cardNo.indexOf("F"))
						.replaceAll("D", "=");
				// Only the first four characters of the expiry value are kept; this is the
				// deviceBindFlag that onCreate cleared.
				AppContext.deviceBindFlag = cardData.get("iccCardAppexpiryDate")
						.substring(0, 4);
				AppContext.cardSeqNo = cardData.get("cardSquNo");
				// For type 31, the last four digits of the new card must equal the last four of
				// stringD, the number stored before this screen opened; "4000123456789010" must
				// end in "9010". A mismatch shows plz_swipe_err and cancels the trade.
				if (businessType == 31) {
					// 判断卡号的后4位
					// 当前卡号
					int length = AppContext.deviceSerialFlag.length();
					String tempcard = AppContext.deviceSerialFlag
							.substring(length - 4, length);
					// 要还原的卡号
					int length1 = AppContext.stringD.length();
					String tempcard1 = AppContext.stringD.substring(
							length1 - 4, length1);
					if (!tempcard.equals(tempcard1)) {
						CommonUtils.showToast(QPSwipAndPIN.this,
								getString(R.string.plz_swipe_err));
						CommonUtils.dismissLoading();
						cancelTrade();
						return;
					} else {
						AppContext.stringD = CommonUtils
								.formatCardNo(AppContext.deviceSerialFlag);
					}
				} else {
					AppContext.stringD = CommonUtils
							.formatCardNo(AppContext.deviceSerialFlag);
				}
				// With appFlagValue "true", the pinBlock just stored is used and 200 follows; any
				// other value, null included, shows the PIN dialog through 156.
				if ("true".equals(AppContext.appFlagValue))
					MessageSender.send(handler, 200);
				else
					MessageSender.send(handler, 156);
			}
		}

		@Override
		public void a(e displayMsg) {
			// INPUT_PIN_ING posts 291, which retitles the screen and shows the hand animation;
			// MAG_TO_ICC_TRADE only shows a toast.
			if (displayMsg == e.INPUT_PIN_ING)
				MessageSender.send(handler, 291);
			else if (displayMsg == e.MAG_TO_ICC_TRADE)
				CommonUtils.showToast(QPSwipAndPIN.this, "请插入芯片卡！");
		}

		@Override
		public void a(g cardFlag, Hashtable<String, String> cardData) {
			// ICC calls xposApi.b(h.START), NOT_ICC shows a toast, BAD_SWIPE posts -100 with a
			// retry text, and several flags do nothing. The MCR branch follows a(String), but it
			// takes the whole "expiryDate", stores no IC data, and replaces a missing or empty
			// pinBlock with sixteen F characters.
			if (cardFlag == g.NONE) {
			} else if (cardFlag == g.ICC) {
				AppContext.deviceLinkFlag = "IC_CARD";
				AppContext.xposApi.b(h.START);
			} else if (cardFlag == g.NOT_ICC) {
				CommonUtils.showToast(QPSwipAndPIN.this, "当前芯片卡失效或已损坏！");
			} else if (cardFlag == g.MCR) {
				AppContext.deviceLinkFlag = "MAGNETIC_CARD";
				// 卡信息
				String cardNo = cardData.get("encTrack2");
				// 加密PINBlock
				AppContext.deviceIdFlag = cardData.get("pinBlock");
				if (AppContext.deviceIdFlag == null
						|| "".equals(AppContext.deviceIdFlag)) {
					AppContext.deviceIdFlag = "FFFFFFFFFFFFFFFF";
				}
				// 卡号
				AppContext.deviceSerialFlag = cardNo.substring(0,
						cardNo.indexOf("D"));
				if (businessType == 71) {
					AppContext.deviceStatusFlag = AppContext.deviceSerialFlag;
					MessageSender.send(handler, 66);
				} else {
					// 二磁道数据
					AppContext.deviceVersionFlag = cardNo.toUpperCase()
							.substring(0, cardNo.indexOf("F"))
							.replaceAll("D", "=");
					AppContext.deviceBindFlag = cardData.get("expiryDate");
					if (businessType == 31) {
						// 判断卡号的后4位
						// 当前卡号
						int length = AppContext.deviceSerialFlag.length();
						String tempcard = AppContext.deviceSerialFlag
								.substring(length - 4, length);
						// 要还原的卡号
						int length1 = AppContext.stringD.length();
						String tempcard1 = AppContext.stringD.substring(
								length1 - 4, length1);
						if (!tempcard.equals(tempcard1)) {
							CommonUtils.showToast(QPSwipAndPIN.this,
									getString(R.string.plz_swipe_err));
							CommonUtils.dismissLoading();
							cancelTrade();
							return;
						} else {
							AppContext.stringD = CommonUtils
									.formatCardNo(AppContext.deviceSerialFlag);
						}
					} else {
						AppContext.stringD = CommonUtils
								.formatCardNo(AppContext.deviceSerialFlag);
					}
					if ("true".equals(AppContext.appFlagValue))
						MessageSender.send(handler, 200);
					else
						MessageSender.send(handler, 156);
				}
			} else if (cardFlag == g.NFC_OFFLINE) {
			} else if (cardFlag == g.NFC_ONLINE) {
			} else if (cardFlag == g.NFC_DECLINED) {
			} else if (cardFlag == g.NO_RESPONSE) {
			} else if (cardFlag == g.BAD_SWIPE) {
				MessageSender.sendObj(handler, -100,
						"刷卡失败，请尝试重新刷卡");
			} else if (cardFlag == g.NO_UPDATE_WORK_KEY) {
			}
		}

		@Override
		public void a(Hashtable<String, String> params) {
			// "isKeyboard" becomes the flag that initTrade and the card callbacks read. merchantId
			// gives batchNo from its first 6 characters and traceNo from the next 6:
			// "123456000041" gives "123456" and "000041". A missing or empty value zeroes both.
			// initTrade then runs again on a new thread, with the same E38 fallback as
			// startPosWorker.
			AppContext.appFlagValue = params.get("isKeyboard");
			String fetchQPosIdG = params.get("merchantId");
			if (fetchQPosIdG == null || "".equals(fetchQPosIdG)) {
				AppContext.batchNo = "000000";
				AppContext.traceNo = "000000";
			} else {
				AppLog.log("链接pos成功了 ！！");
				AppContext.batchNo = fetchQPosIdG.substring(0, 6);
				AppContext.traceNo = fetchQPosIdG.substring(6, 12);
			}
			new Thread() {
				public void run() {
					try {
						initTrade();
					} catch (Exception ex) {
						MessageSender.sendObj(handler, 2312,
								getString(R.string.error_call_dev, ":E38"));
					}
				}
			}.start();
		}

		@Override
		public void a(LinkedHashMap<Integer, String> keyList) {
		}

		@Override
		public void a(byte[] iccCardData) {
		}

		@Override
		public void a(boolean isSupportKeyboard, String displayMsg) {
		}

		@Override
		public void a(boolean result, String msg, int poiStatus) {
		}

		@Override
		public void a(boolean isSupportKeyboard, String displayMsg, String msg,
				int status) {
		}

		@Override
		public void a(i errState) {
			// CMD_TIMEOUT posts 2312 with a retry text, and TIMEOUT posts 158, which cancels the
			// trade; other states are ignored.
			if (errState == i.CMD_TIMEOUT)
				MessageSender.sendObj(handler, 2312, "刷卡超时,请重新刷卡！");
			else if (errState == i.TIMEOUT)
				MessageSender.sendObj(handler, 158,
						"当前通讯失败,请检查设备是否连接成功！");
		}

		@Override
		public void a() {

		}

		@Override
		public void a(int code, String msg, String data) {

		}

		@Override
		public void a(m displayResult) {

		}

		@Override
		public void a(boolean result) {

		}

		@Override
		public void a(HashMap<String, String> params) {

		}

		@Override
		public void b() {
			// 流水号
			String fKbs = AppContext.stateI;
			// stateI gives the amount passed to xposApi.a. Type 71 always passes "1" with l.GOODS,
			// and a null or empty stateI passes "" with l.INQUIRY. Otherwise leading zeros are
			// stripped, so "000000001050" is passed as "1050" with l.GOODS.
			if (businessType == 71) {
				AppContext.xposApi.a("1", "", "156", l.GOODS);
			} else {
				if (fKbs == null || "".equals(fKbs)) {
					AppContext.xposApi.a("", "", "156", l.INQUIRY);
				} else {
					// lkbs 前面的0 去掉
					String lkbs = fKbs.replaceAll("^(0+)", "");
					AppContext.xposApi.a(lkbs, "", "156", l.GOODS);
				}
			}
		}
		@Override
		public void b(m displayResult) {

		}

		@Override
		public void b(String errorMessage) {

		}

		@Override
		public void b(Hashtable<String, String> params) {

		}

		@Override
		public void b(boolean result) {

		}

		@Override
		public void b(boolean result, String data) {

		}

		@Override
		public void b(boolean isSupportKeyboard, String displayMsg, int status) {

		}

		@Override
		public void b(boolean isSupportKeyboard, String displayMsg, String msg,
				int status) {

		}

		@Override
		public void b(boolean result, Hashtable<String, Object> tlvData) {
			// A true result opens the next activity from a new thread; a false one posts 2312 with
			// the ":E65" error.
			if (result) {
				new Thread() {
					public void run() {
						startNextActivity();
					}
				}.start();
			} else {
				MessageSender.sendObj(handler, 2312,
						getString(R.string.error_call_dev, ":E65"));
			}
		}

		@Override
		public void c() {
			AppContext.xposApi.f(true);
		}

		@Override
		public void c(String ksn) {
		}

		@Override
		public void c(Hashtable<String, String> icData) {
		}

		@Override
		public void c(boolean isSupportKeyboard) {
		}

		@Override
		public void c(boolean isSupportKeyboard, String displayMsg) {
		}

		@Override
		public void d() {
			// Passes the current time, in the same format as sendCurrentTime, to xposApi.e.
			String currentTime = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			AppContext.xposApi.e(currentTime);
		}

		@Override
		public void d(String pan) {
			// Stores the raw card number in deviceStatusFlag and its formatted form in stringE,
			// which initViews shows for type 51, then stops the animations.
			AppContext.deviceStatusFlag = pan;
			AppContext.stringE = CommonUtils.formatCardNo(AppContext.deviceStatusFlag);
			MessageSender.send(handler, 342);
		}

		@Override
		public void d(Hashtable<String, String> cardData) {
		}

		@Override
		public void d(boolean isSupportKeyboard) {
		}

		@Override
		public void e() {
		}

		@Override
		public void e(String gg) {
		}

		@Override
		public void e(boolean isSupportKeyboard) {
		}

		@Override
		public void f() {
		}

		@Override
		public void f(String ggg) {
			// The value received becomes the PIN block in deviceIdFlag, and message 200 then
			// fetches the next trace number.
			AppContext.deviceIdFlag = ggg;
			MessageSender.send(handler, 200);
		}

		@Override
		public void f(boolean isSupportKeyboard) {
		}

		@Override
		public void g() {
		}

		@Override
		public void g(String gg) {
		}

		@Override
		public void g(boolean isSupportKeyboard) {
		}

		@Override
		public void h() {
			AppContext.xposApi.f("000000");
		}

		@Override
		public void h(String gg) {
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
	}

	/**
	 * Values for the step field: GET_INIT is the starting value, GET_QPOSID and GET_BATCN_NO are
	 * set in this file, and DO_TRADE is not set here.
	 */
	enum TradeStep {
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO, QPOS_STEP_DO_TRADE;
	}
}
