/*
 * Watches an audio-jack card reader for plug and unplug events, reads its PIN key serial number on
 * each plug-in, and decides whether the app can go on or must run device initialization. Device
 * callbacks and worker threads never touch the UI directly. Instead they post message codes to one
 * Handler, which updates the shared AppContext connection flags and drives a status dialog.
 * bindActivity must run before a plug event, since the Handler and worker code read the activity
 * and dialog it sets. stop() closes the dialog and turns dialog work off, while the connection
 * flags keep updating.
 */
package com.jalsafen.zyt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.DeviceInfoCallback;
import com.jalsafen.zyt.bbpos.DevicePluggedCallback;
import com.jalsafen.zyt.bbpos.DeviceUnpluggedCallback;
import com.jalsafen.zyt.bbpos.EmvSwipeManager;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.util.MessageSender;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

/**
 * BBPOS刷卡器硬件检测类
 */
public class BbposDeviceChecker {
	/**
	 * Set by bindActivity and used for strings, the broadcast, saved settings and starting the
	 * initialization screen.
	 */
	private Activity activity;
	/**
	 * True between bindActivity and stop; it gates the Handler's dialog updates, except the unplug
	 * case, which checks dialog for null instead.
	 */
	private boolean dialogShowing = false;
	private CheckDialog dialog;

	/**
	 * Built on the thread that creates this checker, so every code below is handled on that
	 * thread's looper. Message codes are the only link between the reader callbacks, the worker
	 * threads and the dialog.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // device plugged in
				AppContext.deviceConnected = AppContext.flagAh = AppContext.flagAi = true; // flagAh/flagAi: what binding and the home page read for the M1210
				if(dialogShowing&&dialog!=null) {
					dialog.show();
				}
				// The reader is set in the constructor; reading its key serial starts the check,
				// which may end in code 10, 30 or 302.
				if (AppContext.bbposApi != null) {
					readBbposKsn();
				}
				break;
			case 10: //check success
				AppLog.debug("debug-handle check success!");
				AppContext.deviceConnected = AppContext.flagAh = AppContext.flagAi = true; // flagAh/flagAi: what binding and the home page read for the M1210
				if(dialogShowing) {
					dialog.showSuccess();
					// Drops a dismissal still queued from an earlier result, so this result gets
					// its full second on screen before code -100 closes it.
					cancelDelayedCheck();
					handler.sendEmptyMessageDelayed(-100, 1000);
				}
				break;
			case -1: //device plug out
				AppContext.deviceConnected = AppContext.flagAh = AppContext.flagAi = false; // flagAh/flagAi: what binding and the home page read for the M1210
				if(dialog!=null) dialog.showChecking();
				break;
			case -10: //check fail
				AppLog.debug("debug-handle check success!");
				AppContext.deviceConnected = AppContext.flagAh = AppContext.flagAi = false; // flagAh/flagAi: what binding and the home page read for the M1210
				if(dialogShowing) {
					dialog.showFailure(activity.getString(R.string.check_device_timeout, msg.obj));
					cancelDelayedCheck();
					handler.sendEmptyMessageDelayed(-100, 1000);
				}
				break;
			case -100: //reset and dismiss the dialog
				if(dialogShowing&&dialog!=null) {
					dialog.showChecking();
				}
				break;
			// Initialization is needed: show success, then after one second open the
			// initialization screen and reset the dialog.
			case 30:
				AppContext.deviceConnected = AppContext.flagAh = AppContext.flagAi = true; // flagAh/flagAi: what binding and the home page read for the M1210
				if(dialogShowing) {
					dialog.showSuccess();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(activity, InitializationBBPOS.class);
							activity.startActivity(intent);
							// stop() may have cleared the dialog during the one-second delay.
							if(dialog!=null) {
								dialog.showChecking();
							}
						}
					}, 1000);					
				}
				break;
			case 302://create UUID error
				AppLog.debug("debug-handle check success!");
				if(dialogShowing) {
					dialog.showFailure(activity.getString(R.string.check_device_timeout, "bb07"));
					cancelDelayedCheck();
					handler.sendEmptyMessageDelayed(-100, 1000);
				}
				break;
			}
		}
	};

	/**
	 * Stores the shared reader manager in AppContext.bbposApi and forwards only source 0 plug
	 * events to the Handler, as codes 0 and -1; events from other sources are dropped.
	 */
	public BbposDeviceChecker(Context context) {
		AppContext.bbposApi = EmvSwipeManager.getInstance(context);
		AppContext.bbposApi.setDeviceCallbacks(
				new DevicePluggedCallback() {
					@Override
					public void onDevicePlugged(int source) {
						if (source == 0) {
							AppLog.debug("BBPOS---BLUGin");
							handler.sendEmptyMessage(0);
						}
					}
				},
				new DeviceUnpluggedCallback() {
					@Override
					public void onDeviceUnplugged(int source) {
						if (source == 0) {
							AppLog.debug("BBPOS---BLUGOUT");
							handler.sendEmptyMessage(-1);
						}
					}
				}
			);
	}

