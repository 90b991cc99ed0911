/*
 * Wraps the device NfcAdapter for one activity so that card taps arrive as intents to it and can
 * be read as ISO-DEP cards. The constructor gets the adapter, builds a PendingIntent that
 * relaunches the same activity single-top, offers to open settings if NFC is off, and records the
 * NFC state. resumeDispatch and pauseDispatch turn foreground dispatch on and off with the static
 * filters and tech lists. readTag connects to the tag from a delivered intent, passes it to
 * EmvCardSession.readCard and reports through NfcCallback.
 */
package com.jalsafen.zyt.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.provider.Settings;
import android.util.Log;

import com.jalsafen.zyt.util.CommonUtils;

import java.io.IOException;

/**
 * NFC读卡调度类
 * 
 */
@SuppressLint("NewApi")
public final class NfcDispatcher {

	private final Activity activity;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	/**
	 * Set only in the constructor and only when NFC is enabled there; otherwise it stays 0, so
	 * readTag refuses reads unless NFC was on when this dispatcher was built.
	 */
	private int nfcState;

	private static String[][] techLists;
	private static IntentFilter[] intentFilters;


	/**
	 * 设置前端调度系统各匹配列表
	 * 
	 */
	static {
		try {
			// Each inner array is one alternative: a tag is dispatched if it supports every
			// technology in any single entry, so a tag offering any one of these five matches.
			techLists = new String[][] {
					new String[] { IsoDep.class.getName() },
					new String[] { NfcF.class.getName() },
					new String[] { Ndef.class.getName() },
					new String[] { MifareClassic.class.getName() },
					new String[] { NfcA.class.getName() }
			};

			final IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*");

			final IntentFilter tech = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);

			final IntentFilter tag = new IntentFilter(
					NfcAdapter.ACTION_TAG_DISCOVERED);

			final IntentFilter fmt = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED, "*/*");

