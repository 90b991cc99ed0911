/*
 * Handles JPush broadcasts for the app. It saves a changed registration ID, shows custom messages
 * as a local notification and marks received notifications. When a notification is opened, it
 * clears the tray, finishes all activities and routes either to login or to a screen chosen from
 * the notification's JSON extras. onReceive dispatches on the intent action; on the opened path it
 * fills msgGroup, url, messageId and modelGroup from the extras, then picks the activity by
 * msgGroup. Other actions are only logged.
 */
package com.jalsafen.zyt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.tendcloud.tenddata.TCAgent;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.component.ActivityHelper;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.UIWebShow;
import com.jalsafen.zyt.ui.msgcenter.UIMsgCenterJieSuan;
import com.jalsafen.zyt.ui.msgcenter.UIMsgCenterTie;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushRecver extends BroadcastReceiver {

	/**
	 * When the extras are empty or fail to parse these fields are not reassigned, so on a fresh
	 * receiver msgGroup stays null and no screen is opened.
	 */
	private String msgGroup;// TTF_JS TTF_TE BROAD_CALL MODEL_CALL
							// ACTIVITY_CALL
	private String url;
	private String messageId;
	private String modelGroup;

	/**
	 * Builds a debug dump of all extras, reading the notification ID as an int and the
	 * connection‑change flag as a boolean to match how those keys are stored; every other key is
	 * read as a string.
	 */
	private static String bundleToString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key
					.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key
					.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		AppLog.debug("[MyReceiver] onReceive - " + intent.getAction()
				+ ", extras: " + bundleToString(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			AppLog.debug("[MyReceiver] 接收Registration Id : " + regId);
			// 本地存的和 jpush id 一样就不存了
			if (!TextUtils.isEmpty(regId)) {
				if (!regId.equals(AppContext.getJriValue())) {
					AppContext.setJriValue(context, regId);
				}
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			AppLog.debug("[MyReceiver] 接收到推送下来的自定义消息: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			showNotification(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {

			ActivityHelper.markNotification(context, Integer.parseInt("1"));
			String title = bundle
					.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			AppLog.debug("[MyReceiver] 用户点击打开了通知");
			// The open is reported to JPush with the message ID, and the tray is cleared and
			// activities finished, before any screen is started below.
			JPushInterface.reportNotificationOpened(context,
					bundle.getString(JPushInterface.EXTRA_MSG_ID));
			// 通知栏消息（接收到后）点击打开自动清除。。。。
			JPushInterface.clearAllNotifications(context);
			// -----将所有打开了的Activity 都finish-----
			ActivityHelper.finishAllActivities(context);

			// 未登陆进入登录页

			if (!AppContext.isLsFlag()) {

				AppLog.debug("UINavi.isForeground5:" + UINavi.visible);

				// When isLsFlag is false the notification's extras are ignored and only the login
				// screen opens, with CLEAR_TOP.
				Intent skipToActivity = new Intent(context, UILogin.class);
				skipToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(skipToActivity);

			} else {
				String content = bundle.getString(JPushInterface.EXTRA_EXTRA);
				String title = bundle.getString(JPushInterface.EXTRA_TITLE);
				AppLog.error("extras" + content);
				Intent skipToActivity = null;
				// 判断跳转
				try {
					// Only a non‑empty JSON object updates the routing fields; a parse error is
					// logged and routing goes on with whatever values the fields already hold.
					if (!TextUtils.isEmpty(content)) {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject != null && (jsonObject.length() > 0)) {
							msgGroup = (String) jsonObject.opt("msgGroup");
							url = (String) jsonObject.opt("url");
							messageId = (String) jsonObject.opt("messageId");
							modelGroup = (String) jsonObject
									.opt("modelGroup");

							AppLog.error("modelGroup" + modelGroup);
						}
					}
				} catch (JSONException e) {
					AppLog.error("推送消息json解析出错");
				}

				// msgGroup picks the target. TTF_JS and TTF_TE open the two message‑center
				// screens; BROAD_CALL and ACTIVITY_CALL open UIWebShow on the pushed url, each
				// with its own title. MODEL_CALL opens UINavi only when modelGroup is HOME, and a
				// null or unknown group opens nothing. Each branch records a TCAgent event first.
				if ("TTF_JS".equals(msgGroup)) {
					TCAgent.onEvent(context, "消息中心", "结算提醒");
					skipToActivity = new Intent(context,
							UIMsgCenterJieSuan.class);
					skipToActivity.putExtra("isNotification", true);
					skipToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(skipToActivity);

				} else if ("TTF_TE".equals(msgGroup)) {
					TCAgent.onEvent(context, "消息中心", "提额提醒");
					skipToActivity = new Intent(context, UIMsgCenterTie.class);
					skipToActivity.putExtra("isNotification", true);
					skipToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(skipToActivity);

				} else if ("BROAD_CALL".equals(msgGroup)) {
					TCAgent.onEvent(context, "消息中心", "公告通知");
					skipToActivity = new Intent(context, UIWebShow.class);
					skipToActivity.putExtra("title", "公告详情");// title
					skipToActivity.putExtra("url", url);// 链接
					skipToActivity.putExtra("type", "msgcenter");// 类型
					skipToActivity.putExtra("isNotification", true);
					skipToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(skipToActivity);

				} else if ("MODEL_CALL".equals(msgGroup)) {

					TCAgent.onEvent(context, "消息中心", "模块通知");
					if ("HOME".equals(modelGroup)) {
						skipToActivity = new Intent(context, UINavi.class);
						// Copies the whole push bundle, so UINavi receives the raw JPush extras.
						skipToActivity.putExtras(bundle);
						skipToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(skipToActivity);
					}
				} else if ("ACTIVITY_CALL".equals(msgGroup)) {
					TCAgent.onEvent(context, "消息中心", "活动通知");
					skipToActivity = new Intent(context, UIWebShow.class);
					skipToActivity.putExtra("title", "活动通知");// title
					skipToActivity.putExtra("url", url);// 链接
					skipToActivity.putExtra("type", "msgcenter");// 类型
					skipToActivity.putExtra("isNotification", true);
					skipToActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(skipToActivity);
				}

			}

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			AppLog.debug("[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			AppLog.debug("[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			AppLog.debug("[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 自定义消息以通知形式显示
	private void showNotification(Context context, Bundle bundle) {
		// Shows the custom message as a big‑text notification: the message text becomes the title
		// and the JSON extras string the expanded body. The fixed ID of 1 makes each new custom
		// message replace the previous one rather than stack.
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String notifyContent = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String BigContentTitle = bundle.getString(JPushInterface.EXTRA_EXTRA);
		NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(
				context);
		NotificationCompat.BigTextStyle mStyle = new NotificationCompat.BigTextStyle();
		// ---- 大风格通知
		mStyle.bigText(BigContentTitle);
		mBuilder3.setStyle(mStyle);
		// 至少通知一次显示小图标
		mBuilder3.setSmallIcon(R.drawable.app_icon_small).setContentTitle(
				notifyContent);
		// DEFAULT_ALL already includes lights, vibration and sound, so the combined flags equal
		// DEFAULT_ALL.
		mBuilder3.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_SOUND
				| Notification.DEFAULT_ALL);
		int notifyId = 1;
		nm.notify(notifyId, mBuilder3.build());
	}

}
