/*
 * Reports the device's model, screen size, OS version, carrier and network type, together with the
 * customer number and app version, to the server. When the reply's resultCode is SUCCESS, it
 * records in AppContext that the phone info was uploaded. onHandleIntent builds the form map with
 * getCarrier and getNetworkType, posts it with the last link key and parses the reply with
 * JsonResponseParser. Errors are only logged, and the service stops itself at the end on every
 * path.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.DevStatcResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备机型信息停用适配统计服务
 * 
 * 
 */
public class DevStatcSrvc extends IntentService {

	public DevStatcSrvc() {
		super("DevStatcSrvc");
	}

	/**
	 * 获取网络的类型
	 */
	private String getNetworkType() {
		// Maps the active network to WIFI, to GPRS for any mobile connection, or to NULL when
		// there is no active network or its type is anything else.
		String netType;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			AppLog.error("DevStatcSrvc-0"+getString(R.string.no_net_conn));
			netType = "NULL";
		} else {

			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = "WIFI";
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = "GPRS";
			} else {
				netType = "NULL";
			}
		}
		return netType;
	}

	/**
	 * 获取运营商类型 01-中国移动 02-中国联通 03-中国电信 04-其他运营商
	 */
	public String getCarrier() {
		// Matches the leading five digits of the subscriber ID to a two‑digit code. A null
		// subscriber ID returns null, which goes into the request map as is. If reading the ID
		// throws, the generic catch in onHandleIntent logs it and nothing is sent.
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String operator = mTelephonyManager.getSubscriberId();
		String carrier = null;

		if (operator != null) {
			if (operator.startsWith("46000") || operator.startsWith("46002")) {
				// 中国移动
				carrier = "01";
			} else if (operator.startsWith("46001")) {
				// 中国联通
				carrier = "02";
			} else if (operator.startsWith("46003")) {
				// 中国电信
				carrier = "03";
			} else {
				carrier = "04";
			}
		}

		return carrier;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// 设备识别码
			map.put("externalId", AppContext.getTfjDeviceUid());
			// 设备型号(当前手机品牌和型号)
			map.put("deviceModel", Build.MODEL);
			// 设备分辨率
			map.put("resolution", AppContext.getDeviceWidth() + "x"
					+ AppContext.getDeviceHeight());
			// 操作系统
			map.put("operSys", "android");
			// 操作系统版本
			map.put("osVersion", Build.VERSION.RELEASE);
			// 商户编号
			map.put("customerNo", AppContext.getCompanyName());

			// 运营商 01-中国移动 02-中国联通 03-中国电信 04-其他运营商
			map.put("carrier", getCarrier());
			// 手机网络类型
			map.put("networkType", getNetworkType());
			// app客户端版本

			map.put("versionCode", AppContext.appVersionName);
			String rev = HttpUtil.post(map,
					AppContext.getLastLinkKey(),
					"https://app.pay-service.example/customerapp/cfg/setphoneinfo");
			DevStatcResult result = JsonResponseParser.parseDevStatc(rev);
			AppLog.debug("result:" + result.resultCode + ",errMsg:"
					+ result.errMsg);
			// Only the exact string SUCCESS sets the flag; any other result code is just logged
			// above.
			if ("SUCCESS".equals(result.resultCode)) {
				// 上报成功后记录标志
				AppContext.setPhoneInfoUploaded(this, true);
			}
		} catch (WSError err) {
			// Error code 803 is turned into a message through appRouter with the LT category
			// before logging; other codes log the raw error.
			if (err.getErrCode() == 803) {
				AppLog.debug("app update :" + AppContext.appRouter.getErrorMessage(err.getMessage(),
						ErrorCategory.LT));
			} else {
				AppLog.debug("app update :" + err.toString());
			}
		} catch (Exception e) {
			AppLog.error("final err,", e);
		}
		// Runs after both catch blocks, so the service stops whether the report succeeded or
		// failed.
		stopSelf();
	}
}
