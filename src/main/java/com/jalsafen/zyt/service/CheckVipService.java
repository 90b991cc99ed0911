/*
 * Asks a member service whether the logged‑in customer is a VIP and stores the answer in
 * AppContext. Without a network it only shows a toast. Otherwise it posts the customer, device,
 * operator and login fields, then sorts the raw reply by the text it contains. A successful
 * reply's busData supplies the VIP content and an isVip code of S, Y or N, saved as the VIP type.
 * Error and failure replies are only logged, and any exception ends in one generic log line.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckVipService extends IntentService {

	public CheckVipService() {
		super("AppServiceUpdate");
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
		System.out
				.println("---------------------------- onHandleIntent");
		if (!CommonUtils.isNetworkAvailable(CheckVipService.this)) {
			Toast.makeText(CheckVipService.this,
					getString(R.string.network_not_connected),
					Toast.LENGTH_LONG).show();
		} else {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// 用户号
				map.put("customerNo", AppContext.getCompanyName());
				// 手机串号
				map.put("phoneMAC", AppContext.getTfjDeviceUid());
				// 操作员
				map.put("operatorCode", AppContext.getOcValue());
				// 登录token
				map.put("loginKey", AppContext.getLkValue());

				AppLog.debug(
						"检测是否Vip------");
				// The login token travels in the map as loginKey, and the second HttpUtil.post
				// argument is empty.
				String rev = HttpUtil.post(
						map, "", "https://v.pay-member.example/mes/excellentCustomer/checkCustomer");
				System.out.println("---------------------------- rev :" + rev);
				AppLog.debug("Json-response--返回值--" + rev);
				JSONObject json;

				// The reply is parsed before the checks below, so a reply that isn't JSON throws
				// and shows up only as the generic exception log.
				json = new JSONObject(rev);

				// Branches on substrings of the raw text, so a reply containing errCode is handled
				// as an error even if it also contains success; the 23 and E0 branches take no
				// action.
				if (rev.trim().contains("errCode")) {
					AppLog.error("登录超时");
					String errCode = json.optString("errCode");
					String errMsg = json.optString("errMsg");
					if (TextUtils.equals(errCode, "23")) {
					} else if (TextUtils.equals(errCode, "E0")) {
					}
				} else if (rev.trim().contains("success")) {

					String success = json.optString("success");
					// 检测成功
					if (TextUtils.equals(success, "true")) {

						String busData = json.optString("busData");
						JSONObject jsonObj = new JSONObject(busData);
						// isVip 取值 S / Y / N
						String isVip = jsonObj.optString("isVip");
						String content = jsonObj.optString("content");
						// The content is saved before isVip is examined, so it is stored even when
						// isVip is none of S, Y or N; in that case the stored VIP type keeps its
						// old value.
						AppContext.setVipContent(CheckVipService.this, content);

						if (TextUtils.equals(isVip, "S")) {
							System.out
									.println("---------------------------- S :");
							AppContext.setVipType(CheckVipService.this, "S");
						} else if (TextUtils.equals(isVip, "Y")) {
							System.out
									.println("---------------------------- Y :");
							AppContext.setVipType(CheckVipService.this, "Y");
						} else if (TextUtils.equals(isVip, "N")) {
							System.out
									.println("---------------------------- N :");
							AppContext.setVipType(CheckVipService.this, "N");
						}

					} else // 检测失败
					if (TextUtils.equals(success, "false")) {
						AppLog.error("检测失败");
						String reason = json.optString("reason");
					}
				} else {
					AppLog.error("检测返回其他字符串");
				}

			} catch (Exception e) {
				AppLog.error("检测异常");
			}
		}
	}

}