			intentFilters = new IntentFilter[] { fmt, ndef, tag };

		} catch (Exception e) {
			throw new RuntimeException("fail", e);
		}
	}

	/**
	 * 构造方法 启动NFC监听状态
	 * 
	 * @param activity
	 */
	public NfcDispatcher(Activity activity) {
		this.activity = activity;
		// Below API 10 the adapter stays null, so pause and resume do nothing and readTag reports
		// NFC as unavailable.
		if (android.os.Build.VERSION.SDK_INT < 10) {
			return;
		}
		try {
			this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		} catch (Exception e) {
			this.nfcAdapter = null;
			e.printStackTrace();
		}
		if (this.nfcAdapter == null) {
			CommonUtils.showMessage(activity, "手机不支持NFC功能");
			return;
		} else {
			System.out.println("***********************************我不空");
			// SINGLE_TOP makes a tap deliver the intent to the running activity's onNewIntent
			// instead of stacking a new copy.
			Intent i = new Intent(activity, activity.getClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.pendingIntent = PendingIntent.getActivity(activity, 0, i, 0);
		}

		
		if (!nfcAdapter.isEnabled()) {
			Log.d(this.getClass().getName(), "手机NFC功能没有打开！");
			showEnableNfcDialog(activity);
		} else {
			// 打开P2P
			enableNdefPush(true);
			this.nfcState = getNfcState();
		}
	}

	/**
	 * 弹出打开NFC对话框
	 */
	private void showEnableNfcDialog(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提醒");
		builder.setMessage("手机NFC开关未打开，是否现在去打开？");
		builder.setNeutralButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent setNfc = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivity(setNfc);
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 启用NDEF消息推送 Android 4.0以上版本不需要前端调度，默认使用NDEF消息推送
	 * 
	 * @param state
	 */
	@SuppressLint("NewApi")
	private void enableNdefPush(boolean state) {
		final int sdk = android.os.Build.VERSION.SDK_INT;
		// Only API 14 and up use setNdefPushMessage; toggleForegroundPush covers API 10 to 13, so
		// each level uses exactly one push mechanism.
		if (nfcAdapter == null || sdk < 14 || !state) {
			return;
		}
		nfcAdapter.setNdefPushMessage(createNdefMessage(), activity);
	}

	/**
	 * 开启或关闭前台NDEF消息推送，仅用于Android 4.0以下版本
	 * 
	 * @param state
	 */
	private void toggleForegroundPush(boolean state) {
		final int sdk = android.os.Build.VERSION.SDK_INT;
		if (nfcAdapter == null || sdk < 10 || (sdk >= 14)) {
			return;
		}
		if (state) {
			nfcAdapter.enableForegroundNdefPush(activity, createNdefMessage());
		} else {
			nfcAdapter.disableForegroundNdefPush(activity);
		}
	}

	/**
	 * 获取当前NFC状态
	 * 
	 * @return 状态值
	 */
	private int getNfcState() {
		if (nfcAdapter == null) {
			return -1;
		}
		return nfcAdapter.isEnabled() ? 1 : 0;

	}

	/**
	 * 关闭前台调度
	 */
	public void pauseDispatch() {
		try {
			toggleForegroundPush(false);
			if (nfcAdapter != null) {
				nfcAdapter.disableForegroundDispatch(activity);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 读取新的执行动作
	 * 
	 * <p>
	 * 从Activiy中的onNewIntent回调方法中读出NFC Tag信息
	 * <p>
	 * 
	 * @param intent
	 *            NFC激活此对应Activity时传入的Intent
	 */
	@SuppressLint("NewApi")
	public void readTag(Intent intent, NfcCallback callback)
			throws IOException {

		if (nfcState != 1) {
			// 未开启
			if (callback != null) {
				callback.onError("NFC不可用");
			}
			return;
		}

		// 从Intent中获取NFC数据
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isoDep = null;

		try {
			// 获取IsoDep对象
			isoDep = IsoDep.get(tag);
			System.out.println("开始连接");
			// IsoDep.get returns null for tags without ISO-DEP, which makes this call throw; the
			// catch below turns that into the not-a-bank-card error. The timeout is 2000 ms per
			// transceive.
			isoDep.setTimeout(2000);
			// 连接标签
			isoDep.connect();
			// With no callback the tag is connected but never read.
			if (callback != null) {
				EmvCardSession.BankCardInfo bankCardInfo = EmvCardSession
				        .readCard(isoDep, callback);
				if (bankCardInfo == null || bankCardInfo.cardId == null) {
					Log.e("bankCardInfo:", "获取失败");
				} else {
					Log.e("bankCardInfo:", "获取成功");
					Log.e("bankCardInfo:", bankCardInfo.description);
				}
				// Called even when the card info is null or lacks cardId, so the callback must
				// handle both.
				callback.onTagRead(bankCardInfo);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			if (callback != null) {
				callback.onError("不是银行NFC卡");
			}
		}
		
		
		

	}

	/**
	 * 重启NFC读取动作
	 */
	public void resumeDispatch() {
		try {
			toggleForegroundPush(true);
			if (nfcAdapter != null) {  
				// pendingIntent is null only when the constructor returned early, and then the
				// adapter is null too, so the check above also keeps this call from running
				// without it.
				nfcAdapter.enableForegroundDispatch(activity, this.pendingIntent,
						NfcDispatcher.intentFilters, NfcDispatcher.techLists);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 创建NFC消息
	 * 
	 * @return
	 */
	NdefMessage createNdefMessage() {
		byte[] payload = "3play.google.com/store/apps/details?id=com.sinpo.xnfc"
				.getBytes();
		// The URI record reads its first payload byte as a prefix code, so the leading character
		// is overwritten with the byte 3 and the rest is the address.
		payload[0] = 3;// 0x03
		NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
				NdefRecord.RTD_URI, null, payload);
		return new NdefMessage(new NdefRecord[] { rec });
	}

}
