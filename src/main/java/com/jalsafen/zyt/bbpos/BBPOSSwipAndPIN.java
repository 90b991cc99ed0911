/*
 * Runs one card-reading and PIN-entry session on a BBPOS reader, then hands the result to the next
 * screen or back to the caller. onCreate reads the business type and starts reading on a worker
 * thread through startSwipe. A magnetic swipe stores the track data and goes straight to the PIN
 * dialog. An inserted chip card first runs the EMV flow in runTransaction, then fetches the card
 * number through fetchCardNumber before the PIN dialog. Every worker-thread result comes back to
 * the main-thread handler as a numbered message, which moves the UI on to the next step. Card
 * number, random number, PIN block and amounts are shared with the rest of the app through static
 * AppContext fields.
 */
package com.jalsafen.zyt.bbpos;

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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bbpos.emvswipe.EmvSwipeController;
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

import java.util.Hashtable;

/**
 * BBPOS 刷卡/插卡并输入密码界面
 */
public class BBPOSSwipAndPIN extends Activity implements View.OnClickListener{
	/**
	 * Read from the "businessType" extra in initViews, defaulting to 21. Per the branch comments,
	 * 21 is sale, 31 is void, 41 is balance query, 51 is credit card repayment and 61 is phone
	 * recharge. For 71 only the card number is read: it is returned through setResult(4098) and no
	 * PIN is asked.
	 */
	private int businessType;
	private Dialog dialog;
	private TextView cardNumberView;
	/**
	 * Stays empty until a card is detected; then "Y" for a chip card and "N" for a swipe. It is
	 * passed on as the ICFlag extra.
	 */
	private String icFlag="";

