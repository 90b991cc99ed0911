/*
 * Drives one card-reading session on an ME11 audio-port reader and then hands off to the screen
 * for the chosen businessType. onCreate lays out the screen and starts the card animation, and
 * openDevice opens the reader on a worker thread. The reader then either reads only the card
 * number (getCardNo) or reads a magnetic or IC card (startSwipe). After a read, the steps run in
 * order through handler messages: 100 opens the PIN dialog, 234 starts PIN entry, 200 reads the
 * batch and trace numbers, which are then saved and followed by goToNextScreen. Device callbacks
 * never touch views; they post codes to the handler. Results are passed on to later screens
 * through static AppContext fields.
 */
package com.jalsafen.zyt.ui.me11;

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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.mpos.b.b;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;
import com.jalsafen.zyt.device.ScreenType;

import java.util.concurrent.TimeUnit;

/**
 * Card-read and PIN screen. All of its device work runs off the UI thread and reports back through
 * the handler below.
 */
public class ME11SwipAndPIN extends Activity implements View.OnClickListener {
	// 首页图标显示
	private ImageView ic_card_img;
	/**
	 * Holds the magnetic-card image; it alternates with ic_card_img so only one is visible and
	 * animating at a time.
	 */
	private ImageView magnetic_card_img;

	/**
	 * Header title; showPinDialog's local of the same name refers to the dialog's own header
	 * instead.
	 */
	private TextView main_head_title;

	/**
	 * Reused as a general value slot: it shows stringE for businessType 51 and rechargeAmount for
	 * 61.
	 */
	private TextView card_number1;

	// 当前提示框上下文对象
	private Dialog mLoadingDialog1;

	/**
	 * Read from the Intent in initViews, default 21. Every branch in this class keys off it: 21,
	 * 31, 41, 51, 61 and 71.
	 */
	private int businessType;

	/**
	 * Read mode passed to ReadCardParams. openDevice sets it to 2 on a successful open, or 0 for
	 * businessType 61. startSwipe relies on the value 2 to refuse fallback.
	 */
	int transMode = 0; // 默认交易方式 common

