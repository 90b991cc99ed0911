/*
 * Runs the check sequence for an audio-port card reader through a shared controller. A plug-in
 * state opens the device and reads its serial. The checker then hands the serial to binding, sends
 * the user to initialization, or reads stored batch and trace numbers before reporting success.
 * Each device call runs on a new thread and reports back by posting message codes to one Handler,
 * which updates the AppContext connection flags and the status dialog. bindActivity must run
 * before the first plug-in, since the Handler and callbacks use the activity and dialog it sets,
 * and stop() closes the dialog and turns dialog work off.
 */
package com.jalsafen.zyt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.ListenDevListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.NewLandADControllerImpl;
import com.newland.controller.common.POSDetailInfo;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.ErrorCategory;

public class NewLandDeviceChecker {
	private Activity activity;
	/**
	 * Static, so every checker reuses one controller, created on first use by getController.
	 */
	private static NewLandADControllerImpl controller;
	private boolean dialogShowing = false;
	private CheckDeviceDialog dialog;
	
	/**
	 * On success the codes run 0, then open device, 155, read serial, 166, read batch data, and
	 * finally 10. Code 30 replaces 166 when initialization is needed, and binding goes from the
	 * serial read straight to 10. Most failing steps post -10.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: //device plugged in
				if(dialogShowing) {
					dialog.show();
				}
				openDevice();
				break;
			case 10: //check success
				AppLog.debug("debug-handle check success!");
				AppContext.deviceConnected = AppContext.flagAh = true; // flagAh: what the home page and binding read for the audio reader
				if(dialogShowing) {
					dialog.showSuccess();
					cancelDelayedCheck();
					handler.sendEmptyMessageDelayed(-100, 1000);
				}
				break;
			case -1: //device plug out
				AppLog.debug("debug-handle device_plugout");
				AppContext.deviceConnected = AppContext.flagAh = false; // flagAh: what the home page and binding read for the audio reader
				// Clears any queued dismissal and closes the dialog at once, instead of waiting
				// out a result delay.
				cancelDelayedCheck();
				handler.sendEmptyMessage(-100);
				break;
			case -10: //check fail
				AppContext.deviceConnected = AppContext.flagAh = false; // flagAh: what the home page and binding read for the audio reader
				if(dialogShowing) {
					dialog.showFailure(activity.getString(R.string.check_device_timeout, msg.obj));
					cancelDelayedCheck();
					// Failures stay on screen for three seconds, successes for one.
					handler.sendEmptyMessageDelayed(-100, 3000);
				}
				break;
			case -100: //reset and dismiss the dialog
				if(dialogShowing&&dialog!=null) {
					dialog.showChecking();
				}
				break;
			case 30://初始化
				AppLog.debug("debug-handle init");
				AppContext.deviceConnected = AppContext.flagAh = true; // flagAh: what the home page and binding read for the audio reader
				if(dialogShowing) {
					dialog.showSuccess();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(activity, InitializationME11.class);
							activity.startActivity(intent);
							if(dialog!=null) {
								dialog.showChecking();
							}
						}
					}, 1000);					
				}
				break;
			case -200:
				CommonUtils.showToast(activity, activity.getString(R.string.error_call_dev,msg.arg1));
				break;
			case 166:
				fetchUserData();
				break;
			case 155:
				readPosSn();
				break;
			}
		}
	};
	
	/**
	 * Stores the shared controller in AppContext and maps device states to codes. State 1000
	 * clears a queued dismissal and posts code 0 after 300 ms, 1002 posts -1, and any other state
	 * posts -10 with a T04-prefixed error text.
	 */
	public NewLandDeviceChecker(Context context) {
		AppContext.newlandAdController = getController(context);
		AppContext.newlandAdController.adListenDev(new ListenDevListener() {
			
			@Override
			public void setDeviceState(int state) {
				 AppLog.debug("DevListener State:" + state);
				 if(state==1000) {
					 AppLog.debug("debug-device_plugin delay 2 second");
					 cancelDelayedCheck();
					 MessageSender.sendMessageDelayed(handler, 0, 0, 3 * 100);
				 } else if(state==1002) {
					 AppLog.debug("debug-device_plugout");
					 MessageSender.sendMessage(handler, -1);
				 } else {
					 MessageSender.sendMessage(handler, -10, ":"+"T04#"+AppContext.appRouter.getErrorMessage(state, ErrorCategory.NL));
				 }
			}
		});
	}
	
	private NewLandADControllerImpl getController(Context context) {
		if(controller==null) {
			controller = NewLandADControllerImpl.getInstance(context);
		}
		return controller;
	}
	
	private void checkSerial(String sn) {
		// Starts true; only a stored serial equal to the read one, together with a set login flag,
		// skips initialization.
		boolean needInit = true;
		if(!"".equals(AppContext.getSerialNumber())&&AppContext.getSerialNumber().equals(sn)) {
			if(AppContext.isLoggedInFlag()) {
				needInit = false;
			}
		} else {
			// A serial that differs from the stored one, or an empty stored serial, clears the
			// saved device session.
			AppContext.clearDeviceSession(activity, false);
		}
		
		if(needInit) {
			AppContext.saveSerialNumber(activity, sn);
			handler.sendEmptyMessage(30);
		} else {
			// Already set up: read the batch and trace numbers after 300 ms instead.
			MessageSender.sendMessageDelayed(handler, 166, 0, 3 * 100);
		}
	}
	
	private void cancelDelayedCheck() {
		handler.removeMessages(-100);
	}
	
