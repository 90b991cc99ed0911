/*
 * Acts as the splash screen: it prepares stored app state and moves on after 1.5 seconds. onCreate
 * starts a background status request, asks for permissions, records the device id and screen size,
 * and starts the update and statistics services when their stored timestamps are old enough. It
 * then refreshes or reloads the cached error-message map and creates the storage directories.
 * Background threads report to messageHandler with what values 32, 14193 and 14194. navigateToNext
 * picks the first-use, main or login screen and finishes the splash; onDestroy drops pending
 * messages and nulls the handler.
 */
package com.jalsafen.zyt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.TXShowResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.component.ActivityHelper;
import com.jalsafen.zyt.service.AppServiceUpdate2;
import com.jalsafen.zyt.service.ME11StatisticService;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.DeviceIdentifier;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.util.PermissionHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 启动页面
 */
public class UIAppStart extends Activity {

	// 处理消息
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 32 comes only from a WSError in requestTransCode. The login flag is cleared only
			// when the code is 33 and the message is "E0".
			switch (msg.what) {
			case 32:
				WSError err = (WSError) msg.obj;
				if (err != null && err.getErrCode() == 33 && "E0".equals(err.getMessage())) {
					CommonUtils.showMessage(UIAppStart.this, "\u767b\u5f55\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
					AppContext.setLsFlag(UIAppStart.this, false);
				}
				break;

			case 14193:
				TXShowResult result = (TXShowResult) msg.obj;
				if (result != null) {
					// "00" stores the flag and "E0" only shows a message; any other result code is
					// ignored.
					if ("00".equals(result.resultCode)) {
						AppContext.setTxShowFlag(UIAppStart.this, result.flag);
					} else if ("E0".equals(result.resultCode)) {
						// 失败登录过期处理
						CommonUtils.showMessage(UIAppStart.this, "\u767b\u5f55\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
					}
				}
				break;

			case 14194:
				AppLog.error("GET_TX_FAIL");
				break;

			}

		}

	};


