/*
 * Waits for a magnetic-stripe or chip card on the reader held in AppContext.mfApi, reads the card,
 * collects a PIN and then opens the screen for the chosen business type. onCreate normalises the
 * amount, sets labels in initViews and starts waitForCard on a background thread. The reader's
 * listeners then chain readCardData, readEmvCard or readMagneticCard, the PIN dialog,
 * requestEncPinblock, readUserData, updateSystemTrackingNumber and goToBusinessScreen. Callbacks
 * pass UI work to the main-thread handler as message codes sent through MessageSender, and the
 * same handler runs the swipe, insert and hand animations. Card data, amounts and counters are
 * passed on through static AppContext fields, and the next screen gets no extras. When the Intent
 * flags equal FLAG_VALUE, only the plain PAN is read and the Activity finishes.
 */
package com.jalsafen.zyt.mf;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.mpos.b.c;
import com.mf.mpos.lefu.CardType;
import com.mf.mpos.lefu.EMVProcessListener;
import com.mf.mpos.lefu.GetEncPinblockListener;
import com.mf.mpos.lefu.GetPANListener;
import com.mf.mpos.lefu.GetTrackDataPlainListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.MPosEMVProcessResult;
import com.mf.mpos.lefu.PBOCStartListener;
import com.mf.mpos.lefu.SetUserDataListener;
import com.mf.mpos.lefu.StartPBOCParam;
import com.mf.mpos.lefu.StartPBOCResult;
import com.mf.mpos.lefu.WaitCardType;
import com.mf.mpos.lefu.WaitingCardListener;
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
 * @discription 刷卡并输入PIN
 */
public class MFSwipAndPIN extends Activity implements OnClickListener {
	
	/*********************** 常量 *************************/
	/** 业务类型的Intent键 */
	private static final String BUSINESS_TYPE_KEY = "businessType";
	/** 读卡号模式的Intent标志 */
	private static final int FLAG_VALUE = 12345;
	
	/**
	 * Business type codes, read from the BUSINESS_TYPE_KEY extra with CONSUME_TYPE as the default.
	 * The value picks the labels in initViews, the reader prompt in waitForCard, the PBOC
	 * transaction type in readEmvCard, the next screen in goToBusinessScreen and the return screen
	 * in cancelTrade.
	 */
	private static final int CONSUME_TYPE = 21;
	private static final int REPEAL_TYPE = 31;
	private static final int BALANCE_QUERY_TYPE = 41;
	private static final int TOOL_CCPB_TYPE = 51;
	private static final int PHONEPAY_TYPE = 61;
	/** 只读取卡号并返回给调用页面 */
	private static final int GET_PAN_TYPE = 71;
	
	/** 返回卡号的结果码 */
	private static final int RESULT_PAN = 4098;
	/**
	 * Sent as the argument of MSG_ERROR. When the handler finds it in arg1, it cancels the trade
	 * and shows the timeout text. The PIN dialog's cancel button also passes it with PAGE_FINISH,
	 * whose case never reads it.
	 */
	private static final int OPERATOR_TIMEOUT = 555;
	
	/**
	 * Message codes handled by the handler below. The two negative codes carry a device error code
	 * and text that come back from reader listeners.
	 */
	private static final int MSG_PIN_ERROR = -200;
	private static final int MSG_CALL_DEV_ERROR = -100;
	private static final int MSG_ARE_YOU_READY = 54;
	private static final int MSG_SHOW_PIN_PWD = 100;
	private static final int MSG_CALL_TOOL_INPUT_ACTIVITY = 156;
	private static final int MSG_READ_BATCHNO_SYSNO = 200;
	private static final int MSG_PIN_ENTERED = 234;
	private static final int PAGE_FINISH = 235;
	private static final int MSG_STOP_WAITINGCARD = 342;
	private static final int MSG_START_SWIP_CARD_ANIMATION = 1234;
	private static final int MSG_ERROR = 2312;
	private static final int MSG_START_IC_CARD_ANIMATION = 4321;
	
	/*********************** UI 相关变量 *************************/
	/** 显示银行卡号 */
	private TextView cardNumberView;
	/** 标题 */
	private TextView titleView;
	
	/** 刷卡动画图片 */
	private ImageView magneticCardImage;
	/** 插卡动画图片 */
	private ImageView icCardImage;
	/** 手动画图片 */
	private ImageView handImage;
	
	/** PIN输入框对话框 */
	private Dialog pinDialog;
	
	/*********************** 业务相关变量 *************************/
	/** 业务类型 */
	private int businessType;
	