	private ImageView magneticCardImage;
	private ImageView icCardImage;
	int counter = 0;
	private TextView mainTitle;
	/**
	 * EMV batch data TLV from onBatchData, forwarded to BBPOSTrading as field55ForSign. It stays
	 * null on the magnetic path.
	 */
	private String field55;
	/**
	 * Main-thread dispatcher for every step. Reader callbacks and worker threads never touch views
	 * directly; they post a code here. onDestroy sets this field to null, which is why several
	 * branches check it before rescheduling.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by the PIN dialog's OK button with the typed PIN as obj.
			case 234:
				String pingfwbbpos = (String) msg.obj;
				// An empty PIN clears AppContext.pinBlock and skips encryption, but the trade
				// still proceeds below.
				if (TextUtils.isEmpty(pingfwbbpos)) {
					AppContext.pinBlock = "";
					AppLog.debug("CREATE_PINBLOK--true-pwd---null----");
				} else {
					String pinf = computePinBlock(pingfwbbpos);
					encryptPinBlock(pinf);
				}
				// Runs whether or not a PIN was entered.
				startTrading();
				break;
			case 5508://交易错误
				CommonUtils.hideLoading();
				CommonUtils.showToast(BBPOSSwipAndPIN.this, "读卡错误bb10");
				break;
			case 2312:
				finish();
				break;
			case 2313://交易失败，提示失败原因
				CommonUtils.hideLoading();
				String reason = (String) msg.obj;
				CommonUtils.showToast(BBPOSSwipAndPIN.this, reason);
				break;
			case 2314:// 交易失败
				CommonUtils.hideLoading();
				String reason1 = (String) msg.obj;
				// arg1 600 is sent only when the final confirm fails in runTransaction, so that
				// case also leaves the screen through cancelAndExit.
				if (msg.arg1 == 600) {
					CommonUtils.showToast(BBPOSSwipAndPIN.this, reason1);
					cancelAndExit();
				}
				CommonUtils.showToast(BBPOSSwipAndPIN.this, reason1);

				break;
			// Reached on the chip path after fetchCardNumber succeeds. It hides the progress shown
			// when the chip was detected.
			case 2315:// 发送卡号到主界面
				CommonUtils.hideLoading();
				cardNumberView.setText(AppContext.maskedCardNo);
				showPinDialog();
				break;
			// Reached on the magnetic path, where no progress indicator was shown.
			case 5500:
				cardNumberView.setText(AppContext.maskedCardNo);
				showPinDialog();
				break;
			// 4321 and 1234 each schedule the other 2000 ms later, so the chip and swipe
			// animations alternate until code 342 stops them. Removing the pending message first
			// keeps repeated posts from stacking up two loops.
			case 4321: // IC卡读卡
				startIcAnimation();
				if (handler != null) {
					handler.removeMessages(1234);
					handler.sendEmptyMessageDelayed(1234, 2000);
				}
				break;
			case 1234: // 磁条卡读卡
				startMagneticAnimation(0);
				if (handler != null) {
					handler.removeMessages(4321);
					handler.sendEmptyMessageDelayed(4321, 2000);
				}
				break;
			// Stops the alternating loop by dropping both queued messages, then halts whichever
			// animation is running.
			case 342: // 停止读卡动画
				if (handler != null) {
					handler.removeMessages(1234);
					handler.removeMessages(4321);
				}
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				break;
			// bbpos
			case 5507:// 获取IC卡卡号
				fetchCardNumber(pinData);
				break;
			case 2316:
				CommonUtils.hideLoading();
				CommonUtils.showToast(BBPOSSwipAndPIN.this, "POS异常bb13");
				break;
			// Posted when a swiped card's service code begins with 2 or 6. The card is refused for
			// swiping and a new read is started.
			case 129:// 刷错磁条卡
				CommonUtils.showToast(BBPOSSwipAndPIN.this,getString(R.string.trans_mode_1));
				requestCardRead();
				break;
			// Read-failure channel: arg1 chooses between leaving the screen and retrying, and obj
			// is an optional reason appended to the code.
			case -100:
				CommonUtils.hideLoading();
				String failReason = "";
				String str = (String) msg.obj;
				if (null == str)
					failReason = "";
				else
					failReason = str;
				// -100 leaves without cancelAndExit, so the card check is not cancelled and no
				// previous screen is reopened.
				if (msg.arg1 == -100) {
					MessageSender.sendMessage(handler, 342);
					CommonUtils.showToast(BBPOSSwipAndPIN.this, getString(R.string.user_cancle));
					finish();
				} else if (msg.arg1 == -200) {
					CommonUtils.showToast(BBPOSSwipAndPIN.this, getString(R.string.read_card_failed01));
					cancelAndExit();
				} else if (msg.arg1 == 400 || msg.arg1 == 401 || msg.arg1 == 402 || msg.arg1 == 403) {
					CommonUtils.showToast(BBPOSSwipAndPIN.this, msg.arg1 +failReason);
					requestCardRead();
				} else if (msg.arg1 == 500) {
					CommonUtils.showToast(BBPOSSwipAndPIN.this, msg.arg1 +failReason);
					requestCardRead();
				} else {
					CommonUtils.showToast(BBPOSSwipAndPIN.this, msg.arg1 +failReason);
					cancelAndExit();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Online-process TLV captured in runTransaction; it is reused as the argument to getIcRandom
	 * and sent to BBPOSTrading. It stays null for magnetic cards.
	 */
	private String pinData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the user swipes and types the PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me11swipcard_layout);
		// ConsumeScreen leaves the sale amount formatted in transAmountFormatted; this screen shows amount, BBPOSSign displayAmount.
		if (getIntent().getIntExtra("businessType", 21) == 21 && AppContext.transAmountFormatted != null) AppContext.amount = AppContext.displayAmount = AppContext.transAmountFormatted;
		// Must run before the check below, because initViews is what assigns businessType.
		initViews();
		if (businessType != 61) {
			MessageSender.sendMessage(handler, 1234);
		} else {

			// A recharge launched with intent flags equal to 12345 uses the alternating animation.
			// Otherwise only the swipe animation runs, repeating with no end.
			if (12345 == this.getIntent().getFlags()) {
				MessageSender.sendMessage(handler, 1234);
			} else {
				// 开始磁条卡的刷卡动画
				startMagneticAnimation(-1);
			}
		}
		// Starts the reader before AppContext.swipeResult is cleared on the next line.
		requestCardRead();
		AppContext.swipeResult = null;
	}

	/**
	 * 开始刷卡，请求设备读卡
	 */
	private void requestCardRead() {
		// checkCard is called off the main thread. If it throws, code 2312 is posted and the
		// screen finishes.
		new Thread() {
			@Override
			public void run() {
				try {
					startSwipe();
				} catch (Exception e) {
					AppLog.error("bbposRequestCard,err",e);
					MessageSender.sendMessage(handler, 2312,
							getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}
	
	/**
	 * 启动磁条卡刷卡动画
	 */
	private void startMagneticAnimation(int i) {
		// Hides the chip image and slides the card image from half its width left to one and a
		// half widths right over 2000 ms. i is the repeat count: -1 (Animation.INFINITE) loops
		// until cleared, and 0 plays once, leaving the handler loop to switch images.
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);

		magneticCardImage.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(2000);
		animation.setRepeatCount(i);
		animation.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(animation);
	}

	/**
	 * 计算PIN Block 使用PIN和卡号进行异或计算得出
	 * 
	 * @param pin
	 *            PIN码
	 * @return pin block
	 */
	private String computePinBlock(String pin) {
		// Builds an ISO 9564 format 0 style block by XORing the formatted PIN with 16 hex digits
		// taken from the card number. Example: card 6222020200112233445 gives 0000020011223344,
		// PIN 123456 gives 06123456FFFFFFFF, and the XOR is 06123656EEDDCCBB.
		String pinBlock = "";
		try {
			String zeros = "";
			String formatPin = "";
			String cardNO = AppContext.cardNo;
			// Drops the last digit of the card number, then keeps the 12 digits just before it.
			cardNO = cardNO.substring(0,cardNO.length()-1);
			cardNO = cardNO.substring(cardNO.length()-12,cardNO.length());
			AppLog.debug(cardNO+"------newcardno1");
			// Four leading zeros make the card field 16 hex digits long, the same length as the
			// formatted PIN.
			for (int i = 0; i < 4; i++) {
				zeros += "0";
			}
			String newcardno = zeros+cardNO;
			if (!TextUtils.isEmpty(pin)) {
				// A 6-digit PIN gets length "06" and eight F pads. Any other length is prefixed
				// "12" with two F pads, which fills 16 digits only for a 12-digit PIN.
				if (pin.length() == 6) {

					formatPin = "06" + pin + "FFFFFFFF";
				} else {
					formatPin = "12" + pin + "FF";
				}
			}
			// With no PIN the method returns an empty string without calling IsoUtils.
			if (!TextUtils.isEmpty(formatPin) && !TextUtils.isEmpty(newcardno)) {
				byte[] cardNumBytes = IsoUtils.hexStringToBytes(newcardno);
				byte[] formatPinBtyes = IsoUtils.hexStringToBytes(formatPin);
				byte[] result = IsoUtils.xorBytes(cardNumBytes, formatPinBtyes);
				pinBlock = IsoUtils.bytesToHex(result);
			}
		} catch (Exception e) {
			// Any exception, including a null or too-short card number, is only logged, and the
			// empty string is returned.
			AppLog.error("bbpos_get_pinblok-err--" + e);
		}
		return pinBlock;
	}

	/**
	 * 3DES加密PIN block，结果存入AppContext
	 * 
	 * @return 空字符串
	 */
	private String encryptPinBlock(String pinblokc) {
		// Encrypts the clear PIN block with triple DES and writes the hex result to
		// AppContext.pinBlock. If the input is empty or encryption throws, AppContext.pinBlock
		// keeps its previous value.
		String pinblok = "";
		AppLog.debug("encryptionPinblok--加密pinblok-");
		// deviceNameFlag holds the reader's random number, taken from the swipe data or from
		// getIcRandom on the chip path.
		String bankuid = AppContext.deviceNameFlag;
		if(!TextUtils.isEmpty(bankuid)){
			pinblok = bankuid.substring(bankuid.length() - 4, bankuid.length());

		}
		if(!TextUtils.isEmpty(pinblokc)){
			try {

				// Key is the bank UID, then the last four characters of the random number (empty
				// if there is none), then "FFFF".
				String key = AppContext.getBankUid() + pinblok + "FFFF";
				String decryptText = IsoUtils.bytesToHex(IsoUtils.tripleDesEncrypt(key, pinblokc));
				decryptText = IsoUtils.trimTrailingSpaces(decryptText);
				AppContext.pinBlock = decryptText;
			} catch (Exception e) {
				AppLog.error("encryptionPinblok---" + e);
			}
		}

		// The return value is always empty; the real result is only in AppContext.pinBlock.
		return "";
	}

   /**
    * 启动IC卡读卡动画
    */
	private void startIcAnimation() {
		// Hides the card image and plays the chip image sliding down half its height once over
		// 2000 ms. The handler loop then switches back to the swipe image.
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);

		icCardImage.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(animation);
	}
    /**
     * 初始化界面
     */
	private void initViews() {
		// Fills the header and amount area from AppContext values according to the business type
		// read from the intent.
		ImageView posIcon = (ImageView) findViewById(R.id.pos_icon);
		posIcon.setImageResource(R.drawable.bbpos_face);
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImage.setImageResource(R.drawable.ic_card_front);
		
		icCardImage = (ImageView) findViewById(R.id.ic_card_img);
		mainTitle = (TextView) findViewById(R.id.main_head_title);
		mainTitle.setText(getString(R.string.plz_swipe));
		final TextView smallLabel = (TextView) findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);
		final TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumberView = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		Intent intent = getIntent();
		// This is the only place businessType is set; every later branch depends on it.
		businessType = intent.getIntExtra("businessType", 21);
		if (businessType == 31) {// 撤销
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			TextView azmountView = (TextView) findViewById(R.id.amount_value);
			azmountView.setText(AppContext.amount);
		} else if (businessType == 21) {// 消费

			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			TextView azmountView = (TextView) findViewById(R.id.amount_value);
			azmountView.setText(AppContext.amount);
		} else if (businessType == 41) {// 余额查询
			smallLabel.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value))
					.setVisibility(View.GONE);
		} else if (businessType == 51) {// 信用卡还款
			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
			// Flags equal to 12345 hide the amount block. Otherwise the masked card number and the
			// repayment amount are shown.
			if (12345 == this.getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout))
						.setVisibility(View.GONE);
				mainTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				mainTitle
						.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1))
						.setText(R.string.content_sub_title1);
                // 卡号赋值
				cardNumberView.setText(AppContext.maskedCardNo);

				((TextView) findViewById(R.id.amount_title))
						.setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value))
						.setText(AppContext.amount);

				findViewById(R.id.ccpb_amount_title).setVisibility(
						View.VISIBLE);
				TextView ccpb_amount_value = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.repayAmount);
			}
		} else if (businessType == 61) {// 手机充值
			smallLabel.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.rechargePhone);

			((TextView) findViewById(R.id.card_title1))
					.setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1))
					.setText(AppContext.rechargeAmount);
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.acturl_amount_title);
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.amount);
		}else if(businessType == 71){
			// The card-number-only mode hides the whole amount area.
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 获取IC卡的卡号和随机数
	 */
	private void fetchCardNumber(final String pwd) {
		// Asks the reader for the EMV card number on a worker thread. pwd is passed to getIcRandom
		// to get the random number that later goes into the PIN key.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.bbposApi.readEmvCardNumber(new EmvCardNumberCallback() {
						
						@Override
						public void onEmvCardNumber(int statusCode,
								String cardNumber) {
							// Status 0 means success. Any other status, or an exception while
							// asking, posts 2316 so a device error is shown.
							if(statusCode==0){
								AppContext.cardNo = cardNumber;
								AppContext.maskedCardNo = CommonUtils.maskCardNumber(AppContext.cardNo);
								// For normal trades the random number is stored in deviceNameFlag,
								// and code 2315 shows the card and opens the PIN dialog.
								if(businessType!=71){
									AppContext.deviceNameFlag = AppContext.bbposApi.getIcRandom(pwd);
									AppLog.debug("creditCardNoField48--"+AppContext.cardNo);
									AppLog.debug("randomNumber---");
									MessageSender.sendMessage(handler,2315);
								}else{
									
									// Card-number-only mode returns the full number as "pan" with
									// result code 4098 and sets the device model before finishing.
									Intent intent = new Intent();
									intent.putExtra("pan", AppContext.cardNo);
									setResult(4098, intent);
									CommonUtils.setDeviceModel(DeviceModel.M1210);
									finish();
								}
							}else{
								MessageSender.sendMessage(handler,2316);
							}
						}
					});
				} catch (Exception e) {
					try {
						AppLog.error("getCardNum--AppContext.bbposApi.getCardNO--"
								+ e);
						MessageSender.sendMessage(handler, 2316);
					} catch (Exception e1) {
						AppLog.error("getCardNum-RUN-" + e1);
						MessageSender.sendMessage(handler, 2316);
					}
				}
			}
		}.start();
	}

	/**
	 * Cancels the reader's pending card check on a worker thread. The callback result and any
	 * exception are ignored.
	 */
	private void resetDevice() {
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.bbposApi.cancelCheckCard(new CancelCheckCardCallback() {
						
						@Override
						public void onCancelCheckCard(int status, boolean cancelled) {
							
						}
					});
				}catch (Exception e) {
					 
				}
			};
		}.start();
	} 
	
	/**
	 * 开始进入刷卡状态，设备处于待刷卡状态
	 */
	private void startSwipe() {
		// 刷卡
		AppLog.debug("startSwipe,AppContext.amount------:"
				+ AppContext.amount);
		// Puts the reader in swipe-or-insert mode. Every outcome is reported by a handler message,
		// except NOT_ICC and TAP_CARD_DETECTED, which post nothing. A non-zero status is also
		// ignored.
		AppContext.bbposApi.checkCard(1+"",EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT, new CheckCardCallback() {

			@Override
			public void onCheckCardResult(int status,EmvSwipeController.CheckCardResult checkCardResult,
					Hashtable<String, String> decodeData) {
				if(status==0){
					// No card was read; -100 with arg1 401 shows the reason and starts another
					// read.
					if (checkCardResult == EmvSwipeController.CheckCardResult.NONE) {
						// 无卡
						MessageSender.sendMessage(handler, -100,401,
								"读卡失败，请重新刷/插卡");
					} else if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
						// Chip card: card-number-only mode skips EMV and reads the number
						// directly. Otherwise a progress indicator is shown and the full EMV flow
						// runs.
						AppContext.cardType = "IC_CARD";
						icFlag = "Y";
						if(businessType==71){
							AppLog.debug("only get cardnum ----");
							fetchCardNumber("");
						}else{
							AppLog.debug("checkCardResult--iCC");
							CommonUtils.showProgress(BBPOSSwipAndPIN.this);
							runTransaction();
						}
					} else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
					} else if (checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
						MessageSender.sendMessage(handler, -100,402,
								"读卡失败，请重新刷/插卡");
					} else if (checkCardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
						MessageSender.sendMessage(handler, -100,403,
								"读卡失败，请重新刷/插卡");
					} else if (checkCardResult == EmvSwipeController.CheckCardResult.TAP_CARD_DETECTED) {
					} else if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
						icFlag = "N";
						AppContext.cardType = "MAGNETIC_CARD";
						// 磁条卡
						String serviceCode = decodeData.get("serviceCode");
						// The first service-code digit picks the path. With no service code, 2313
						// shows "bb01" and the reader is not restarted.
						if (!TextUtils.isEmpty(serviceCode)) {
							serviceCode = serviceCode.substring(0, 1);
							if ("2".equals(serviceCode)||"6".equals(serviceCode)) {
								MessageSender.sendMessage(handler, 129);
							} else {
								if(businessType==71){
									AppContext.cardNo = decodeData.get("PAN");
									Intent intent = new Intent();
									intent.putExtra("pan", AppContext.cardNo);
									setResult(4098, intent);
									CommonUtils.setDeviceModel(DeviceModel.M1210);
									finish();
								}else{
									
									// Keeps the encrypted track 2 and the reader random number for
									// the later trade and PIN-key steps, then posts 5500 to ask
									// for the PIN.
									AppContext.deviceVersionFlag = decodeData.get("encTrack2");
									AppContext.deviceNameFlag = decodeData.get("randomNumber");
									AppContext.cardNo = decodeData.get("PAN");
									AppContext.maskedCardNo = CommonUtils.maskCardNumber(AppContext.cardNo);
									MessageSender.sendMessage(handler, 5500);
								}
							}
						} else {
							MessageSender.sendMessage(handler,
									2313, "bb01");
						}
					} else {
						// Any other check result is reported through -100 with a device-error
						// text.
						MessageSender.sendMessage(handler, -100,getString(R.string.error_call_dev, ":T43"));
					}
				}
			}
		});
	}
	/**
	 * 开始交易
	 */
	private void startTrading() {
		// Only a sale opens BBPOSTrading. Every type still stops the animation and finishes, so
		// the others simply close this screen.
		CommonUtils.hideLoading();
		AppLog.debug(businessType+" ------urrentBusinessType");
		if (businessType == 21) {// 消费
			Intent intent = new Intent(BBPOSSwipAndPIN.this,
					BBPOSTrading.class);
			// pinData and field55 are null after a swipe. ICFlag tells BBPOSTrading which card
			// path produced the data.
			intent.putExtra("pinData", pinData);
			intent.putExtra("pinblock",AppContext.pinBlock);
			intent.putExtra("ICFlag", icFlag);
			intent.putExtra("field55ForSign", field55);
			startActivity(intent);
		} else if (businessType == 31) {// 撤销

		} else if (businessType == 41) {// 余额查询

		} else if (businessType == 51) { // 信用卡还款

		} else if (businessType == 61) {// 手机充值

		}
		// 停止读卡动画
		MessageSender.sendMessage(handler, 342);
		if ("IC_CARD".equals(AppContext.cardType)) {
		}
		finish();
	}

	/**
	 * 输入PIN
	 */
	private void showPinDialog() {
		// Stops the card animations before the dialog covers the screen.
		MessageSender.sendMessage(handler, 342);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pwdView = inflater.inflate(R.layout.input_pwd_layout, null);
		TextView pwdTitle = (TextView) pwdView.findViewById(R.id.amount_title32);
		final TextView pwdAmount = (TextView) pwdView
				.findViewById(R.id.amount_value32);
		// The amount is set before the balance branch below changes AppContext.amount, and that
		// branch then hides this view.
		pwdAmount.setText(AppContext.amount);
		TextView pwdAcc = (TextView) pwdView.findViewById(R.id.card_number132);
		pwdAcc.setText(AppContext.maskedCardNo);
		final EditText pwdInput = (EditText) pwdView
				.findViewById(R.id.input_pwd_32);
		
		if (businessType == 51) {// 信用卡还款
			TextView tv1 = (TextView) pwdView
					.findViewById(R.id.card_title32);
			tv1.setVisibility(View.VISIBLE);
			tv1.setText(R.string.content_sub_title2);
			TextView tv = (TextView) pwdView
					.findViewById(R.id.card_number32);
			tv.setVisibility(View.VISIBLE);
			tv.setText(AppContext.bankCardNo);
		} else if (businessType == 61) { //手机充值
			TextView tv = (TextView) pwdView
					.findViewById(R.id.ext_data_title32);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.sjcz_bankcardno_title);
			TextView tv1 = (TextView) pwdView
					.findViewById(R.id.ext_data32);
			tv1.setVisibility(View.VISIBLE);
			tv1.setText(AppContext.bankCardNo);
		}
		
		String title = getString(R.string.consume);
		if (businessType == 31) {
			title = getString(R.string.repeal_check);

		} else if (businessType == 41) {
			// A balance query leaves AppContext.amount as "0.00" for later screens.
			AppContext.amount="0.00";
			pwdAmount.setVisibility(View.GONE);
			pwdTitle.setVisibility(View.GONE);
			title = getString(R.string.yecx_title);
		} else if (businessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		}
		TextView titleView = (TextView) pwdView.findViewById(R.id.main_head_title);
		titleView.setText(title);
		ImageView imgview = (ImageView) pwdView.findViewById(R.id.main_head_back);
		imgview.setVisibility(View.VISIBLE);
		imgview.setImageResource(R.drawable.app_icon_small);
		TextView righttext = (TextView) pwdView.findViewById(R.id.main_head_right_text);
		righttext.setVisibility(View.VISIBLE);
		righttext.setText(getString(R.string.btn_cancel));
		righttext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel posts 2312, which finishes the screen without cancelAndExit.
				MessageSender.sendMessage(handler, 2312,555);
				dialog.dismiss();
			}
		});
		Button pwdOkBtn = (Button) pwdView.findViewById(R.id.pwd_ok_btn_14);
		pwdOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK sends the raw PIN text as code 234, which builds and encrypts the block and
				// then starts the trade.
				MessageSender.sendMessage(handler,
						234, pwdInput.getText()
								.toString());
				dialog.dismiss();
			}
		});
		// Kept in a field so both button listeners can dismiss it. Back and outside taps are
		// turned off, so the dialog closes only through its buttons.
		dialog = new Dialog(BBPOSSwipAndPIN.this,
				R.style.MyDialogs);
		dialog.setContentView(pwdView);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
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
	 * 用户点击取消，退出界面
	 */
	private void cancelAndExit() {
		// Shared exit for the back icon, the Back and Home keys, and fatal read errors.
		CommonUtils.showToast(BBPOSSwipAndPIN.this,
				getString(R.string.user_cancle));
		CommonUtils.setDeviceModel(DeviceModel.M1210);
		AppLog.debug("BBPOSSwipAndPIN device reset");
		// Unless the flags equal 12345, it reopens the screen matching the business type. Types
		// 51, 61 and 71 open nothing.
		if (12345 != this.getIntent().getFlags()) {
			if (businessType == 31) {
				Intent intent = new Intent(BBPOSSwipAndPIN.this,
						OrderScreen.class);
				startActivity(intent);
			} else if (businessType == 21) {
				Intent intent = new Intent(BBPOSSwipAndPIN.this,
						ConsumeScreen.class);
				startActivity(intent);
			} else if (businessType == 41) { // 余额查询
				AppContext.deviceKind = ScreenType.TOOL;
				Intent intent = new Intent(this, UINavi.class);
				startActivity(intent);
			} else if (businessType == 51) {

			} else if (businessType == 61) {

			}
		}
		// Stops the animation loop and cancels the reader's card check before finishing.
		MessageSender.sendMessage(handler, 342);
		resetDevice();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Queued messages are dropped before the field is cleared, so pending animation or step
		// messages do not run after destroy.
		handler.removeCallbacksAndMessages(null);
		CommonUtils.hideLoading();
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		AppLog.debug("keyCode:"+keyCode);
		// Volume keys (24, 25) are consumed and do nothing. Home (3) and Back (4) cancel through
		// cancelAndExit. Other keys get default handling.
		if(keyCode==24||keyCode==25){
		}else if(keyCode==3){
			cancelAndExit();
		}else if(4 == keyCode){
			cancelAndExit();
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * Runs the reader's EMV flow on a worker thread. The callbacks come in order: amount, PIN
	 * entry, final confirm, online process, batch data. The last one hands off to fetchCardNumber
	 * through code 5507.
	 */
	public void runTransaction() {
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.bbposApi.startEmv(new SetAmountCallback() {
						
						@Override
						public void onSetAmount(int status) {
							AppLog.debug("check-amount---");
							// If the reader refuses AppContext.transAmount, code 2314 shows a
							// failure and the flow stops here.
							if(!AppContext.bbposApi.setAmount(AppContext.transAmount)) {
								MessageSender.sendMessage(handler, 2314,"交易失败bb03");
								AppLog.debug("chekAmountOrOther--ERR-"+AppContext.transInfo);
								return;
							}
						}
					}, new PinEntryCallback() {
						
						@Override
						public void onPinEntry(int status) {
							if(status==0){
								// PIN entry is passed to the reader; the PIN itself is typed later
								// in this screen's dialog.
								AppContext.bbposApi.sendPinEntry();
								AppLog.debug("enterPin---ok");
							}else{
								MessageSender.sendMessage(handler, 2314,"交易失败bb04");
								AppLog.debug("enterPin--err-er");
								
							}
						}
					}, new FinalConfirmCallback() {
						
						@Override
						public void onFinalConfirm(int status) {
							if(status==0){
								// The final confirmation is always accepted. A failure posts 2314
								// with arg1 600, which exits the screen.
								AppContext.bbposApi.sendFinalConfirm(true);
								AppLog.debug("onRequestFinalConfirmCallBack---OK");
							}else{
								MessageSender.sendMessage(handler, 2314,600,"交易失败bb05");
							}
							
						}
					}, new OnlineProcessCallback() {
						
						@Override
						public void onOnlineProcess(int status, String tlv) {
							if(status==0){
								if(!TextUtils.isEmpty(tlv)){
									// The TLV is kept in pinData and sent back to the reader
									// unchanged as the online result. An empty TLV or a failed
									// status posts 5508.
									pinData = tlv;
								AppContext.bbposApi.sendOnlineResult(tlv);
									AppLog.debug("tlv---"+pinData);
								}else{
									MessageSender.sendMessage(handler, 5508);
								}
							}else{
								MessageSender.sendMessage(handler, 5508);
							}
							
						}
					}, new BatchDataCallback() {
						
						@Override
						public void onBatchData(int status, String tlv) {
							if(status==0){
								AppLog.debug("onReturnBatchDataCallBack--tlv--------="
										+ tlv);
								// Stored for BBPOSTrading before 5507 triggers the card-number
								// fetch.
								field55 = tlv;
								MessageSender.sendMessage(handler, 5507);
							}else{
								MessageSender.sendMessage(handler, 5508);
							}
							
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