	/**
	 * 刷新显示主界面
	 */
	private void initViews() {
		TextView small_label;
		TextView amount_title;
		TextView amount_value;

		ImageView pos_icon = (ImageView) this.findViewById(R.id.pos_icon);
		pos_icon.setImageResource(R.drawable.me11_face);

		magnetic_card_img = (ImageView) this.findViewById(R.id.magnetic_card_img);
		magnetic_card_img.setImageResource(R.drawable.ic_card_front);
		ic_card_img = (ImageView) this.findViewById(R.id.ic_card_img);

		small_label = (TextView) this.findViewById(R.id.small_label);
		main_head_title = (TextView) this.findViewById(R.id.main_head_title);
		main_head_title.setText(this.getString(R.string.plz_swipe));

		small_label.setVisibility(View.VISIBLE);
		amount_title = (TextView) this.findViewById(R.id.amount_title);
		card_number1 = (TextView) this.findViewById(R.id.card_number1);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		// Sets the businessType field. onCreate runs this method before openDevice, so the field
		// is set before any device callback reads it.
		businessType = getIntent().getIntExtra("businessType", 21);

		// Each branch relabels and refills the shared amount and card rows from AppContext values
		// left by earlier screens; an unknown type keeps the layout defaults.
		if (businessType == 31) {
			small_label.setText(this.getString(R.string.repeal_));
			amount_title.setText(this.getString(R.string.repeal_amount));
			amount_value = (TextView) this.findViewById(R.id.amount_value);
			amount_value.setText(AppContext.stateJ);

		} else if (businessType == 21) {
			small_label.setText(this.getString(R.string.consume_));
			amount_title.setText(this.getString(R.string.consume_amount));
			amount_value = (TextView) this.findViewById(R.id.amount_value);
			amount_value.setText(AppContext.stateJ);

		} else if (businessType == 41) {
			small_label.setText(this.getString(R.string.balance_));
			amount_title.setVisibility(View.INVISIBLE);
			amount_title.setVisibility(View.GONE);
			amount_value = (TextView) this.findViewById(R.id.amount_value);
			amount_value.setVisibility(View.GONE);

		} else if (businessType == 51) {
			small_label.setText(this.getString(R.string.tool_function_sub_title1));
			TextView tip = (TextView) this.findViewById(R.id.tip);
			tip.setVisibility(View.GONE);

			LinearLayout help_layout_11 = (LinearLayout) this.findViewById(R.id.help_layout_11);
			help_layout_11.setVisibility(View.GONE);

			// The Intent's flags double as a mode marker. The value 12345 means a card-number-only
			// read (see openDevice), so the amount block is hidden.
			int flag = getIntent().getFlags();
			if (12345 == flag) {
				RelativeLayout amount_layout = (RelativeLayout) this.findViewById(R.id.amount_layout);
				amount_layout.setVisibility(View.GONE);
				main_head_title.setText(this.getString(R.string.tool_function_sub_title2));
			} else {
				main_head_title.setText(this.getString(R.string.tool_function_sub_title3));
				TextView card_title1 = (TextView) this.findViewById(R.id.card_title1);
				card_title1.setText(R.string.content_sub_title1);
				card_number1.setText(AppContext.stringE);

				amount_title = (TextView) this.findViewById(R.id.amount_title);
				amount_title.setText(this.getString(R.string.ccpb_edit_text_tips_1));

				amount_value = (TextView) this.findViewById(R.id.amount_value);
				amount_value.setText(AppContext.stateJ);

				View ccpb_amount_title = this.findViewById(R.id.ccpb_amount_title);
				ccpb_amount_title.setVisibility(View.VISIBLE);
				TextView ccpb_amount_value = (TextView) this.findViewById(R.id.ccpb_amount_value);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.stateK);
			}

		} else if (businessType == 61) {
			// Recharge layout: the phone number goes in the amount row, the recharge amount in the
			// card row, and stateJ in the extra card_title/card_number row.
			small_label.setText(this.getString(R.string.tool_cz_title));
			TextView tip = (TextView) this.findViewById(R.id.tip);
			tip.setVisibility(View.GONE);

			LinearLayout help_layout_11 = (LinearLayout) this.findViewById(R.id.help_layout_11);
			help_layout_11.setVisibility(View.GONE);
			amount_title.setText(this.getString(R.string.phoneno_title));
			
			amount_value = (TextView) this.findViewById(R.id.amount_value);
			amount_value.setText(AppContext.rechargePhone);

			TextView card_title1 = (TextView) this.findViewById(R.id.card_title1);
			card_title1.setText(R.string.cz_amount_title);
			card_number1 = (TextView) this.findViewById(R.id.card_number1);
			card_number1.setText(AppContext.rechargeAmount);
			
			TextView card_title = (TextView) this.findViewById(R.id.card_title);
			card_title.setVisibility(View.VISIBLE);
			card_title.setText(R.string.acturl_amount_title);
			
			TextView card_number = (TextView) this.findViewById(R.id.card_number);
			card_number.setVisibility(View.VISIBLE);
			card_number.setText(AppContext.stateJ);

		} else if (businessType == 71) {
			// Type 71 only reads a card number for its caller, so no amount is shown.
			this.findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 执行磁条卡插入动画
	 * 
	 * @param repeatCount
	 *            循环次数 0,+n次 -1无限次
	 */
	private void startMagneticAnimation(int repeatCount) {

		// Stops the IC animation first so the two images never animate together. repeatCount 0
		// plays a single 2000 ms pass, which is what the handler's alternating loop expects.
		ic_card_img.clearAnimation();
		ic_card_img.setVisibility(View.INVISIBLE);
		magnetic_card_img.setVisibility(View.VISIBLE);

		// Slides the image horizontally from half its width to the left to one and a half widths
		// to the right, with no vertical movement.
		TranslateAnimation hyperspaceJumpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		hyperspaceJumpAnimation.setDuration(2000);// 动画的执行时间
		// 设置动画重复模式
		hyperspaceJumpAnimation.setRepeatCount(repeatCount);// 循环次数
		hyperspaceJumpAnimation.setRepeatMode(Animation.RESTART);// 重新开始
		// 用ImageView来播放动画
		magnetic_card_img.startAnimation(hyperspaceJumpAnimation);
	}

	/**
	 * 磁条刷卡结果处理
	 * 
	 * @param track
	 *            二磁道数据
	 */
	private void processTrack2(String track) {
		// Keeps the raw track 2 and takes the card number as everything before the first "=". For
		// example, "6222000011112222=..." gives "6222000011112222". The track must contain "="; if
		// it does not, substring(0, -1) throws.
		AppContext.deviceVersionFlag = track;
		// 获取卡号，确定刷卡有效性
		AppContext.deviceSerialFlag = track.substring(0, track.indexOf("="));

		// isNext is set only when the card is accepted; only then does message 100 open the PIN
		// dialog.
		boolean isNext = false;
		if (businessType == 31) {
			// For type 31 the swiped card must match the stored card, compared by last four
			// digits. For example, "6222000011112222" gives "2222", which must equal the last four
			// characters of stringD. Both strings need at least four characters.
			int deviceSerialFlagLen = AppContext.deviceSerialFlag.length();
			String deviceSerialFlagLeft = AppContext.deviceSerialFlag.substring(deviceSerialFlagLen - 4, deviceSerialFlagLen);

			int stringDLen = AppContext.stringD.length();
			String stringDRight = AppContext.stringD.substring(stringDLen - 4, stringDLen);

			// On a mismatch the screen is torn down through resetDeviceAndExit, which closes the
			// device and finishes.
			if (!deviceSerialFlagLeft.equals(stringDRight)) {
				CommonUtils.showMessage(ME11SwipAndPIN.this, this.getString(R.string.plz_swipe_err));
				CommonUtils.dismissProgress();
				resetDeviceAndExit();
			} else {
				AppContext.stringD = CommonUtils.formatCardNo(AppContext.deviceSerialFlag);
				isNext = true;
			}

		} else {
			AppContext.stringD = CommonUtils.formatCardNo(AppContext.deviceSerialFlag);
			isNext = true;
		}
		// Posts to the handler rather than calling showPinDialog directly, because this runs in
		// the reader's callback and the dialog must be built on the UI thread.
		if (isNext) {
			MessageSender.send(this.handler, 100);
		}
	}

	/**
	 * 执行IC卡插入动画
	 */
	private void showIcCardAnimation() {

		// Mirror of startMagneticAnimation. It always plays once, sliding the IC image down by
		// half its height, and clears the magnetic image first.
		magnetic_card_img.clearAnimation();
		magnetic_card_img.setVisibility(View.INVISIBLE);
		ic_card_img.setVisibility(View.VISIBLE);

		TranslateAnimation hyperspaceJumpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		hyperspaceJumpAnimation.setDuration(2000);// 动画的执行时间
		// 设置动画重复模式
		hyperspaceJumpAnimation.setRepeatCount(0);// 循环次数
		// The handler queues the next magnetic pass after 2000 ms, matching this duration, so the
		// two animations take turns.
		hyperspaceJumpAnimation.setRepeatMode(Animation.RESTART);// 重新开始
		// 用ImageView来播放动画
		ic_card_img.startAnimation(hyperspaceJumpAnimation);
	}

	/**
	 * 根据设备返回码提示结果
	 * 
	 * @param status
	 *            0:成功
	 */
	private void handleDeviceStatus(int status) {
		// Called for every read result, errors included. Only 0 counts as device success; any
		// other code is reported as a failure before its own branch runs.
		if (status == 0) {
			AppContext.onDeviceSuccess(this);
		} else {
			AppContext.onDeviceFailure(this);
		}
	}

	/**
	 * 开启密码输入
	 */
	private void startPinInput(final String pin) {

		// The progress indicator stays up until fetchUserData's chain ends in goToNextScreen or a
		// handler error case dismisses it.
		CommonUtils.showProgress(ME11SwipAndPIN.this);

		// With an empty password, no device PIN step runs: deviceIdFlag gets the fixed
		// sixteen-character value and message 200 moves straight on to the batch and trace read.
		if (TextUtils.isEmpty(pin)) { // 没有密码
			AppContext.deviceIdFlag = "FFFFFFFFFFFFFFFF";
			MessageSender.send(this.handler, 200);
		} else {
			// The device call blocks or waits, so it runs on a fresh thread; every outcome comes
			// back as a handler message.
			new Thread() {
				@Override
				public void run() {
					try {
						// The card number from the read goes in with the typed PIN so the device
						// can build the PIN block from both.
						InputPINParam param = new InputPINParam();
						param.setCardNo(AppContext.deviceSerialFlag);
						param.setPin(pin);
						AppContext.newlandAdController.adStartInputPIN(param, new StartInputPINListener() {

							@Override
							public void result(String pin, int resultCode) {

								// The callback's pin parameter hides the outer one. On success it
								// is the device output, which replaces deviceIdFlag, and message
								// 200 continues the flow.
								if (resultCode == 0) {
									AppContext.deviceIdFlag = pin;
									AppLog.debug("pin block received");
									MessageSender.send(handler, 200);

								} else if (1 == resultCode) { // 设备超时
									// arg1 555 makes the handler's 2312 case close the device and
									// exit rather than only show text.
									MessageSender.send(handler, 2312, 555); // 启动应用层设备操作超时提示

								} else if (2 == resultCode) { // 用户取消

									// Routed to the -200 case, which shows the cancel message and
									// finishes.
									MessageSender.send(handler, -200, -100); // 用户取消

								} else if (resultCode == 4007) {

									// Code 4007 shares the read-failed path: a read_card_failed01
									// message and a device reset.
									MessageSender.send(handler, -100, -200);

								} else {

									// Other codes become a "T65" device error plus the text the
									// router gives for the code.
									AppLog.info("startInputPIN,err:" + resultCode);
									MessageSender.send(handler, -100, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T65")+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
								}

							}

						});
					} catch (Exception e) {
						// Any exception thrown while starting the PIN call shows the "T65" device
						// error through the 2312 case; the screen stays open.
						MessageSender.send(handler, 2312, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T65"));
					}
				}
			}.start();

		}

	}

	/**
	 * Central dispatcher on the main thread. Worker threads and device callbacks post numeric
	 * codes here so that all view and dialog work happens on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Some codes carry meaning in arg1 (555, -100, -200, 9758) and some in obj (a detail
			// string or the typed password).
			switch (msg.what) {
			// ------------------------------------------ 应用层提示

			case 129:
				// Reached 500 ms after an IC card was read while transMode was 2. It explains the
				// required read mode and reopens the device, which starts a new read.
				CommonUtils.showMessage(ME11SwipAndPIN.this, ME11SwipAndPIN.this.getString(R.string.trans_mode_1));
				openDevice();
				break;

			// 公共超时提示 ：弹出Alter提示框退出本界面
			case 2312:
				// Timeouts (arg1 555) exit through the reset path; any other 2312 only shows obj
				// as a message and keeps the screen.
				CommonUtils.dismissProgress();
				if (msg.arg1 == 555) { // 设备超时
					resetDeviceAndExit();
				} else {
					String detail = msg.obj == null ? "" : (String) msg.obj;
					CommonUtils.showMessage(ME11SwipAndPIN.this, detail);
				}

				break;

			// 公共异常提示 ：弹出Alter提示框退出本界面
			case -100:

				// arg1 -100 is a cancel: animations stop (342) and the activity finishes without
				// the reset path. The other -100 variants show their message and reset the device.
				CommonUtils.dismissProgress();
				String detail1 = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == -100) { // 用户取消
					MessageSender.send(handler, 342);
					CommonUtils.showMessage(ME11SwipAndPIN.this, ME11SwipAndPIN.this.getString(R.string.user_cancle));
					finish();
				} else if (msg.arg1 == -200) { // 刷卡失败
					CommonUtils.showMessage(ME11SwipAndPIN.this, ME11SwipAndPIN.this.getString(R.string.read_card_failed01));
					resetDeviceAndExit();
				} else if (msg.arg1 == 9758) { // 交易失败mac 验证错误
					CommonUtils.showMessage(ME11SwipAndPIN.this, ME11SwipAndPIN.this.getString(R.string.error_msg_8583_mac));
					resetDeviceAndExit();
				} else {
					// Fallback: shows arg1 followed by the obj text, then resets.
					CommonUtils.showMessage(ME11SwipAndPIN.this, (msg.arg1 + detail1));
					resetDeviceAndExit();
				}

				break;

			// 公共异常提示
			case -200:
				// Like -100, but an arg1 other than -100 only shows a message and leaves the
				// screen and device as they are.
				CommonUtils.dismissProgress();
				String detail = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == -100) { // 用户取消
					CommonUtils.showMessage(ME11SwipAndPIN.this, ME11SwipAndPIN.this.getString(R.string.user_cancle));
					finish();
				} else {
					CommonUtils.showMessage(ME11SwipAndPIN.this, (msg.arg1 + detail));
				}

				break;

			// ------------------------------------------ 启动等待提示

			case 3332:
				// Status 9 from the IC and card-number reads lands here to show a wait indicator;
				// 3333 removes it once a final status arrives.
				CommonUtils.showProgress(ME11SwipAndPIN.this);
				break;

			// ------------------------------------------ 取消等待提示

			case 3333:
				CommonUtils.dismissProgress();
				break;

			// 动画启动
			case CONST_MAGNETIC_SHOW_START_ID:
				// Starts the alternating loop: one magnetic pass, then 4321 after 2000 ms.
				// removeMessages runs first so repeated starts never queue two loops.
				startMagneticAnimation(0);
				if (handler != null) {
					handler.removeMessages(CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID);
					handler.sendEmptyMessageDelayed(CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID, 2000);
				}
				break;

			// 动画停止
			case CONST_MAGNETIC_SHOW_STOP_ID:
				// Removes both pending loop messages before clearing the animations; otherwise a
				// queued message would restart the loop.
				if (handler != null) {
					handler.removeMessages(CONST_MAGNETIC_SHOW_START_ID);
					handler.removeMessages(CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID);
				}
				ic_card_img.clearAnimation();
				magnetic_card_img.clearAnimation();
				break;

			// 动画启动
			case CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID:
				// The other half of the loop: it plays the IC pass and requeues the magnetic start
				// 2000 ms later.
				showIcCardAnimation();
				if (handler != null) {
					handler.removeMessages(CONST_MAGNETIC_SHOW_START_ID);
					handler.sendEmptyMessageDelayed(CONST_MAGNETIC_SHOW_START_ID, 2000);
				}
				break;

			// 密码输入对话框
			case 100:
				showPinDialog();
				break;

			// 提交密码
			case 234:
				// A null obj becomes "", which startPinInput treats as entry without a PIN.
				String passwordDetail = "";
				if (msg.obj == null) {
					passwordDetail = "";
				} else {
					passwordDetail = (String) msg.obj;
				}
				startPinInput(passwordDetail);
				break;

			// 读取批次号流水号
			case 200:
				// Runs only after a PIN result or the empty-PIN path has filled deviceIdFlag.
				fetchUserData();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 打开音频设备，成功后开始读卡
	 */
	private void openDevice() {

		// Opens the reader off the UI thread. On a failed open the callback only logs; nothing
		// goes to the handler.
		new Thread() {
			@Override
			public void run() {
				try {
					// On success the next step is chosen in this order: Intent flag 12345 first,
					// then businessType. The flag wins for every type.
					AppContext.newlandAdController.adOpenDevice(new AudioPortV100ConnParams(), new OpenDeviceListener() {
						@Override
						public void result(int resultCode) {
							AppLog.info("reConnectMe11...." + (resultCode == 0 ? "succ" : "failed"));
							if (resultCode == 0) {
								transMode = 2;
								// Card-number-only reads zero stateJ and skip startSwipe, so no
								// PIN or batch step follows.
								if (12345 == getIntent().getFlags()) {
									AppContext.stateJ = "0.00";
									getCardNo();
								} else if (businessType == 41) {
									AppContext.stateJ = "0.00";
									startSwipe();
								} else if (businessType == 31 || businessType == 51) {
									startSwipe();
								} else if (businessType == 61) {
									// Type 61 reads with transMode 0, so the IC fallback check in
									// startSwipe never fires for it.
									transMode = 0;
									startSwipe();
								} else if (businessType == 71) {
									// Type 71 returns the card number to its caller through
									// getCardNo.
									AppContext.stateJ = "0.00";
									getCardNo();
								} else {
									startSwipe();
								}
							}
						}
					});
				} catch (Exception e) {
					AppLog.error("nlRequestCard,err", e);
					MessageSender.send(handler, 2312, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}

	/**
	 * 启动刷卡/插卡读卡
	 */
	private void startSwipe() {

		// One call covers both card kinds: the ReadCardListener gets magnetic results and the
		// StartPBOCListener gets IC results.
		AppLog.debug("startSwipe,AppContext.amount------:" + AppContext.stateJ);
		// Gives the reader a 60-second limit along with the current transMode.
		ReadCardParams param = new ReadCardParams(60, TimeUnit.SECONDS, transMode, System.currentTimeMillis());
		AppContext.newlandAdController.adStartReadCard(param, new ReadCardListener() {
			@Override
			public void result(String track, String track_eqv_data1, String track_eqv_data2, int cardType, int resultCode) {

				AppLog.debug("adStartReadCard,eventId:" + resultCode + ",cardType:" + cardType);
				handleDeviceStatus(resultCode);
				// Checked before resultCode: with transMode 2, a read of cardType 1 is retried
				// through message 129 whatever its status.
				if (cardType == 1 && transMode == 2) { // 此模式下IC卡不允许降级为磁条卡
					AppLog.debug("### ic not permit demotion in common transMode==2");
					MessageSender.sendDelayed(handler, 129, 0, 500);
				} else if (resultCode == 0) { // 磁条卡成功
					AppContext.deviceLinkFlag = "MAGNETIC_CARD";
					AppLog.debug("MAGNETIC_CARD, track2 received");
					processTrack2(track);

				} else if (resultCode == 1) { // 超时
					// Timeouts and cancels use the same codes here as in the PIN and IC paths, so
					// the handler's cases are shared.
					MessageSender.send(handler, 2312, 555);
				} else if (resultCode == 2) { // 用户取消
					MessageSender.send(handler, -100, -100);
				} else if (resultCode == 4007) {
					MessageSender.send(handler, -100, -200);

				} else if (resultCode == 3) {
					MessageSender.send(handler, -100, -200);

				} else {
					AppLog.info("eventId:" + resultCode);
					MessageSender.send(handler, -100, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T43")+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
				}
			}
		}, new StartPBOCListener() {
			@Override
			public void result(PBOCResult result, int resultCode) {

				// Same acceptance rule as processTrack2: only an accepted card sets isNext and
				// posts message 100.
				boolean isNext = false;

				if (9 == resultCode) {
					// 启动手机用户操作提示
					MessageSender.send(handler, 3332);
				} else {
					// Any status other than 9 is final, so the wait indicator from 3332 is removed
					// before the status is handled.
					MessageSender.send(handler, 3333);
					handleDeviceStatus(resultCode);

					if (resultCode == 0) { // 插卡成功
						// Records the IC path and the card serial number for later screens;
						// magnetic reads set deviceLinkFlag to "MAGNETIC_CARD" instead.
						AppContext.deviceLinkFlag = "IC_CARD";
						AppLog.debug("startSwipe,IC_CARD");
						// PAN Serial Number
						AppContext.deviceReadyFlag = result.getCardSerialNumber();
						AppLog.debug("PBOC panSerial:" + AppContext.deviceReadyFlag);

						// 二磁道等效数据
						AppContext.deviceVersionFlag = result.getTrack_2_eqv_data();
						// Removes every uppercase F from the equivalent track 2 data before it is
						// split, so padding characters do not end up in the card number.
						AppContext.deviceVersionFlag = AppContext.deviceVersionFlag.replaceAll("F", "");

						AppLog.debug("PBOC track2 received");

						// As with magnetic reads, the card number is the text before "=". The
						// equivalent data must contain "=" or this substring throws.
						AppContext.deviceSerialFlag = AppContext.deviceVersionFlag.substring(0, AppContext.deviceVersionFlag.indexOf("="));

						// 芯片数据55
						AppContext.deviceTypeFlag = b.a(result.getICData());
						// Stores the converted ICData in deviceTypeFlag for later screens.
						AppLog.debug("PBOC field55:" + AppContext.deviceTypeFlag);

						// 卡有效期DT
						AppContext.deviceBindFlag = result.getCardExpirationDate();
						// A six-character expiry is cut to its first four characters, for example
						// "ABCDEF" to "ABCD". Any other length is kept unchanged.
						if (AppContext.deviceBindFlag.length() == 6) {
							AppContext.deviceBindFlag = AppContext.deviceBindFlag.substring(0, 4);
						}
						AppLog.debug("PBOC expireDT:" + AppContext.deviceBindFlag);

						// 判断插卡卡号是否和原卡号一致
						if (businessType == 31) {
							// Same last-four comparison against stringD as in processTrack2,
							// applied to inserted cards for type 31.
							int deviceSerialFlagLen = AppContext.deviceSerialFlag.length();
							String deviceSerialFlagLeft = AppContext.deviceSerialFlag.substring(deviceSerialFlagLen - 4, deviceSerialFlagLen);

							int stringDLen = AppContext.stringD.length();
							String stringDRight = AppContext.stringD.substring(stringDLen - 4, stringDLen);

							if (!deviceSerialFlagLeft.equals(stringDRight)) {
								CommonUtils.showMessage(ME11SwipAndPIN.this, ME11SwipAndPIN.this.getString(R.string.plz_swipe_err));
								CommonUtils.dismissProgress();
								resetDeviceAndExit();
							} else {
								AppContext.stringD = CommonUtils.formatCardNo(AppContext.deviceSerialFlag);
								isNext = true;
							}

						} else {
							AppContext.stringD = CommonUtils.formatCardNo(AppContext.deviceSerialFlag);
							isNext = true;
						}

						if (isNext) {
							MessageSender.send(handler, 100);
						}

					} else if (resultCode == 2) { // 用户取消
						MessageSender.send(handler, -100, -100);
					} else if (resultCode == 1) { // 超时
						MessageSender.send(handler, 2312, 555);

					} else if (resultCode == 4007) {
						MessageSender.send(handler, -100, -200);

					} else if (resultCode == 3) {
						MessageSender.send(handler, -100, -200);

					} else {
						AppLog.info("-------------+eventId:" + resultCode);
						MessageSender.send(handler, -100, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T44")+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
					}
				}

			}
		});

	}

	/**
	 * 读取卡号
	 */
	private void getCardNo() {
		// Reads only the card number. It ends the activity directly and never runs the PIN or
		// batch steps.
		AppContext.newlandAdController.adGetCardNo(new GetCardNoListener() {
			@Override
			public void result(String pan, int resultCode) {

				// Status 9 shows the wait indicator and waits for a later callback with the final
				// status.
				if (9 == resultCode) {
					MessageSender.send(handler, 3332);
				} else {
					MessageSender.send(handler, 3333);
					handleDeviceStatus(resultCode);

					if (resultCode == 0) { // 读卡成功
						// Type 71 returns the number to its caller in the "pan" extra with result
						// code 4098, then closes the reader and finishes.
						if (businessType == 71) {

							Intent intent = new Intent();
							intent.putExtra("pan", pan);
							setResult(4098, intent);

							// 关闭设备
							CommonUtils.closeDevice(DeviceModel.ME11);
							finish();
						} else {
							// Other callers pick up the number from AppContext: the raw form in
							// deviceStatusFlag and the formatted form in stringE. Message 342
							// stops the animations before finish.
							AppContext.deviceStatusFlag = pan;
							AppContext.stringE = CommonUtils.formatCardNo(AppContext.deviceStatusFlag);
							// 关闭设备
							CommonUtils.closeDevice(DeviceModel.ME11);
							AppLog.debug("----------------" + AppContext.deviceStatusFlag);
							MessageSender.send(handler, 342);
							finish();
						}
					} else if (resultCode == 2) { // 用户取消
						MessageSender.send(handler, -100, -100);
					} else if (resultCode == 1) { // 超时
						MessageSender.send(handler, 2312, 555);

					} else if (resultCode == 4007) {
						MessageSender.send(handler, -100, -200);

					} else {
						MessageSender.send(handler, -100,ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T45")+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
					}
				}

			}
		});
	}

	/**
	 * 读取批次号和流水号
	 */
	private void fetchUserData() {
		new Thread() {
			@Override
			public void run() {
				try {

					// Runs after PIN entry. It expects the returned string to hold the six-digit
					// batch number followed by the six-digit trace number.
					AppContext.newlandAdController.adFetchUserData(new FetchUserDataListener() {
						@Override
						public void result(String str, int resultCode) {

							if (resultCode == 0) { // 成功.
								AppLog.debug("读取批次号流水号成功" + str);
								// For example, "000001000123" splits into batch "000001" and trace
								// "000123". A string shorter than 12 characters makes substring
								// throw.
								AppContext.batchNo = str.substring(0, 6); // 批次号
								AppContext.traceNo = str.substring(6, 12); // 流水号
								// The save is started from this callback, so the read always
								// completes before the save begins.
								saveUserData();
							} else {
								AppLog.debug("读取批次号失败:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
								MessageSender.send(handler, 2312, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T47")+ AppContext.appRouter.getErrorMessage(Integer.valueOf(resultCode), ErrorCategory.NL));
							}
						}

					});

				} catch (Exception e) {
					MessageSender.send(handler, 2312, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T64"));
				}

			}
		}.start();
	}

	/**
	 * 保存自增后的批次号和流水号
	 */
	private void saveUserData() {
		new Thread() {
			@Override
			public void run() {
				// The trace number is incremented before saving. For example, "000123" is parsed
				// as 123, and formatSerialNo formats 124. A non-numeric trace makes parseInt
				// throw, which the catch reports as "T65".
				try {
					// 自增流水号
					AppContext.traceNo = CommonUtils.formatSerialNo(Integer.parseInt(AppContext.traceNo) + 1);
					// Saves the batch number and the new trace number as one string, in the same
					// layout that fetchUserData splits.
					String str = AppContext.batchNo + AppContext.traceNo;
					AppContext.newlandAdController.adSaveUserData(str, new SaveUserDataListener() {
						@Override
						public void result(int data) {
							// The next screen opens only after the device confirms the save; the
							// incremented traceNo stays in AppContext for that screen.
							if (data == 0) {
								AppLog.debug("更新批次号+流水号,成功");
								goToNextScreen();
							} else {
								AppLog.debug("18保存流水号失败:" + AppContext.appRouter.getErrorMessage(Integer.valueOf(data), ErrorCategory.NL));
								MessageSender.send(handler, 2312, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T48")+ AppContext.appRouter.getErrorMessage(Integer.valueOf(data), ErrorCategory.NL));
							}
						}
					});

				} catch (Exception e) {
					MessageSender.send(handler, 2312, ME11SwipAndPIN.this.getString(R.string.error_call_dev, ":T65"));
				}

			}
		}.start();
	}

	/**
	 * 跳转界面
	 */
	private void goToNextScreen() {
		// Clears the progress shown when PIN entry began. Type 71 and unknown types open no screen
		// here and just finish.
		CommonUtils.dismissProgress();
		if (businessType == 21) {
			this.startActivity(new Intent(this, ME11Trading.class));
		} else if (businessType == 31) {
			this.startActivity(new Intent(this, ME11UndoTrading.class));
		} else if (businessType == 41) {
			this.startActivity(new Intent(this, ME11BalanceQuery.class));
		} else if (businessType == 51) {
			this.startActivity(new Intent(this, ME11CCPBTrading.class));
		} else if (businessType == 61) {
			this.startActivity(new Intent(this, ME11MRTrading.class));
		}
		// Stops the card animation loop so no queued animation message runs after finish.
		MessageSender.send(handler, 342);
		if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
		}
		finish();
	}

	/**
	 * 输入密码
	 */
	private void showPinDialog() {
		// Stops the card animation loop before the modal dialog appears.
		MessageSender.send(handler, CONST_MAGNETIC_SHOW_STOP_ID);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.input_pwd_layout, null);

		TextView amount_title32 = (TextView) v.findViewById(R.id.amount_title32);
		TextView amount_value32 = (TextView) v.findViewById(R.id.amount_value32);
		amount_value32.setText(AppContext.stateJ);

		TextView card_number132 = (TextView) v.findViewById(R.id.card_number132);
		card_number132.setText(AppContext.deviceSerialFlag);

		// The typed text is sent unchanged with message 234; startPinInput decides whether it is
		// empty.
		final EditText input_pwd_32 = (EditText) v.findViewById(R.id.input_pwd_32);
		if (businessType == 51) {
			TextView card_title32 = (TextView) v.findViewById(R.id.card_title32);
			card_title32.setVisibility(View.VISIBLE);
			card_title32.setText(R.string.content_sub_title2);
			TextView card_number32 = (TextView) v.findViewById(R.id.card_number32);
			card_number32.setVisibility(View.VISIBLE);
			card_number32.setText(AppContext.stringD);

		} else if (businessType == 61) {
			TextView ext_data_title32 = (TextView) v.findViewById(R.id.ext_data_title32);
			ext_data_title32.setVisibility(View.VISIBLE);
			ext_data_title32.setText(R.string.sjcz_bankcardno_title);
			
			TextView ext_data32 = (TextView) v.findViewById(R.id.ext_data32);
			ext_data32.setVisibility(View.VISIBLE);
			ext_data32.setText(AppContext.stringD);
		}

		// The dialog title follows businessType and defaults to the consume string. For type 41,
		// stateJ is zeroed and the amount rows are hidden.
		String title = this.getString(R.string.consume);
		if (businessType == 41) {
			AppContext.stateJ = "0.00";
			amount_value32.setVisibility(View.GONE);
			amount_title32.setVisibility(View.GONE);
			title = this.getString(R.string.yecx_title);
		} else if (businessType == 31) {
			title = this.getString(R.string.repeal_check);
		} else if (businessType == 51) {
			title = this.getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			title = this.getString(R.string.tool_sjcz_title);
		}
		TextView main_head_title = (TextView) v.findViewById(R.id.main_head_title);
		main_head_title.setText(title);

		ImageView main_head_back = (ImageView) v.findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setImageResource(R.drawable.app_icon_small);

		TextView main_head_right_text = (TextView) v.findViewById(R.id.main_head_right_text);
		main_head_right_text.setVisibility(View.VISIBLE);
		main_head_right_text.setText(this.getString(R.string.btn_cancel));
		// Cancel posts a timeout-style 2312 with arg1 555, so the handler closes the device and
		// leaves the screen.
		main_head_right_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageSender.send(handler, 2312, 555);
				mLoadingDialog1.dismiss();
			}
		});

		// OK hands the entry to the handler as message 234; the dialog closes right away, and the
		// PIN work continues without it.
		Button pwd_ok_btn_14 = (Button) v.findViewById(R.id.pwd_ok_btn_14);
		pwd_ok_btn_14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view5) {
				MessageSender.send(handler, 234, input_pwd_32.getText().toString());
				mLoadingDialog1.dismiss();
			}
		});
		// A new Dialog is built on every call and replaces the field. It cannot be dismissed by
		// back or outside touch, so only the two header buttons close it.
		mLoadingDialog1 = new Dialog(ME11SwipAndPIN.this, R.style.MyDialogs);
		mLoadingDialog1.setContentView(v);
		mLoadingDialog1.setCancelable(false);
		mLoadingDialog1.setCanceledOnTouchOutside(false);
		// 每次显示时创建新的对话框
		mLoadingDialog1.show();

	}

	/** 方法 : 重置ME11设备并退出 */
	private void resetDeviceAndExit() {
		// Every exit through here shows the user_cancle message, including card mismatches and
		// read failures.
		CommonUtils.showMessage(this, this.getString(R.string.user_cancle));
		CommonUtils.closeDevice(DeviceModel.ME11);
		AppLog.debug("ME11SwipAndPIN device reset");
		// With the card-number-only flag 12345, no screen is opened; otherwise the previous screen
		// for types 31, 21 and 41 is reopened.
		if (12345 == getIntent().getFlags())
			;
		else {
			if (businessType == 31) { // 撤销需要
				startActivity(new Intent(this, OrderScreen.class));
			} else if (businessType == 21) { // 消费需要
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (businessType == 41) {
				AppContext.deviceKind = ScreenType.TOOL;// 工具屏幕
				startActivity(new Intent(this, UINavi.class));
			} else if (businessType != 51 && businessType == 61) {
			}
		}

		// Stops the animation loop and ends this activity whichever screen was opened.
		MessageSender.send(handler, 342);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Only the header back view is registered with this listener; it exits through the reset
		// path.
		switch (view.getId()) {

		// 退出
		case R.id.main_head_back:
			resetDeviceAndExit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on during the read and PIN entry, since the reader waits up to 60
		// seconds.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.me11swipcard_layout);
		// ConsumeScreen leaves the sale amount formatted in transAmountFormatted; this screen shows stateJ, ME11Sign amountText.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmountFormatted != null) {
			// Runs before initViews, so the sale amount copied into stateJ is the one the layout
			// shows.
			AppContext.stateJ = AppContext.amountText = AppContext.transAmountFormatted;
		}
		// CCPBInputAmount leaves the repayment in amount; ME11CCPBTrading sends tradeAmount.
		if (getIntent().getIntExtra("businessType", 21) == 51) AppContext.tradeAmount = AppContext.amount;
		// 公共配置信息
		this.initViews();
		// For type 61 without the 12345 flag, only the magnetic image loops, with no IC
		// alternation. All other cases use the handler's alternating loop.
		if (businessType == 61) {
			if (12345 == getIntent().getFlags()) {
				// 动画启动
				MessageSender.send(handler, CONST_MAGNETIC_SHOW_START_ID);
			} else {
				startMagneticAnimation(Animation.INFINITE);
			}
		} else {
			// 动画启动
			MessageSender.send(handler, CONST_MAGNETIC_SHOW_START_ID);
		}

		// The read starts after the layout and animation are in place, so device results always
		// find the views initialised.
		this.openDevice();
		// Clears the expiry field; only the IC path in startSwipe sets it again, and magnetic
		// reads never set it.
		AppContext.deviceBindFlag = null;
	}

	@Override
	protected void onDestroy() {
		// After this, the handler's own animation cases skip sending further loop messages,
		// because of their null checks on handler.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 音量键 24/25 忽略, home 3 与 return 4 退出
		AppLog.debug("keyCode:" + keyCode);
		// Volume keys are consumed and ignored by returning true. Home and back both exit through
		// resetDeviceAndExit.
		boolean flag = true;
		// Returning true for the volume keys keeps them from reaching super.onKeyDown.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Home and back both close the reader through the same reset path, so the device is
			// not left open.
			resetDeviceAndExit();
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			resetDeviceAndExit();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/** 常量 : 动画启动 */
	private static final int CONST_MAGNETIC_SHOW_START_ID = 1234;
	/** 常量 : 动画停止 */
	private static final int CONST_MAGNETIC_SHOW_STOP_ID = 342;
	/** 常量 : IC卡动画启动 */
	private static final int CONST_MAGNETIC_SHOW_EXCE_IC_UWLL_ID = 4321;

}