	private void requestPermissions() {
		try {
			// The runtime request is made only from API 23 on. Because onCreate also calls
			// initDeviceAndScreen directly, a grant runs it a second time; the empty and zero
			// checks inside keep the repeat from recomputing the id or size.
			if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
				String [] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_PHONE_STATE};
				PermissionHelper.requestPermissions2(this, 3, permissions, new PermissionHelper.PermissionCallback() {
					@Override
					public void onGranted() {
						initDeviceAndScreen();
					}
					@Override
					public void onDenied() {
						CommonUtils.showMessage(UIAppStart.this, "\u8bf7\u5f00\u542f\u7535\u8bdd\u6743\u9650");
					}
				});
			}
		} catch (Exception e) {
			AppLog.error("apply permission exception" + e);
		}
	}

	private void ensureDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent directories.
			dir.mkdirs();
		}
	}

	private void navigateToNext() {
		if (AppContext.isFirstUse()) {
			startActivity(new Intent(UIAppStart.this, UIFirstUse.class));
		} else {
			if (AppContext.isLsFlag()) {
				startActivity(new Intent(UIAppStart.this, UINavi.class));
			} else {
				startActivity(new Intent(UIAppStart.this, UILogin.class));
			}
		}
		// Finishing takes the splash off the back stack, so back from the next screen does not
		// return here.
		finish();
	}

	private void initDeviceAndScreen(){
		// 获取设置设备唯一标识
		if ("".equals(AppContext.getTfjDeviceUid())) {
			String device_id = new DeviceIdentifier().deviceFingerprint(this);
			AppContext.setTfjDeviceUid(this, device_id);
		}

		// The screen is measured only when either stored dimension is 0.
		if (AppContext.getDeviceWidth() == 0 || AppContext.getDeviceHeight() == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			AppContext.setDeviceWidth(this, dm.widthPixels);
			AppContext.setDeviceHeight(this, dm.heightPixels);
		}

		// 获取包名
		String curPackageName = getPackageName();
		AppContext.setCurPackageName(this, curPackageName);
		AppLog.debug("heightPixels--=" + AppContext.getDeviceHeight() + "-------widthPixels=" + AppContext.getDeviceWidth());
	}

	private void requestTransCode() {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOcValue());
					params.put("lk", AppContext.getLastLinkKey());
					params.put("pm", AppContext.getTfjDeviceUid());
					// Unlike fetchTxStatus, this call passes an empty string as the second
					// argument.
					String ret = HttpUtil.post(params, "", "https://app.payment.example/mes/emc/c");
					AppLog.debug("creatTransCode---" + ret);
					//每次进来都解析一下errmsg
					AppContext.paramMap = JsonResponseParser.parseTransErrMsgs(ret);

					AppContext.saveTransErrMsgs(UIAppStart.this, ret);
					AppContext.setTransactionTime(UIAppStart.this, System.currentTimeMillis());
				} catch (WSError se) {
					// Only WSError reaches messageHandler; other exceptions are logged and
					// dropped.
					MessageSender.sendMessage(messageHandler, 32, se);
				} catch (Exception e) {
					AppLog.debug("get trans errmsg err ---" + e);//异常不做处理
				}
			}
		}.start();
	}

	private void fetchTxStatus() {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOcValue());
					params.put("lk", AppContext.getLkValue());
					params.put("pm", AppContext.getTfjDeviceUid());
					String ret = HttpUtil.post(params, AppContext.getLkValue(), "https://app.payment.example/mes/scc/os");
					TXShowResult result = JsonResponseParser.parseTxShow(ret);
					// The result may be null; the handler checks for that before using it.
					MessageSender.sendMessage(messageHandler, 14193, result);
				} catch (Exception e) {
					AppLog.error("GET_TX_FAIL--" + e);
					MessageSender.sendEmptyMessage(messageHandler, 14194);
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);


		JPushInterface.clearAllNotifications(this);
		ActivityHelper.init(this);
		ActivityStack.getInstance().register(this);
		fetchTxStatus();
		requestPermissions();
		// If the device setup throws, the permission message is shown only when no device id was
		// stored.
		try {
			initDeviceAndScreen();
		} catch (Exception e) {
			if (TextUtils.isEmpty(AppContext.getTfjDeviceUid())) {
				CommonUtils.showMessage(this, "\u8bf7\u5f00\u542f\u7535\u8bdd\u6743\u9650");
			}
		}


		// 执行自动更新检查
		Long invteral = System.currentTimeMillis() - AppContext.getAutValue();
		if(invteral > AppPaths.SIX_HOURS_MS) {
			startService(new Intent(this, AppServiceUpdate2.class));
		}else {
			AppLog.debug("dont execute update service! timelength=" + invteral+"ms.");
		}

		// 执行交易统计
		Long m = System.currentTimeMillis() - AppContext.getMsgSendStartTime();

		if(m >= AppPaths.TWELVE_HOURS_MS) {
			startService(new Intent(this, ME11StatisticService.class));
		}else {
			AppLog.debug("dont execute me11 statistic service! timelength=" + m+"ms.");
		}

		// 定时执行获取交易代码服务
		Long intervalTxCode = System.currentTimeMillis() - AppContext.getTransactionTime();

		// The request runs only for a user with the login flag set, and only when the cached data
		// is old enough. Otherwise the map is rebuilt from the stored text returned by
		// getTerminalEjectTime.
		if(intervalTxCode >= AppPaths.CACHE_EXPIRY_MS && AppContext.isLsFlag()) {	//未登陆的用户就不去调取getCode
			requestTransCode();
		}else {
			AppLog.debug("dont execute creatTransCode ! timelength=" + intervalTxCode+"ms.");
			try {
				if (AppContext.isLsFlag()) {
					AppContext.paramMap = JsonResponseParser.parseTransErrMsgs(AppContext.getTerminalEjectTime());
					AppLog.debug("TRANS  -- MAP----" + AppContext.paramMap);

				}

			} catch (WSError e) {
				// On a parse failure the error is only printed, and paramMap keeps whatever it
				// held before.
				e.printStackTrace();
			}
		}

		// Navigation is posted 1.5 seconds ahead, so the directory creation below still runs first
		// in this onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				navigateToNext();
			}
		}, 1500L);
		// 创建目录结构
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// When external storage is not mounted, only a message is shown and no directories are
			// created.
			CommonUtils.showMessage(UIAppStart.this, getString(R.string.sdcard_tips));
		} else {
			String ARRAY_PATH[] = new String[] { AppPaths.ROOT_DIR, AppPaths.RAISE_LIMIT_PIC_DIR, AppPaths.CCPB_CACHE_DIR, AppPaths.CACHE_DIR, AppPaths.APP_UPDATE_DIR, AppPaths.TPS_DIR, };
			for (String path : ARRAY_PATH) {
				ensureDirectory(path);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending worker results are removed so that none are handled after the activity is
		// destroyed.
		messageHandler.removeMessages(14194);
		messageHandler.removeMessages(14193);
		messageHandler.removeMessages(32);
		messageHandler = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}
}