	private void openDevice() {
		new Thread() {
			@Override
			public void run() {
				try{
					AudioPortV100ConnParams UserPortParam = new AudioPortV100ConnParams();
					AppContext.newlandAdController.adOpenDevice(UserPortParam,new OpenDeviceListener() {
						@Override
						public void result(int statutCode) {
							AppLog.debug("OpenDeviceListener:" + statutCode);
							// Serial reading is posted 300 ms later as code 155, not called
							// directly from this callback.
							if(statutCode==0) {
								AppLog.debug("check pos ..open succ..start read sn");
								MessageSender.sendMessageDelayed(handler, 155, 0, 3 * 100);
							} else {
								// Status 1003 posts nothing, leaving the dialog on its checking
								// view.
								if(statutCode!=1003) {
									MessageSender.sendMessage(handler, -10, ":"+"T00#"+AppContext.appRouter.getErrorMessage(statutCode, ErrorCategory.NL));
								}
							}
						}
					});
				} catch(Exception e) {
					// An exception while opening shows a toast through code -200, except under one
					// configured connect style, where it stays silent.
					if(AppContext.getConnectStyle()!= DeviceModel.M1210) {
						MessageSender.sendMessage(handler, -200, ":"+"T01");
					}					
				}
			};
		}.start();
	}
	
	private void readPosSn() {
		new Thread() {
			@Override
			public void run() {
				AppContext.newlandAdController.adGetPosDetailInfo(new PosDetailInfoListener() {
					@Override
					public void result(POSDetailInfo posDetailInfo, int statutCode) {
						if(statutCode==0) {
							String sn = posDetailInfo.getCSN();
							AppLog.debug("check pos.. read sn:" + sn);
							// While binding, the serial goes to the binding screen by broadcast
							// and the check ends in success, without comparing or initializing.
							if(AppContext.bindingDevice){
								Intent s=new Intent();
								s.putExtra("g-s",sn);
								s.setAction("check_ok_action");
								activity.sendBroadcast(s);
								MessageSender.sendMessage(handler, 10);
								AppLog.debug("CheckDialog绑定检测sn:" + sn);
							} else {
								checkSerial(sn);
							}
						} else {
							MessageSender.sendMessage(handler, -10, ":"+"T02#"+AppContext.appRouter.getErrorMessage(statutCode, ErrorCategory.NL));
						}
					}
				});
			}
		}.start();
	}
	
	private void fetchUserData() {
		new Thread() {
			@Override
			public void run() {
				AppContext.newlandAdController.adFetchUserData(new FetchUserDataListener() {
					@Override
					public void result(String batchNoSystemNo, int statutCode) {
						if(statutCode==0) {
							AppLog.debug("check pos read batchNoSystemNo:" + batchNoSystemNo);
							// An empty reply falls back to a fixed twelve-digit default.
							if(TextUtils.isEmpty(batchNoSystemNo)) {
								batchNoSystemNo = "000001000001";
							}
							// The value is split at half its length. The default 000001000001
							// gives batchNo 000001 and traceNo 000001, and an odd length such as
							// 13 gives 6 and 7 characters.
							int ml = batchNoSystemNo.length()/2;
							AppContext.batchNo = batchNoSystemNo.substring(0, ml);
							AppContext.traceNo = batchNoSystemNo.substring(ml, batchNoSystemNo.length());
							MessageSender.sendMessage(handler, 10);
						} else {
							MessageSender.sendMessage(handler, -10, ":"+"T03#"+AppContext.appRouter.getErrorMessage(statutCode, ErrorCategory.NL));												
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Closes a visible dialog and drops it; later messages then skip dialog work but still update
	 * the flags.
	 */
	public void stop() {
		if(dialog!=null&&dialog.isShowing()) {
			dialog.showChecking();
		}
		dialog = null;
		dialogShowing = false;
	}

	/**
	 * Builds a fresh dialog for the given activity and turns dialog updates on.
	 */
	public void bindActivity(Activity activity) {
		this.activity = activity;
		dialog = new CheckDeviceDialog(activity, R.style.check_device_dialog);
		dialogShowing = true;
	}
	
/**
 * Status dialog whose shown success or failure is also recorded in AppContext; results that arrive
 * while the dialog is hidden are neither shown nor recorded.
 */
private class CheckDeviceDialog extends Dialog{
		
		private RelativeLayout layoutChecking;
		private RelativeLayout layoutResult;
		
		private ImageView imageStatus;
		private TextView labelResult;
		
		public CheckDeviceDialog(Context context, int theme) {
			super(context, theme);
		}
		
		public void showSuccess() {
			if(isShowing()) {
				layoutChecking.setVisibility(View.GONE);
				layoutResult.setVisibility(View.VISIBLE);
				labelResult.setText(R.string.check_device_success);
				imageStatus.setImageResource(R.drawable.success);
				AppContext.recordCheckSuccess(activity);
			}
		}
		
		public void showFailure(String errorMsg) {
			if(isShowing()) {
				layoutChecking.setVisibility(View.GONE);
				layoutResult.setVisibility(View.VISIBLE);
				labelResult.setText(errorMsg);
				imageStatus.setImageResource(R.drawable.wrong);
				AppContext.recordCheckFailure(activity);
			}
		}
		
		/**
		 * Resets to the checking view and cancels, so the next show starts from there.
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
			layoutChecking = (RelativeLayout) findViewById(R.id.checking_layout);
			layoutResult = (RelativeLayout) findViewById(R.id.checked_result_layout);
			imageStatus = (ImageView) findViewById(R.id.checked_result_status);
			labelResult = (TextView) findViewById(R.id.checked_result_label);
		}
	}
}