	// digits without repetition
	private static String randomDigits(int bitNum) {
		char[] result = null;
		int r = 0;
		// Only ten distinct decimal digits exist, so larger counts are refused rather than drawing
		// forever in the loop below.
		if (bitNum < 1 || bitNum > 10) {
			throw new IllegalArgumentException("cannot random " + bitNum+ " bit number");
		}
		Random ran = new SecureRandom();
		// A single digit needs no repetition check.
		if (bitNum == 1) {
			return String.valueOf(ran.nextInt(10));
		}
		// bitField holds one bit per digit already used: drawing r = 3 gives t = 1 << 3 = 8, and a
		// later 3 finds bit 8 set and draws again until an unused digit comes up.
		int bitField = 0;
		result = new char[bitNum];
		for (int i = 0; i < result.length; i++) {
			while (true) {
				int t = 1 << (r = ran.nextInt(10));
				if ((bitField & t) == 0) {
					bitField |= t;
					break;
				}
			}
			result[i] = (char) ('0' + r);
		}
		return new String(result);
	}

	/**
	 * Builds a 24-character id from two runs of eight distinct random digits (digits may repeat
	 * between the runs), followed by the first and last four characters of the serial that
	 * checkSerial just saved. For example, serial ABCD5678WXYZ adds ABCD and WXYZ.
	 */
	private void createUuid() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < 2; i++) {
				sb.append(randomDigits(8));
			}
			// A serial shorter than four characters makes substring throw; the catch then stores
			// an empty id and reports code 302.
			String sn = AppContext.getSerialNumber();
			String temp1 = sn.substring(0, 4);
			String temp2 = sn.substring(sn.length() - 4, sn.length());
			sb.append(temp1);
			sb.append(temp2);
			AppContext.saveUuid(activity, new String(sb));
			handler.sendEmptyMessage(30);
		} catch (Exception e) {
			AppLog.debug("createUUID--ERRR");
			AppContext.saveUuid(activity, "");
			MessageSender.sendMessage(handler, 302);
		}
		AppLog.debug("createUUID--" + sb);
	}

	/**
	 * Chooses between plain success and re-initialization. Init is needed when the key serial
	 * differs from the stored one, or none is stored, which also clears the old device session. It
	 * is also needed when the serial matches but no login flag is set.
	 */
	private void checkSerial(String sn) {
		boolean needInit = false;
		if (!"".equals(AppContext.getSerialNumber()) && AppContext.getSerialNumber().equals(sn)) {
			if (!AppContext.isLoggedInFlag()) {
				needInit = true;
			}
		} else {
			AppContext.clearDeviceSession(activity, false);
			needInit = true;
		}
		AppLog.debug("needInit--------" + needInit);
		// The init path stores the new serial and builds a fresh id, leading to code 30 or 302;
		// otherwise code 10 reports success.
		if (needInit) {
			AppContext.saveSerialNumber(activity, sn);
			createUuid(); // 生成uuid
		} else {
			MessageSender.sendMessage(handler, 10);
		}
	}

	/**
	 * Asks the reader for its details on a worker thread; results reach the UI only through
	 * Handler messages.
	 */
	private void readBbposKsn() {
		new Thread() {
			@Override
			public void run() {
				AppContext.bbposApi.getDeviceInfo(new DeviceInfoCallback() {
					@Override
					public void onDeviceInfo(int status,Hashtable<String, String> bbposTerminalMesage) {
						// A non-zero status posts nothing, so the dialog stays on its checking
						// view.
						if (status == 0) {
							String pinKsn;
							if (bbposTerminalMesage.get("pinKsn") == null) {
								pinKsn = "";
							} else {
								pinKsn = bbposTerminalMesage.get("pinKsn");
							}
							// Only the first 12 characters of the key serial are used: a
							// 20-character value keeps characters 0 to 11, and shorter values pass
							// through unchanged.
							if(pinKsn.length()>12){
								pinKsn=pinKsn.substring(0, 12);
							}
							// While binding, the serial goes to the binding screen by broadcast
							// and the check reports success without comparing it to the stored
							// one.
							if(AppContext.bindingDevice){
								AppLog.debug("pinKsn----BBPOS---bind-" + bbposTerminalMesage.get("pinKsn"));
								Intent s=new Intent();
								s.putExtra("g-s",pinKsn);
								s.setAction("check_ok_action");
								activity.sendBroadcast(s);
								MessageSender.sendMessage(handler, 10);
							}else{
								AppLog.debug("pinKsn----BBPOS----" + bbposTerminalMesage.get("pinKsn"));
								checkSerial(pinKsn);
							}
						}
					}
				});
			}
		}.start();

	}

	/**
	 * Removes only queued -100 dismissals; other pending codes stay queued.
	 */
	private void cancelDelayedCheck() {
		handler.removeMessages(-100);
	}

	/**
	 * Resets and closes a visible dialog, then drops it so later Handler messages skip dialog
	 * work.
	 */
	public void stop() {
		if(dialog!=null&&dialog.isShowing()) {
			dialog.showChecking();
		}
		dialog = null;
		dialogShowing = false;
	}

	/**
	 * A new dialog for each bound activity, since a Dialog is tied to the context it was built
	 * with.
	 */
	public void bindActivity(Activity activity) {
		this.activity = activity;
		dialog = new CheckDialog(activity, R.style.check_device_dialog);
		dialogShowing = true;
	}
	
	/**
	 * Its views exist only after onCreate, which runs on the first show. Every show method checks
	 * isShowing first, so a call made while the dialog is hidden does nothing.
	 */
	private class CheckDialog extends Dialog{
		
		private RelativeLayout layoutChecking;
		private RelativeLayout layoutResult;
		private Context context;
		
		private ImageView imageStatus;
		private TextView labelResult;
		
		public CheckDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}
		
		public void showSuccess() {
			if(isShowing()) {
				layoutChecking.setVisibility(View.GONE);
				layoutResult.setVisibility(View.VISIBLE);
				labelResult.setText(R.string.check_device_success);
				imageStatus.setImageResource(R.drawable.success);
			}
		}
		
		public void showFailure(String errorMsg) {
			if(isShowing()) {
				layoutChecking.setVisibility(View.GONE);
				layoutResult.setVisibility(View.VISIBLE);
				labelResult.setText(errorMsg);
				imageStatus.setImageResource(R.drawable.wrong);
			}
		}
		
		/**
		 * Restores the checking view for next time and cancels the dialog; this is how codes -1
		 * and -100 close it.
		 */
		public void showChecking() {
			if(isShowing()) {
				layoutChecking.setVisibility(View.VISIBLE);
				layoutResult.setVisibility(View.GONE);
				cancel();
			}
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.check_device_dialog);
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.alpha = 1.0f;
			getWindow().setAttributes(layoutParams);
			((ImageView)findViewById(R.id.dialog_title_image)).setImageResource(R.drawable.bbpos_face);
			
			layoutChecking = (RelativeLayout) findViewById(R.id.checking_layout);
			layoutResult = (RelativeLayout) findViewById(R.id.checked_result_layout);
			imageStatus = (ImageView) findViewById(R.id.checked_result_status);
			// Shown until showSuccess or showFailure sets the status icon.
			imageStatus.setImageResource(R.drawable.app_logo);
			labelResult = (TextView) findViewById(R.id.checked_result_label);
		}
	}
}