	/**
	 * Created with no Looper argument while the Activity is being built, so it is bound to the
	 * main thread. Every case below can therefore touch views, even when the message was sent from
	 * a reader callback or a worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// The card has been read. Pending alternation messages are removed first, so a
				// delayed swipe or insert message cannot bring a card image back over the hand
				// hint.
				case MSG_ARE_YOU_READY :
					handler.removeMessages(MSG_START_SWIP_CARD_ANIMATION);
					handler.removeMessages(MSG_START_IC_CARD_ANIMATION);
					icCardImage.clearAnimation();
					magneticCardImage.clearAnimation();
					startHandAnimation();
					break;
				case MSG_START_SWIP_CARD_ANIMATION :
					// 启动刷卡动画
					startSwipeAnimation(0);
					// 2秒后切换到插卡动画
					handler.removeMessages(MSG_START_IC_CARD_ANIMATION);
					// Swipe and insert animations take turns every 2000 ms and each one schedules
					// the other. Removing the other code before sending keeps only one pending
					// message, so repeated triggers never start a second loop.
					handler.sendEmptyMessageDelayed(MSG_START_IC_CARD_ANIMATION, 2000);
					break;
				case MSG_START_IC_CARD_ANIMATION :
					// 启动插卡动画
					playIcCardAnimation();
					// 2秒后切换到刷卡动画
					handler.removeMessages(MSG_START_SWIP_CARD_ANIMATION);
					handler.sendEmptyMessageDelayed(MSG_START_SWIP_CARD_ANIMATION, 2000);
					break;
				case MSG_SHOW_PIN_PWD :
					showPinPrompt();
					break;
				case MSG_STOP_WAITINGCARD :
					// 停止所有动画
					handler.removeMessages(MSG_START_SWIP_CARD_ANIMATION);
					handler.removeMessages(MSG_START_IC_CARD_ANIMATION);
					icCardImage.clearAnimation();
					magneticCardImage.clearAnimation();
					handImage.clearAnimation();
					break;
				case MSG_READ_BATCHNO_SYSNO :
					readUserData();
					break;
				case MSG_PIN_ENTERED :
					String arg0 = (String) msg.obj;
					// TextUtils.isEmpty is true for null and for "". An empty PIN stores the
					// no-PIN flag and sends no encryption request; the flow continues without a PIN block.
					if (TextUtils.isEmpty(arg0)) {
						AppContext.deviceIdFlag = "FFFFFFFFFFFFFFFF";
						// Continues the chain at the same step GetEncPinblockSucc reaches, only
						// without an encrypted block.
						readUserData();
					} else {
						// 请求发送PIN数据加密请求
						requestEncPinblock(arg0);
					}
					break;
				case MSG_PIN_ERROR :
					// A null text becomes "" so the message never shows "null". Code 36369 cancels
					// the trade here, as it does under MSG_CALL_DEV_ERROR.
					String pinError = msg.obj == null ? "" : (String) msg.obj;
					if (msg.arg1 == 36369) {
						cancelTrade();
					} else {
						CommonUtils.showMessage(MFSwipAndPIN.this, "input pin error:"+msg.arg1+pinError);
					}
					break;
				case MSG_CALL_TOOL_INPUT_ACTIVITY:
					// Not once the card was refused and the trade cancelled (finishing).
					if (!isFinishing()) {
						showPinDialog();
					}
					break;
				case MSG_CALL_DEV_ERROR :
					// Reached from handleError's default branch and from onWaitingCardSucc when no
					// card type came back. The error text in obj is shown only for codes that do
					// not cancel.
					String error = msg.obj == null ? "" : (String) msg.obj;
					// 这些错误码按取消交易处理
					if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {
						cancelTrade();
					} else {
						CommonUtils.showMessage(MFSwipAndPIN.this, error);
					}
					break;
					
				// Finishes without cancelTrade. No return screen is opened, the device model is
				// not switched and no cancel message is shown.
				case PAGE_FINISH:
					finish();
					break;
				case MSG_ERROR:
					// Timeout from handleError (reader codes 3 and 36368): the trade is cancelled
					// and a timeout text is built from two string resources. Any other MSG_ERROR
					// just shows the text carried in obj.
					if (msg.arg1 == OPERATOR_TIMEOUT) {
						cancelTrade();
						CommonUtils.showMessage(MFSwipAndPIN.this, MFSwipAndPIN.this.getString(R.string.error_operator_timeout,getString(R.string.error_cancel_trade_tips)));
					} else {
						CommonUtils.showMessage(MFSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
					}
					break;
			}
		}
		
	};
	
	/**
	 * Also fills businessType, which waitForCard, the handler and every later step read. onCreate
	 * must call this before starting the animations and the wait thread.
	 */
	private void initViews(){
		
		((ImageView) findViewById(R.id.pos_icon)).setImageResource(R.drawable.mf60_face);
		
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		icCardImage = (ImageView) findViewById(R.id.ic_card_img);
		handImage = (ImageView) findViewById(R.id.hand);
		
		titleView = (TextView) findViewById(R.id.main_head_title);		
		titleView.setText(getString(R.string.plz_swipe));
		
		TextView smalLabelView = (TextView) findViewById(R.id.small_label);
		smalLabelView.setVisibility(View.VISIBLE);
		
		TextView amountTitel = ((TextView) findViewById(R.id.amount_title));
		cardNumberView = ((TextView) findViewById(R.id.card_number1));
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		// 获取业务类型
		businessType = getIntent().getIntExtra(BUSINESS_TYPE_KEY, CONSUME_TYPE);
		// Repeal and consume show the same amount row with different titles. amountText was set in
		// onCreate or by the calling screen.
		if (businessType == REPEAL_TYPE) {
			
			smalLabelView.setText(getString(R.string.repeal_));
			
			amountTitel.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountText);
			
		} else if (businessType == CONSUME_TYPE) {
			
			smalLabelView.setText(getString(R.string.consume_));
			
			amountTitel.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountText);
			
		} else if (businessType == BALANCE_QUERY_TYPE) {
			
			smalLabelView.setText(getString(R.string.balance_));
			
			// Balance query carries no amount, so the amount title and value are removed from the
			// layout.
			amountTitel.setVisibility(View.INVISIBLE);
			
			 amountTitel.setVisibility(View.GONE);
			 ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
			 
		} else if (businessType == TOOL_CCPB_TYPE) {			
			smalLabelView.setText(getString(R.string.tool_function_sub_title1));			
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// 读卡号模式
			if (FLAG_VALUE == getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				// Card-number mode only fetches a PAN, so the amount block is hidden and only the
				// title changes.
				titleView.setText(getString(R.string.tool_function_sub_title2));
			} else {
				// Repayment mode shows the masked card number saved by an earlier card-number read
				// (readCardData stores it in maskedCcpbCardNo), along with the amount fields.
				titleView.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.maskedCcpbCardNo);
				((TextView) findViewById(R.id.amount_title)).setText(this.getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountText);
				((View) findViewById(R.id.ccpb_amount_title)).setVisibility(View.VISIBLE);
				((View) findViewById(R.id.ccpb_amount_value)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.ccpb_amount_value)).setText(AppContext.ccpbAmount);
			}
				
		} else if (businessType == PHONEPAY_TYPE) {
			// Phone recharge reuses rows: the amount row shows the phone number, the first card
			// row shows the recharge amount, and the extra card row shows amountText.
			smalLabelView.setText(this.getString(R.string.tool_cz_title));			
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
					
			amountTitel.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.rechargePhone);

			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rechargeAmount);

			TextView textView1 = (TextView) findViewById(R.id.card_title);
			textView1.setVisibility(View.VISIBLE);
			textView1.setText(R.string.acturl_amount_title);

			TextView textView2 = (TextView) findViewById(R.id.card_number);
			textView2.setVisibility(View.VISIBLE);
			textView2.setText(AppContext.amountText);
		} else if (businessType == GET_PAN_TYPE) { 
			((View) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
		}
	}
	
	// 启动刷卡动画
	private void startSwipeAnimation(int repeatCount) {

		// The insert image is cleared and hidden first, so only one card image animates at a time.
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);

		magneticCardImage.setVisibility(View.VISIBLE);
		// Moves the card image from 0.9 of its own width to the left of its place to one full
		// width to the right, with no vertical move, over 2000 ms.
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		trans.setDuration(2000);
		// A repeat count of 0 plays once, and the handler's alternation loop starts it again.
		// onCreate passes Animation.INFINITE for phone recharge, which has no insert phase.
		trans.setRepeatCount(repeatCount);
		trans.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(trans);

		handImage.setVisibility(View.GONE);
	}
	
		
	/**
	 * @description 处理错误信息
	 * @param errorCode 错误码
	 * @param errorMsg 错误信息
	 */
	private void handleError(int errorCode, String errorMsg) {
		// Turns a reader error code into a handler message. Codes 12 and 18 are dropped with no
		// message, codes 3 and 36368 become a timeout, and anything else goes to
		// MSG_CALL_DEV_ERROR with its text.
		switch (errorCode) {
			case 12:
			case 18:
				// 这些错误码不做处理
				break;
			case 3:
			case 36368:
				// 这些错误码按操作超时处理
				MessageSender.sendMessage(handler, MSG_ERROR, OPERATOR_TIMEOUT);
				break;
			default:
				MessageSender.sendMessage(handler, MSG_CALL_DEV_ERROR, errorCode, errorMsg);
				break;
		}
	}
	
	/**
	 * @description 发送密码加密请求
	 * @param passWord 密码
	 */
	private void requestEncPinblock(String passWord) {
		// Hands the typed PIN to the reader for encryption. On success the block is stored as hex
		// in deviceIdFlag, the same field the empty-PIN case fills, and the batch and trace number
		// read is started.
		AppContext.mfApi.MfgetEncPinblock(passWord, new GetEncPinblockListener() {
					
					@Override
					public void GetEncPinblockSucc(byte[] arg0) {
						AppContext.deviceIdFlag = IsoUtils.bytesToHex(arg0);
						MessageSender.sendMessage(handler, MSG_READ_BATCHNO_SYSNO);
					}
					
					@Override
					public void onError(int arg0, String arg1) {
						// A failure is logged and reported to the handler as a PIN error.
						AppLog.debug("arg0 --> "+arg0+"  arg1 ---> "+arg1);
						// Reported as a PIN error, so code 36369 cancels the trade and other codes
						// show their number and text.
						MessageSender.sendMessage(handler, MSG_PIN_ERROR, arg0, arg1);
					}
				});
	}
	
	// 执行插卡动画
	private void playIcCardAnimation() {

		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);

		icCardImage.setVisibility(View.VISIBLE);
		// Slides the chip card image from its place to the left by half the device width, in
		// absolute pixels. With a 1080-pixel width it ends 540 pixels left.
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, -AppContext.getDeviceWidth() / 2,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		trans.setDuration(2000);
		trans.setRepeatCount(0);
		trans.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(trans);
	}
		
	/**
	 * Shown once the card is read. It replaces both card images with the hand hint until
	 * MSG_STOP_WAITINGCARD clears it.
	 */
	private void startHandAnimation() {
		// 除去刷卡动画或插卡动画
		magneticCardImage.setVisibility(View.GONE);
		icCardImage.setVisibility(View.GONE);

		// 显示手掌动画提示
		handImage.setVisibility(View.VISIBLE);
		// Moves the hand half its width right and 0.4 of its height down, restarting every 2000 ms
		// with no end.
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.4f);
		trans.setDuration(2000);
		trans.setRepeatCount(Animation.INFINITE);
		trans.setRepeatMode(Animation.RESTART);
		handImage.startAnimation(trans);
	}
	
	/*********************** 调用MF60有关接口 *************************/
	private void startWaitForCardThread() {
		// Runs waitForCard off the main thread. Only an exception thrown while starting the wait
		// lands here as the E38 error; later failures arrive through the listener.
		new Thread() {
			@Override
			public void run() {
				try {
					waitForCard();
				} catch (Exception e) {
					MessageSender.sendMessage(handler, MSG_ERROR, getString(R.string.error_call_dev, ":E38"));
				}
			}
		}.start();
	}
	
	/**
	 * @description 等待刷卡(IC卡或磁条卡)
	 */
	private void waitForCard() {
		
		// Defaults: either card kind, with the consume prompt text.
		WaitCardType waitCardType = WaitCardType.MAGNETIC_IC_CARD;		
		String showInfoOfWaitCard = getString(R.string.consume);
		
		// Card-number mode is tested first, so its prompt and zero amount win over every business
		// type. The amount is twelve zeros, the same width as a converted amount.
		if(FLAG_VALUE == getIntent().getFlags()) {
			/* 读卡号模式，金额固定传000000000000 */
			AppContext.transAmount="000000000000";
			showInfoOfWaitCard = getString(R.string.swip_card_for_cardno);
    	} else if(businessType == TOOL_CCPB_TYPE) {
    		showInfoOfWaitCard = getString(R.string.tool_xykhk_title);
    	}else if(businessType == PHONEPAY_TYPE) {
    		// Phone recharge accepts only a magnetic stripe. This matches onCreate, which runs the
    		// swipe animation alone for it.
    		waitCardType = WaitCardType.MAGNETIC_CARD;
    		showInfoOfWaitCard = getString(R.string.tool_sjcz_title);
    	}
		else if(businessType == REPEAL_TYPE) {
			showInfoOfWaitCard = getString(R.string.repeal_check);
		}else if(businessType == BALANCE_QUERY_TYPE) {
			//余额查询金额设为0
			AppContext.transAmount="000000000000";
			showInfoOfWaitCard = getString(R.string.yecx_title);
			
		}else if(businessType == GET_PAN_TYPE) {
			//金额设为0
			AppContext.transAmount="000000000000";
		}
		// The third argument is the prompt for the reader and the fourth is 60. Success and
		// failure both come back through this listener.
		AppContext.mfApi.MfwaitingCard(waitCardType, AppContext.transAmount, showInfoOfWaitCard, 60, new WaitingCardListener(){


			@Override
			public void onError(int arg0, String arg1) {
				// The message combines the E39 text with the raw code, e.g. code 7 gives the E39
				// text followed by "7".
				handleError(arg0, getString(R.string.error_call_dev, ":E39#") + arg0);
			}

			@Override
			public void onWaitingCardSucc(CardType arg0) {
				if (arg0 == null || arg0.name() == null) {
					// No usable card type, so the flow stops with a device error and no card is
					// read.
					MessageSender.sendMessage(handler, MSG_CALL_DEV_ERROR, getString(R.string.error_call_dev, ":E40"));

				} else {
					/* 记录刷的是IC卡还是磁条卡 */
					AppContext.deviceLinkFlag = arg0.name();
					// deviceLinkFlag now holds the enum name. readEmvCard, readMagneticCard and
					// showPinDialog compare it with the strings "MAGNETIC_CARD" and "IC_CARD", so
					// it must be set before readCardData runs.
					readCardData();
				}
				
			}
		});
	}
	
	/**
	 * @description 读批次号和流水号
	 */
	private void readUserData() {
		// Reads stored record 0 from the reader, with 6000 passed as the limit. The result holds
		// the batch number followed by the trace number.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.mfApi.MfgetUserData(0, new GetUserDataListener() {
						@Override
						public void onError(int arg0, String arg1){
							AppLog.debug("+++++++++++++++++MFSwipAndPIN ---> 执行 readBatchNoSysNo --->  onError");
							MessageSender.sendMessage(handler, MSG_ERROR, getString(R.string.error_call_dev, ":E46#") + arg0);
						}

						@Override
						public void onGetUserDataSucc(String arg0){
							// Needs at least 12 characters. For "000123000456", batchNo becomes
							// "000123" and traceNo becomes "000456".
							AppContext.batchNo = arg0.substring(0, 6);
							AppContext.traceNo = arg0.substring(6, 12);
							
							AppLog.debug("+++++++++++++++++MFSwipAndPIN ---> readBatchNoSysNo --->  onGetUserDataSuccbatchNo : "+AppContext.batchNo+"  systemTrackingNumber : "+AppContext.traceNo);
							
							// The trace number is bumped and written back before moving on, so the
							// next screen starts with the new value.
							updateSystemTrackingNumber();
						}

					}, 6000);					
				} catch (Exception e) {
					AppLog.debug("+++++++++++++++++MFSwipAndPIN ---> 执行 readBatchNoSysNo --->   e");
					MessageSender.sendMessage(handler, MSG_ERROR, getString(R.string.error_call_dev, ":E64"));
				}
			}
		}.start();
	}
	
	/**
	 * @description 更新POS端的流水号
	 */
	private void updateSystemTrackingNumber() {
		// Adds one to the trace number and stores it on the reader as record 1. A traceNo that is
		// not a number throws here and is reported as E65.
		new Thread() {
			
			@Override
			public void run() {
				try {
					// Example: "000456" parses to 456, plus one gives 457, which
					// CommonUtils.formatSystemNumber formats back into traceNo.
					AppContext.traceNo = CommonUtils.formatSystemNumber(Integer.parseInt(AppContext.traceNo) + 1);
					
					AppContext.mfApi.MfsetUserData(1, AppContext.traceNo, new SetUserDataListener(){

						@Override
						public void onError(int arg0, String arg1) {
							MessageSender.sendMessage(handler, MSG_ERROR, getString(R.string.error_call_dev, ":E49#") + arg0);
						}

						@Override
						public void onSetUserDataSucc(){
							AppLog.debug("+++++++++++++++++MFSwipAndPIN ---> updateSysNoToPOS --->  onSetUserDataSuccbatchNo : "+AppContext.batchNo+"  systemTrackingNumber : "+AppContext.traceNo);
							// Reached only after the write succeeds. A failed write shows E49 and
							// stays on this screen.
							goToBusinessScreen();
						}
						
					}, 6000);
				} catch (Exception e) {
					MessageSender.sendMessage(handler, MSG_ERROR, getString(R.string.error_call_dev, ":E65"));
				}
			}
		}.start();
	}
	
	/**
	 * @description 跳转到交易页面
	 */
	private void goToBusinessScreen(){
		/* 判断页面是属于哪一个 */
		 if(businessType == CONSUME_TYPE) {
			/* 消费页面 */
			startActivity(new Intent(this, MFTrading.class));
		}else if (businessType == REPEAL_TYPE) {
			/* 撤销页面 */
			startActivity(new Intent(this, MFUndoTrading.class));
		}else if (businessType == BALANCE_QUERY_TYPE) {
			/* 余额查询页面 */
			startActivity(new Intent(this, MFBalanceQuery.class));
		}else if (businessType == TOOL_CCPB_TYPE) {
			/* CCPB交易页面 */
			startActivity(new Intent(this, MFCCPBTrading.class));
		}else if (businessType == PHONEPAY_TYPE) {
			/* 手机充值 */
			startActivity(new Intent(this, MFMRTrading.class));
		}
		// Stops the animation loop before finish, so no delayed animation message runs while the
		// Activity closes.
		MessageSender.sendMessage(handler, MSG_STOP_WAITINGCARD);
		finish();
	}

	/**
	 * @description 读卡数据(IC数据或磁条卡数据)
	 */
	private void readCardData() {
		/* 读卡号模式只读取PAN明文 */
		if(FLAG_VALUE == getIntent().getFlags() ) {
			// Card-number mode: the plain PAN goes to deviceStatusFlag and its masked form to
			// maskedCcpbCardNo, which initViews later shows in repayment mode. No PIN is collected
			// and no result is set.
			AppContext.mfApi.MfgetPANPlain(new GetPANListener(){

				@Override
				public void onError(int arg0, String arg1){
					AppLog.error("getPANPlain:"+arg0+",errMsg:"+arg1);
					handleError(arg0, getString(R.string.error_call_dev, ":E421#") + arg0);
				}

				@Override
				public void onGetPANSucc(String arg0){
					AppContext.deviceStatusFlag= arg0;
					AppContext.maskedCcpbCardNo = CommonUtils.maskPan(AppContext.deviceStatusFlag);
					AppLog.debug("卡号==========="+ AppContext.maskedCcpbCardNo);
					
					MessageSender.sendMessage(handler, MSG_STOP_WAITINGCARD);
					CommonUtils.switchDeviceModel(DeviceModel.MF);
					finish();
				}
			});
		}else {
			readEmvCard();
		}
	}
	
	@SuppressLint("SimpleDateFormat") 
	private void readEmvCard() {
		// Picks the read path from the stored card type name. A type name other than these two
		// reads nothing further.
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {	
            /* 读取磁道数据明文和PAN明文 */
			readMagneticCard();
		}else if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
			//开启PBOC流程
			StartPBOCParam pbocParams = new StartPBOCParam();
			// Authorised amount is the 12-digit transAmount, the other amount is twelve zeros,
			// every card interface is allowed and online processing is forced.
			pbocParams.setAuthorizedAmount(AppContext.transAmount);
			pbocParams.setForbidContactCard(false);
			pbocParams.setForbidContactlessCard(false);
			pbocParams.setForbidMagicCard(false);
			pbocParams.setForceOnline(true);
			pbocParams.setOtherAmount("000000000000");
			// One timestamp feeds both fields: the first six characters give yyMMdd and the last
			// six give HHmmss.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMddHHmmss");
			String date = sDateFormat.format(new Date());
			pbocParams.setDate(date.substring(0, 6));
			pbocParams.setTime(date.substring(6, 12));
			// Repeal and balance query get their own transaction type bytes. Consume and every
			// other business type use 0x00.
			if(businessType == REPEAL_TYPE){
				//撤销交易
				pbocParams.setTransactionType((byte)0x20);
			}else if(businessType == BALANCE_QUERY_TYPE){
				//余额查询
				pbocParams.setTransactionType((byte)0x30);
			}else{
				//消费等其他交易
				pbocParams.setTransactionType((byte)0x00);
			}
			
			AppContext.mfApi.MfstartPBOC(pbocParams, new EMVProcessListener(){

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result){
					
					// Upper-cases the chip's track 2 data and turns every 'D' separator into '='.
					// For example, "1234567890123456d2512..." becomes "1234567890123456=2512...".
					String track2 = result.getTrack2().toUpperCase().replace("D", "=");
					AppContext.deviceVersionFlag = track2;
					
					int arraySum = AppContext.deviceVersionFlag.indexOf("=");
					// Takes the four characters after '=', which in track 2 layout are the expiry
					// as YYMM ("2512" in the example). The code assumes a separator is present.
					AppContext.deviceBindFlag = AppContext.deviceVersionFlag.substring(arraySum+1, arraySum+1+4);
					AppContext.deviceReadyFlag = result.getPanSerial();
					// 记录卡号
					AppContext.deviceSerialFlag = AppContext.deviceVersionFlag.substring(0, AppContext.deviceVersionFlag.indexOf("="));
					
					boolean success = true;
					// A repeal must use the original card: the last four digits of the PAN just
					// read must match the last four of maskedCardNo from the original trade. For
					// example, "...3456" against "****3456" passes.
					if (businessType == REPEAL_TYPE) {
						/* 判断是否为原交易卡 */
						int sum = AppContext.deviceSerialFlag.length();
						String str = AppContext.deviceSerialFlag.substring(sum - 4, sum);
						int Dsum = AppContext.maskedCardNo.length();
						String Dstr = AppContext.maskedCardNo.substring(Dsum - 4, Dsum);
						if (!str.equals(Dstr)) {
							// 请刷原交易卡
							CommonUtils.showMessage(MFSwipAndPIN.this, getString(R.string.plz_swipe_err));
							CommonUtils.dismissLoading();
							success = false;
							cancelTrade();
						} else {
							AppContext.maskedCardNo = CommonUtils.maskPan(AppContext.deviceSerialFlag);
						}
					}else if (businessType == GET_PAN_TYPE){
						// GET_PAN_TYPE returns the plain PAN to the caller under the "pan" extra
						// with result code RESULT_PAN.
						Intent data = new Intent();
						data.putExtra("pan", AppContext.deviceSerialFlag);
						
						setResult(RESULT_PAN, data);
						
						CommonUtils.switchDeviceModel(DeviceModel.MF);
						finish();
					} else {
						AppContext.maskedCardNo = CommonUtils.maskPan(AppContext.deviceSerialFlag);
					}

					// The EMV result only updates the main screen through showPinPrompt. The PIN
					// dialog itself is opened by the PBOC start listener below.
					if (success) {	
						MessageSender.sendMessage(handler, MSG_SHOW_PIN_PWD);
					}
				}
				
				@Override
				public void onError(int arg0, String arg1){
					handleError(arg0, getString(R.string.error_call_dev, ":E42#") + arg0);
				}}, new PBOCStartListener(){

				@Override
				public void onError(int arg0, String arg1){
					handleError(arg0,  getString(R.string.error_call_dev, ":E43#") + arg0);
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult arg0){
					// Stores the chip data returned at PBOC start as hex. From here every business
					// type except GET_PAN_TYPE opens the PIN dialog.
					AppContext.deviceTypeFlag = IsoUtils.bytesToHex(arg0.getICCardData());					
					if (businessType == GET_PAN_TYPE){
						// 不用显示输入密码框
					} else {
						/* 开始采集PIN数据 */
						MessageSender.sendMessage(handler, MSG_CALL_TOOL_INPUT_ACTIVITY);
					}
				}
				
			});
		}
	}
	
	/**
	 * @description 读取磁条卡卡号和明文数据
	 */
	private void readMagneticCard() {
		// 读取卡号
		readCardNumber();
		
		if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {	
			
			AppContext.mfApi.MfgetTrackDataPlain(new  GetTrackDataPlainListener(){

				@Override
				public void onError(int arg0, String arg1){
					c.a(arg0 + " --> "+arg1);
					handleError(arg0, arg1);
					
				}

				@Override
				public void onGetTrackDataPlainSucc(String arg0, String arg1, String arg2){
					
					// Only the first 'D' becomes '=' here, unlike readEmvCard, which replaces all
					// of them. The PAN is the text before '='.
					String Str = arg1.toUpperCase().replaceFirst("D", "=");
					
					if (businessType == GET_PAN_TYPE){
						AppContext.deviceSerialFlag = Str.substring(0, Str.indexOf("="));
						AppContext.maskedCardNo = CommonUtils.maskPan(AppContext.deviceSerialFlag);
						
						Intent data = new Intent();
						data.putExtra("pan", AppContext.deviceSerialFlag);
						
						setResult(RESULT_PAN, data);
						
						CommonUtils.switchDeviceModel(DeviceModel.MF);
						
						finish();
						return;
					} else {
						AppContext.deviceSerialFlag = Str.substring(0, Str.indexOf("="));
						/* 判断是否为原交易卡，同IC卡 */
						if (businessType == REPEAL_TYPE && !AppContext.deviceSerialFlag.substring(AppContext.deviceSerialFlag.length() - 4)
								.equals(AppContext.maskedCardNo.substring(AppContext.maskedCardNo.length() - 4))) {
							CommonUtils.showMessage(MFSwipAndPIN.this, getString(R.string.plz_swipe_err));
							CommonUtils.dismissLoading();
							cancelTrade();
							return;
						}
						AppContext.maskedCardNo = CommonUtils.maskPan(AppContext.deviceSerialFlag);
						// Keeps the whole track 2 text with its '=' separator, the same field the
						// chip path fills.
						AppContext.deviceVersionFlag = Str;
					}					
									
					// The stripe path goes straight to the PIN dialog. showPinPrompt is not
					// called, so the main screen's title and card number stay as they were.
					MessageSender.sendMessage(handler, MSG_CALL_TOOL_INPUT_ACTIVITY);
				}});
		}		
	}
	
	/**
	 * @description 读卡号
	 */
	private void readCardNumber() {
		// The success callback only saves the PAN. Errors go through handleError with the E42
		// text, the same tag the chip EMV error uses.
		AppContext.mfApi.MfgetPANPlain(new GetPANListener(){

			@Override
			public void onError(int arg0, String arg1){
				AppLog.debug("errCode --> "+ arg0 +"  errDesc --> "+arg1);
				handleError(arg0, getString(R.string.error_call_dev, ":E42#") + arg0);		
			}

			@Override
			public void onGetPANSucc(String arg0){
				AppContext.deviceSerialFlag= arg0;
			}
		});
	}

	/**
	 * @description 调用输密界面
	 */
	private void showPinPrompt() {
		// Switches the screen to the hand hint, sets the PIN title and shows the masked card
		// number in the row that fits the business type.
		MessageSender.sendMessage(handler, MSG_ARE_YOU_READY);		
		titleView.setText(getString(R.string.plz_enter_pin));
		
		if (businessType == TOOL_CCPB_TYPE) {
    		TextView textView = (TextView) findViewById(R.id.card_title);
    		textView.setVisibility(View.VISIBLE);
    		textView.setText(R.string.content_sub_title2);
    		
    		textView = (TextView) findViewById(R.id.card_number);
    		textView.setVisibility(View.VISIBLE);
    		textView.setText(AppContext.maskedCardNo);
        } else if (businessType == PHONEPAY_TYPE) {
    		TextView textView = (TextView) findViewById(R.id.ext_data_title);
    		textView.setVisibility(View.VISIBLE);
    		textView.setText(R.string.sjcz_bankcardno_title);
    		
    		textView = (TextView) findViewById(R.id.ext_data);
    		textView.setVisibility(View.VISIBLE);
    		textView.setText(AppContext.maskedCardNo);
        } else {     	
        	cardNumberView.setText(AppContext.maskedCardNo);
        }	
	}

	/*********************** 中间控制有关流程 *************************/
	private void cancelTrade() {
		// Shows the cancel message, switches the device model back to MF and, outside card-number
		// mode, opens a screen chosen by business type. Repayment and phone recharge open nothing.
		CommonUtils.showMessage(this, getString(R.string.user_cancle));
		/* 切换设备模式 */
		CommonUtils.switchDeviceModel(DeviceModel.MF);
		if(FLAG_VALUE != getIntent().getFlags()) {
			if (businessType == REPEAL_TYPE) {
				startActivity(new Intent(this, OrderScreen.class));
			}else if (businessType == CONSUME_TYPE){
				/* 跳转消费页面 */
				startActivity(new Intent(this, ConsumeScreen.class));
				
			}else if (businessType == BALANCE_QUERY_TYPE){

            	// Sets the screen kind to TOOL before the main menu opens.
            	AppContext.deviceKind = ScreenType.TOOL;
            	 /* 跳到主菜单 */
        		startActivity(new Intent(this,UINavi.class));
        		
			}else if (businessType == TOOL_CCPB_TYPE){
				
			}else if (businessType == PHONEPAY_TYPE){
				
			}
		}
		
		// Stops the animations before finishing, so no delayed handler message runs while the
		// Activity closes.
		MessageSender.sendMessage(handler, MSG_STOP_WAITINGCARD);
		finish();
	}

	@SuppressLint("InflateParams")
	private void showPinDialog() {
		// Stops the card animations before the modal dialog covers the screen.
		MessageSender.sendMessage(handler, MSG_STOP_WAITINGCARD);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.input_pwd_layout,null);
		
		TextView amountView = (TextView) dialogView.findViewById(R.id.amount_title32);
		TextView amountValueView = (TextView) dialogView.findViewById(R.id.amount_value32);
       	amountValueView.setText(AppContext.amountText);
       	
    	TextView textView3 = (TextView) dialogView.findViewById(R.id.card_number132);
		TextView textView4 = (TextView) dialogView.findViewById(R.id.card_title132);
        // By default the card row shows the masked PAN read from the card. Repayment replaces it
        // just below.
        textView3.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
        
		final EditText editText = (EditText) dialogView.findViewById(R.id.input_pwd_32);
        
		// Repayment shows two cards: the card being repaid (maskedCcpbCardNo) and the card being
		// read. For a stripe card the second row is masked from deviceSerialFlag instead of
		// maskedCardNo.
		if (businessType == TOOL_CCPB_TYPE) {
			textView4.setText(R.string.ccpb_card_title);
			textView3.setText(AppContext.maskedCcpbCardNo);
			
        	TextView textView2 = (TextView) dialogView.findViewById(R.id.card_title32);
        	textView2.setVisibility(View.VISIBLE);
        	textView2.setText(R.string.card_no_title);
        	
        	TextView textView = (TextView) dialogView.findViewById(R.id.card_number32);
        	textView.setVisibility(View.VISIBLE);
        	textView.setText(AppContext.maskedCardNo);
        	
        	if ("MAGNETIC_CARD".equals(AppContext.deviceLinkFlag)) {
        		textView.setText(CommonUtils.maskPan(AppContext.deviceSerialFlag));
        	}        	
        } else if (businessType == PHONEPAY_TYPE) {
        	// Phone recharge fills the extra rows but keeps them GONE.
        	TextView textView2 = (TextView) dialogView.findViewById(R.id.ext_data_title32);
        	textView2.setVisibility(View.GONE);
        	textView2.setText(R.string.sjcz_bankcardno_title);
        	
        	TextView textView = (TextView) dialogView.findViewById(R.id.ext_data32);
        	textView.setVisibility(View.GONE);
        	textView.setText(AppContext.maskedCardNo);        	
        }

		String leftName1 = getString(R.string.consume);
		if(businessType == BALANCE_QUERY_TYPE){
        	// Balance query writes "0.00" into the shared amountText and hides both amount views.
        	AppContext.amountText = "0.00";
        	amountValueView.setVisibility(View.GONE);
        	amountView.setVisibility(View.GONE);
        	leftName1 = getString(R.string.yecx_title);
        }else if(businessType == REPEAL_TYPE){
        	leftName1 = getString(R.string.repeal_check);
        }else if(businessType == TOOL_CCPB_TYPE){
        	leftName1 = getString(R.string.tool_xykhk_title);
        }else if(businessType == PHONEPAY_TYPE){
        	leftName1 = getString(R.string.tool_sjcz_title);
        }
		
		TextView titleView = (TextView) dialogView.findViewById(R.id.main_head_title);
		titleView.setText(leftName1);

		ImageView menuView = (ImageView) dialogView.findViewById(R.id.main_head_back);
		menuView.setVisibility(View.VISIBLE);
		menuView.setImageResource(R.drawable.app_icon_small);

		TextView menuView2 = (TextView) dialogView.findViewById(R.id.main_head_right_text);
		menuView2.setVisibility(View.VISIBLE);
		menuView2.setText(getString(R.string.btn_cancel));
		// Cancel only finishes this Activity through PAGE_FINISH. It does not run cancelTrade's
		// navigation.
		menuView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageSender.sendMessage(handler, PAGE_FINISH, OPERATOR_TIMEOUT);
						pinDialog.dismiss();
					}
		});

		dialogView.findViewById(R.id.pwd_ok_btn_14).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the typed text as it is. An empty field is handled by MSG_PIN_ENTERED as
				// no PIN.
				MessageSender.sendMessage(handler, MSG_PIN_ENTERED, editText.getText().toString());
				pinDialog.dismiss();
			}

		});
		pinDialog = new Dialog(this, R.style.MyDialogs);
		pinDialog.setContentView(dialogView);
		// Back presses and outside touches cannot close the dialog, so it closes only through its
		// two buttons.
		pinDialog.setCancelable(false);
		pinDialog.setCanceledOnTouchOutside(false);
		pinDialog.show();

	}
	
	/*********************** Activity生命周期相关方法 *************************/
	@Override
	public void onClick(View v) {
		// The header back arrow cancels the trade, the same as the hardware back key.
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

		// Keeps the screen awake while waiting for a card and a PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// ConsumeScreen leaves the amount as typed in transAmount: shown as it is, sent as 12 digits of fen.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmount != null
				&& AppContext.transAmount.contains(".")) {
			// The literal "businessType" and 21 equal BUSINESS_TYPE_KEY and CONSUME_TYPE, and 51
			// below equals TOOL_CCPB_TYPE. The dot test picks out an amount not yet converted.
			AppContext.amountText = CommonUtils.formatAmount(AppContext.transAmount);
			AppContext.transAmount = CommonUtils.amountToCents(AppContext.transAmount);
		} else if (getIntent().getIntExtra("businessType", 21) == 51 || getIntent().getIntExtra("businessType", 21) == PHONEPAY_TYPE) {
			// CCPBInputAmount and MobileRechargeScreen leave the amount as shown (amount): shown so, to the reader as
			// 12 digits of fen
			AppContext.amountText = AppContext.amount;
			AppContext.transAmount = CommonUtils.amountToCents(AppContext.amount);
		}
				
		// Must run before the businessType test below, since initViews is what fills that field.
		initViews();
		
		// Phone recharge waits only for a stripe, so outside card-number mode the swipe animation
		// loops by itself, without the handler's swipe and insert alternation.
		if (businessType != PHONEPAY_TYPE) {
			MessageSender.sendMessage(handler, MSG_START_SWIP_CARD_ANIMATION); // 启动刷卡动画
		} else {
			if (FLAG_VALUE == getIntent().getFlags()) {
				MessageSender.sendMessage(handler, MSG_START_SWIP_CARD_ANIMATION); // 启动刷卡动画
			} else {
				startSwipeAnimation(Animation.INFINITE); // 启动刷卡动画
			}
		}
		
		// Clears the track field left by an earlier chip read. Only onEMVProcessSucc sets it
		// again.
		AppContext.deviceBindFlag = null;
		// Started last, after views and animations are ready, because reader callbacks touch both.
		startWaitForCardThread();
	}

	@Override
	protected void onDestroy() {
		
		// Passing null removes every pending message and callback, which also stops the
		// self-scheduling animation loop.
		handler.removeCallbacksAndMessages(null);
		
		CommonUtils.dismissLoading();
		
		handler = null;
		pinDialog = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they do nothing on this screen. Back cancels the trade in
		// the same way as the header arrow.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
			case KeyEvent.KEYCODE_BACK:
				cancelTrade();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
