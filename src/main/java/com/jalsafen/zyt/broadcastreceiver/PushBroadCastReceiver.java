/*
 * Handles the push-body broadcast by reading the message text from the BDMSG bundle extra. If
 * AppContext.isLsFlag() is set, it opens UIPushMsg with that text in the "push" extra.
 */
package com.jalsafen.zyt.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalsafen.utils.AppLog;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UIPushMsg;

/**
 * 推送信息接收广播。
 */
public class PushBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.debug("PushBroadCastReceiver---action==" + action);
		Bundle bundler = intent.getBundleExtra("BDMSG");
		Intent i;
		String mssateg;
		mssateg = bundler.getString("MSG");
		if ("com.dornenex.pushmsg.body".equals(action)) {
			AppLog.debug("PushBroadCastReceiver-------"
					+ intent.getBundleExtra("BDMSG").getString("MSG"));
			if (!TextUtils.isEmpty(action)) {
				if (AppContext.isLsFlag()) {
					i = new Intent(context, UIPushMsg.class);
					// A receiver's context is not an activity, so starting an activity from it
					// needs the new-task flag.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("push", mssateg);
					context.startActivity(i);
				}

			}
		}
	}
}
