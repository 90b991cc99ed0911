/*
 * Checks the server for a newer app version and acts on the reply. A forced update, or an optional
 * one without Wi‑Fi, opens UIAppUpdate2 with the download URL. An optional update on Wi‑Fi is
 * downloaded in the background, and the installer starts once the APK's package name and signature
 * match this app. onHandleIntent runs on the IntentService worker thread: it deletes any leftover
 * APK, posts the version request, and handleUpdateResult stores the URL in downloadUrl for
 * DownloadThread to read. ConnectionChangeReceiver stands apart and only records Wi‑Fi state in
 * AppContext.wifiState.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.AppUpdateResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.ui.UIAppUpdate2;
import com.jalsafen.zyt.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * App升级检查的服务
 * 
 */
public class AppServiceUpdate2 extends IntentService {

	/**
	 * Written by DownloadThread and read by installApk; true only after the copy loop ends without
	 * throwing, and set back to false when the signature check rejects the file.
	 */
	private boolean downloadSucceeded = false;
	/**
	 * Set by handleUpdateResult before the download thread starts, so the thread fetches the URL
	 * from the latest check.
	 */
	private String downloadUrl = "";

	
	public AppServiceUpdate2() {
		super("AppServiceUpdate2");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Removing the previous APK first keeps a file left by an earlier run from being installed
		// by this one.
		deleteDownloadedFile();
		checkUpdate();
	}

	/**
	 * Posts the app and platform fields as a form map with the stored login value, parses the
	 * reply into AppUpdateResult and hands it on; a WSError is only logged, so a failed check
	 * leaves the stored check time unchanged.
	 */
	private void checkUpdate() {
		Map<String, String> map = new HashMap<String, String>();
		// 支付平台编号
		map.put("customerNo", AppContext.getCompanyName());

		//app渠道
		map.put("appType", AppContext.getAppNotice());
		// 终端操作系统
		map.put("osType", "Android");
		// app版本
		map.put("appVersion", AppContext.appVersionName);
		// 设备识别码
		map.put("externalId", "");
		// 运营商
		map.put("carrier", "");
		// 手机型号
		map.put("deviceModel", "");
		// 手机网络类型
		map.put("networkType", "");
		// 操作系统版本
		map.put("osVersion", "");
		// 手机分辨率
		map.put("resolution", "");
		String rev = "";
		try {
			rev = HttpUtil.post(map, AppContext.getLkValue(),
					"https://app.pay-service.example/customerapp/appversion/getVersion");
			AppUpdateResult result = JsonResponseParser.parseAppUpdate(rev);
			AppLog.debug("--------------" + result.updateType + result.updateUrl);
			// 处理更新
			handleUpdateResult(result);
		} catch (WSError err) {
			AppLog.error("checkUpdate--err==" + err);
		}
	}

	/**
	 * updateType is turned into a string by prefixing an empty string, so the comparison works
	 * whatever its declared type. 2 resets the stored check time to 0 and forces the update; 1
	 * (optional update) and 0 (no update) both stamp the current time. Any other value stores the
	 * URL but prompts nothing.
	 */
	private void handleUpdateResult(AppUpdateResult result) {
		downloadUrl = result.updateUrl;
		if ("2".equals("" + result.updateType)) {
			AppContext.setLastUpdateCheckTime(this, Long.valueOf(0));
			promptUpdate(true, result.updateUrl);
		} else if ("1".equals("" + result.updateType)) {

			AppContext.setLastUpdateCheckTime(this, Long.valueOf(System.currentTimeMillis()));
			promptUpdate(false, result.updateUrl);
		} else if ("0".equals("" + result.updateType)) {
			AppContext.setLastUpdateCheckTime(this, Long.valueOf(System.currentTimeMillis()));
			AppLog.debug("no update,time:" + CommonUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		}
	}

	/**
	 * 
	 * @param forceUpdate
	 *            是否需要强制升级
	 */
	private void promptUpdate(boolean forceUpdate, String url) {

		// The sleep blocks only this service's worker thread; if it is interrupted, the wait just
		// ends early.
		try {
			// 延迟3秒后再处理升级
			Thread.sleep(3 * 1000);
		} catch (InterruptedException e) {
		}

		// The forced path and the non‑Wi‑Fi optional path both launch UIAppUpdate2 with URL and
		// isForce extras; FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
		// service context.
		if (forceUpdate) {
			Intent intent = new Intent();
			intent.putExtra("URL", url);
			intent.putExtra("isForce", forceUpdate);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, UIAppUpdate2.class);
			startActivity(intent);
			stopSelf();
		} else {
			// On Wi‑Fi the optional update downloads on a new thread kept in the static downloader
			// field, and onHandleIntent returns while that thread keeps running.
			if (isWifiConnected()) {
				downloader = new DownloadThread();
				downloader.start();
			} else {
				// 弹窗updateDialog提示
				Intent intent = new Intent();
				intent.putExtra("URL", url);
				intent.putExtra("isForce", forceUpdate);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(this, UIAppUpdate2.class);
				startActivity(intent);
				stopSelf();//---关闭服务
			}
		}
	}

