/*
 * Reads a contactless card through NfcBridge while the screen is in the foreground, copies the
 * card number, expiry and track 2 text from NfcSessionCache into static AppContext fields, then
 * asks for a PIN and turns it into an encrypted PIN block before starting NfcTrading. After the
 * card read, each step reports to one Handler by message code, so control runs initCardInfo → 576
 * (PIN dialog) → 237 (entered PIN) → createPinBlock → 234 → encryptPinBlock → 238 (start
 * NfcTrading). The codes 236, 239 and 577 are the error exits. The steps pass state only through
 * AppContext: deviceSerialFlag holds the card number, and deviceIdFlag holds first the clear PIN
 * block and then the encrypted one. When businessType is 71, the flow stops after the card number
 * is read and returns that number to the caller.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.nfc.NfcBridge;
import com.jalsafen.zyt.nfc.NfcSessionCache;
import com.jalsafen.zyt.nfc.NfcTrading;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UINfcPay extends Activity implements OnClickListener {
	private Dialog dialog;
	private int businessType;

	/**
	 * The no-argument Handler binds to the thread that builds the activity, which is the UI
	 * thread, so the dialog, toasts and finish calls made here run there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 576:
				showPinDialog();
				break;
			case 235:
				finish();
				break;
			case 577:
				CommonUtils.showToast(UINfcPay.this, "读卡出错，请尝试重新贴卡或尝试其他卡片");
				break;
			default:
				break;
			case 237:
				// Empty input skips the PIN: deviceIdFlag is cleared and NfcTrading starts with no
				// PIN block. Exactly six characters go on to createPinBlock. Any other length only
				// shows a toast, and the dialog, already dismissed by the confirm button, is not
				// shown again.
				String pin = (String) msg.obj;
				AppLog.debug("nfc------pwd==******");
				if (TextUtils.isEmpty(pin)) {
					// 用户未输入密码
					AppContext.deviceIdFlag = "";

					Intent intent = new Intent(UINfcPay.this, NfcTrading.class);
					startActivity(intent);
					finish();
				} else if (pin.length() == 6) {
					createPinBlock(pin);
				} else {
					CommonUtils.showToast(UINfcPay.this, "密码格式错误");
				}
				break;
			case 238:
				Intent intent = new Intent(UINfcPay.this, NfcTrading.class);
				startActivity(intent);
				finish();
				break;
			case 239:
				String err = (String) msg.obj;
				if (!TextUtils.isEmpty(err)) {
					CommonUtils.showToast(UINfcPay.this, err);
				} else {
					CommonUtils.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N10");
				}
				break;
			// 234 is sent only after createPinBlock has stored the clear PIN block in
			// deviceIdFlag, which is why that field is the input here.
			case 234:
				// 加密
				AppLog.debug("nfc---pinblock==******");
				encryptPinBlock(AppContext.deviceIdFlag,
						AppContext.getPublicKey());
				break;

			// The text sent along with 236 is not read; the fixed N11 toast is shown every time.
			case 236:
				CommonUtils.showToast(UINfcPay.this, "卡数据不全，请重新贴卡N11");
				break;
			}
		}
	};

	/**
	 * Builds the clear PIN block by XORing two 16-hex-digit fields. The card field is "0000" plus
	 * the 12 digits before the card number's last digit; the PIN field is a length prefix, the
	 * digits and F padding. Example: card 1234567890123456 loses its last digit, keeps
	 * 456789012345 and gives 0000456789012345, while PIN 123456 gives 06123456FFFFFFFF. The XOR of
	 * the two goes into deviceIdFlag and 234 follows. A card number under 13 characters makes
	 * substring throw, which ends in 236.
	 */
	private String createPinBlock(String upwd) {
		String pinblock = "";
		String pin = "";
		try {
			String newpan = AppContext.deviceSerialFlag;
			String newpan2 = newpan.substring(0, newpan.length() - 1);
			String newpan3 = newpan2.substring(newpan2.length() - 12,
					newpan2.length());
			AppLog.debug("******------newcardno1");

			String newpan4 = "0000" + newpan3;
			if (!TextUtils.isEmpty(upwd)) {
				// 6位密码
				if (upwd.length() == 6) {
					pin = "06" + upwd + "FFFFFFFF";
				} else {
					// 12PIN
					pin = "12" + upwd + "FF";
				}
			}
			if (!TextUtils.isEmpty(pin) && !TextUtils.isEmpty(newpan4)) {

				pinblock = IsoUtils.bytesToHex(IsoUtils.xorBytes(
						IsoUtils.hexStringToBytes(newpan4),
						IsoUtils.hexStringToBytes(pin)));

				AppContext.deviceIdFlag = pinblock;

				AppLog.debug("creatPinBlok====******");

				MessageSender.sendMessage(handler, 234);
			} else {

				MessageSender.sendMessage(handler, 236, "卡数据有误N02");
			}
		} catch (Exception e) {
			MessageSender.sendMessage(handler, 236, "卡数据有误N03");
			AppLog.error("creatPinBlok====" + e);
		}
		return pinblock;
	}

	/**
	 * Triple-DES encrypts the clear block with AppContext.getPublicKey() as the key, hex-encodes
	 * and trims the result, and overwrites deviceIdFlag before sending 238 so NfcTrading finds it
	 * there. An empty block or key, or any exception, sends 239 instead. The return value is
	 * always "", so the result is reachable only through deviceIdFlag.
	 */
	private String encryptPinBlock(String pinBlock, String pubKey) {
		String encryptionAfterPinBlock = "";
		try {
			if (!TextUtils.isEmpty(pinBlock) && !TextUtils.isEmpty(pubKey)) {
				encryptionAfterPinBlock = IsoUtils.bytesToHex(IsoUtils.tripleDesEncrypt(pubKey,
						pinBlock));
				encryptionAfterPinBlock = IsoUtils
						.trimTrailingSpaces(encryptionAfterPinBlock);

				AppContext.deviceIdFlag = encryptionAfterPinBlock;

				AppLog.debug("encryptionPinblok====******");

				MessageSender.sendMessage(handler, 238);
			} else {
				MessageSender.sendMessage(handler, 239, "卡数据不全，请重新贴卡N03");
			}
		} catch (Exception e) {
			AppLog.error("encryptionPinblok--errr===" + e);
			MessageSender.sendMessage(handler, 239, "卡数据不全，请重新贴卡N04");
		}

		return "";
	}

	/**
	 * Shows the PIN dialog with the amount from AppContext.amountText and the masked card number.
	 * Back presses and outside taps don't close it, so the only exits are the cancel text (235,
	 * finishing the activity) and the confirm button (237 with the typed text).
	 */
	private void showPinDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout = layoutInflater.inflate(R.layout.input_pwd_layout,
				null);
		TextView amountTitle = (TextView) layout
				.findViewById(R.id.amount_title32);
		amountTitle.setText("消费金额");

		TextView tv_finalmoney_info = (TextView) layout
				.findViewById(R.id.amount_value32);
		tv_finalmoney_info.setText(AppContext.amountText);
		TextView cardnofield = (TextView) layout
				.findViewById(R.id.card_number132);
		TextView cardTitle = (TextView) layout.findViewById(R.id.card_title132);
		cardTitle.setText("刷卡卡号");

		String fullid = AppContext.deviceSerialFlag;
		cardnofield.setText(CommonUtils.maskCardNo(fullid));

		final EditText input_pwd = (EditText) layout
				.findViewById(R.id.input_pwd_32);
		String txt = getString(R.string.consume);
		TextView title = (TextView) layout.findViewById(R.id.main_head_title);
		title.setText(txt);

		ImageView back = (ImageView) layout.findViewById(R.id.main_head_back);
		back.setVisibility(View.VISIBLE);
		back.setImageResource(R.drawable.app_icon_small);

		TextView rightBtn = (TextView) layout
				.findViewById(R.id.main_head_right_text);
		rightBtn.setVisibility(View.VISIBLE);

		rightBtn.setText(getString(R.string.btn_cancel));
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageSender.sendMessage(handler, 235, 555);

				dialog.dismiss();
			}
		});

		Button btn_confirm = (Button) layout.findViewById(R.id.pwd_ok_btn_14);
		btn_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String pwd = input_pwd.getText().toString();
				MessageSender.sendMessage(handler, 237, pwd);

				dialog.dismiss();
			}
		});

		// Dismissing the earlier dialog first stops a repeated read from stacking two PIN dialogs,
		// because the field then refers only to the new one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.MyDialogs);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	// 获取卡号、有效期、磁道2
	private void initCardInfo() {
		// Needs the track 2 string under key "57" in NfcSessionCache.stringMap. When it is absent
		// the method returns without sending a message, so no dialog appears and the screen waits
		// for another tap. Any exception, such as a separator with nothing after it, becomes 577
		// and a read-error toast.
		System.out.println(" zzzzzzzzzzzzzzzz  UINfcPay --> initeCarInfo");
		try {
			// deviceVersionFlag gets the track 2 data with the F padding stripped and the first D
			// or d turned into "=".
			if (NfcSessionCache.stringMap.get("57") != null) {
				AppContext.deviceVersionFlag = NfcSessionCache.stringMap
						.get("57");
				if (!TextUtils.isEmpty(AppContext.deviceVersionFlag)) {
					// Example: "1234567890123456D2512201F" becomes "1234567890123456D2512201",
					// then "1234567890123456=2512201".
					if (AppContext.deviceVersionFlag.endsWith("F")
							|| AppContext.deviceVersionFlag.endsWith("f")) {
						AppContext.deviceVersionFlag = AppContext.deviceVersionFlag
								.substring(
										0,
										AppContext.deviceVersionFlag.length() - 1);
					}
					AppContext.deviceVersionFlag = AppContext.deviceVersionFlag
							.replaceFirst("[Dd]", "=");
				}
			}

			if (NfcSessionCache.stringMap.get("57") != null) {
				// The 16-digit alternative is tried first, so any track starting with 16 or more
				// digits matches with length 16, and the expiry step below runs for 19-digit card
				// numbers too. The ^ anchor allows at most one match, so the loop runs at most
				// once.
				Pattern sctaPattern = Pattern.compile("^(\\d{16}|\\d{19})");

				Matcher matt = sctaPattern.matcher(NfcSessionCache.stringMap
						.get("57"));
				AppLog.debug("trak2==******");

				while (matt.find()) {
					if (matt.group(0).length() == 16) {
						AppLog.debug("AppContext.debitCardNoField2==="
								+ CommonUtils.maskCardNo(AppContext.deviceSerialFlag));
						String[] yf = null;
						if (NfcSessionCache.stringMap.get("57").contains("d")) {
							yf = NfcSessionCache.stringMap.get("57").split("d");
						} else if (NfcSessionCache.stringMap.get("57")
								.contains("D")) {
							yf = NfcSessionCache.stringMap.get("57").split("D");
						}

						// yf[1].substring(0, 4) takes the four characters right after the first
						// separator, e.g. "2512" from "...D2512201". A track with neither d nor D
						// leaves yf null and deviceBindFlag unchanged.
						if (yf != null && yf.length > 0) {
							AppContext.deviceBindFlag = yf[1].substring(0, 4);
							AppLog.debug("AppContext.validity==****");
							AppLog.debug("AppContext.panSerial=="
									+ AppContext.deviceReadyFlag);
						}
						break;
					} else {
						AppLog.debug("-----------"
								+ CommonUtils.maskCardNo(matt.group(0)));
					}
				}
				// 获取卡号；
				String[] track2Array = NfcSessionCache.stringMap.get("57")
						.contains("D") ? NfcSessionCache.stringMap.get("57")
						.split("D") : NfcSessionCache.stringMap.get("57")
						.split("d");

				// createPinBlock later cuts its 12 digits from this value, and the PIN dialog
				// shows it masked.
				AppContext.deviceSerialFlag = track2Array[0];
				// With businessType 71 only the card number is wanted: it goes back to the caller
				// under "pan" with result code 8193, and no PIN is asked.
				if (businessType == 71) {
					AppContext.cardExtraData = "";
					AppContext.deviceLinkFlag = "IC_CARD";
					Intent intent = new Intent();
					intent.putExtra("pan", AppContext.deviceSerialFlag);
					this.setResult(8193, intent);
					finish();
					return;
				}
				// 获取卡片序列号，缺省为01
				AppContext.deviceReadyFlag = NfcSessionCache.expiryDate;
				if (TextUtils.isEmpty(AppContext.deviceReadyFlag)) {
					AppContext.deviceReadyFlag = "01";
				}

				// The earlier replaceFirst already turned the first D or d into "=", so this call
				// only changes a later uppercase D if one remains.
				AppContext.deviceVersionFlag = AppContext.deviceVersionFlag
						.replaceFirst("D", "=");

				AppLog.debug("pan[0]===="
						+ CommonUtils.maskCardNo(AppContext.deviceSerialFlag));
				AppLog.debug("clear -data ==" + AppContext.deviceReadyFlag + "--"
						+ CommonUtils.maskCardNo(AppContext.deviceSerialFlag));

				// This is the only path to the PIN dialog, and it is reached only after all card
				// fields above are set.
				MessageSender.sendMessage(handler, 576);
			} else {
				return;
			}
		} catch (Exception e) {
			AppLog.error("inint ininfo---errr" + e);
			MessageSender.sendMessage(handler, 577);
		}
	}

	/**
	 * Keeps the map's entry at key 0 in deviceTypeFlag, then parses the card data; retCode is not
	 * read.
	 */
	public void msgResult(SparseArray<String> map, int retCode) {
		System.out.println(" zzzzzzzzzzzzzzzz  UINfcPay --> msgResult");

		AppContext.deviceTypeFlag = map.get(0);

		initCardInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_pay);
		// Defaults to 21 when the starting intent has no businessType; only 71 changes the flow.
		businessType = getIntent().getIntExtra("businessType", 21);
		TextView titleStr = (TextView) findViewById(R.id.main_head_title);
		titleStr.setText("挥卡支付");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NfcBridge.stopDispatch();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println(" zzzzzzzzzzzzzzzz  UINfcPay --> onNewIntent");
		super.onNewIntent(intent);
		NfcBridge.onNewIntent(intent);
	}

	@Override
	protected void onPause() {

		System.out.println(" zzzzzzzzzzzzzzzz  UINfcPay --> onPause");
		super.onPause();
		NfcBridge.stopDispatch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Card dispatch runs only between onResume and onPause, and tags seen then come back
			// through onNewIntent to NfcBridge. A failure here is only printed, leaving the screen
			// unable to read cards.
			NfcBridge.init(this);
			NfcBridge.startDispatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