	/**
	 * Holds the most recently started download thread; being static, it is shared by every
	 * instance of the service.
	 */
	public static DownloadThread downloader;

	/** 安装新的版本 **/
	private void installApk() {
		// Does nothing unless the APK file exists and the download completed. A file that fails
		// isSignedLikeThisApp is deleted and downloadSucceeded is reset. Otherwise the system
		// installer opens on a file URI and ActivityStack exits the app.
		File updateFile = new File(AppPaths.APK_PATH);
		if (!updateFile.exists()) {
			return;
		}
		if (downloadSucceeded) {
			if (!isSignedLikeThisApp(updateFile)) {
				AppLog.error("installApk--package or signature mismatch");
				downloadSucceeded = false;
				deleteDownloadedFile();
				return;
			}
			// 安装APK
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + updateFile.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);
			ActivityStack.getInstance().exitApp();
		}
	}

	/** 检查下载的APK与当前应用包名及签名一致 **/
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 获取缓存文件夹下的文件 **/
	private File getDownloadFile() {
		// Creates APP_UPDATE_DIR first so that FileOutputStream can create the APK file inside it.
		File file = new File(AppPaths.APP_UPDATE_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(AppPaths.APK_PATH);

	}

	/**
	 * 检查当前是否Wifi处于连接状态
	 * 
	 */
	private boolean isWifiConnected() {
		// True only when the active network is of Wi‑Fi type; with no active network the result is
		// false.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	private void deleteDownloadedFile() {
		File updateFile = new File(AppPaths.APK_PATH);
		if (updateFile.exists()) {
			updateFile.delete();
		}
	}

	/**
	 * Streams downloadUrl into the APK file in 1 KB reads until end of stream or until count
	 * reaches the reported length. It then marks success and calls installApk. Any exception
	 * clears success and deletes the partial file, and both streams are closed in finally on every
	 * path.
	 */
	class DownloadThread extends Thread {

		@Override
		public void run() {
			super.run();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				try {
					AppLog.debug("downUrl-----==" + downloadUrl);
					URL URL = new URL(downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) URL
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					is = conn.getInputStream();
					fos = new FileOutputStream(getDownloadFile());
					int count = 0;
					byte[] buf = new byte[1024];
					do {
						int numread = is.read(buf);
						if (numread == -1) {
							break;
						}
						count += numread;
						// Used only for the log line: 51200 of 204800 bytes gives
						// (51200/204800)*100 = 25.
						int progress = (int) (((float) count / length) * 100);
						AppLog.debug("progress---" + progress);
						fos.write(buf, 0, numread);
						// When the server sends no length, getContentLength returns -1, count
						// never equals it, and the loop ends at end of stream instead.
						if (count == length) {
							break;
						}
					} while (true);
					downloadSucceeded = true;
					installApk();
					fos.flush();
					is.close();
					fos.close();
				} catch (Exception e) {
					downloadSucceeded = false;
					AppLog.debug("downloadThread-1111-ERR==" + e);
					deleteDownloadedFile();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
					}
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				downloadSucceeded = false;
				AppLog.debug("downloadThread--ERR==" + e);
			}
		}
	}

	/**
	 * Stores Wi‑Fi state as a string: "2" when the Wi‑Fi network is connected, "1" otherwise,
	 * including when the device reports no Wi‑Fi network info.
	 */
	public static class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			AppLog.debug("网络状态发生了改变－－－－－－－－－－－" + (netInfo != null && netInfo.isConnected()));
			if (netInfo != null && netInfo.isConnected()) {
				// Wifi有效
				AppContext.wifiState = "2";
			} else {
				// Wifi无效
				AppContext.wifiState = "1";
			}
		}
	}

}
