/*
 * Reacts to system and app broadcasts by restarting the background push service or by showing
 * pushed messages. Boot and unlock go through startBackService, which loads the server host and
 * port into PushConfig and builds an SSLContext for BackService before starting it. The destroy
 * action starts the service directly, without that setup. Message broadcasts raise a toast and a
 * notification that opens the launcher activity.
 */
package com.dornenex.push.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import com.dornenex.push.notification.NotificationHelper;
import com.dornenex.push.service.BackService;
import com.dornenex.push.socket.PushConfig;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class BootReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
			System.out.println("手机开机了....");
			// Clears any pending online state on boot before the service restarts.
			BackService.loginStanza.pendingOnline = null;
			startBackService(context);
		}
		if("android.intent.action.USER_PRESENT".equals(intent.getAction())){
			System.out.println("手机解锁了....");
			startBackService(context);
		}
		if ("com.dornenex.senmsg.destroy".equals(intent.getAction())) {
			System.out.println("别找了 进来了 ！！！！！！-------   notifycation");
			Intent service = new Intent(context,BackService.class);
			context.startService(service);
		}
		if (intent.getAction().equals("org.feng.message_ACTION")) {
			String message = intent.getStringExtra("message");
			System.out.println("推送来了消息外部");
			System.out.println(message);
			Toast.makeText(context, "来消息了", Toast.LENGTH_SHORT).show();
			Intent mainIntent = new Intent();
			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// These flags let the launcher activity start in a new task from outside an activity.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			NotificationHelper.showNotification(context, mainIntent, message);
		} else if (intent.getAction().equals("org.feng.heart_beat_ACTION")) {
			System.out.println("正常心跳外部");
		}
	}


	private void startBackService(Context context){
		try{
			  // Host and port fall back to an empty string and 0 when "ipconfig" has never been
			  // written.
			  SharedPreferences pref=context.getSharedPreferences("ipconfig",Context.MODE_PRIVATE);
				PushConfig.serverHost=pref.getString("socketip", "");
				PushConfig.serverPort=pref.getInt("socketport", 0);
			  KeyStore trustStore = KeyStore.getInstance("BKS");

				InputStream trustStoreStream = context.getAssets().open("cChat.bks");
				// The asset is read as a BKS trust store, with PushConfig.clientName as its
				// password.
				trustStore.load(trustStoreStream, PushConfig.clientName);
				TrustManagerFactory trustManagerFactory = null;

				trustManagerFactory = TrustManagerFactory.getInstance("X509");
				trustManagerFactory.init(trustStore);

				SSLContext ssl = SSLContext.getInstance("SSL");
				TrustManager[ ] manger=trustManagerFactory.getTrustManagers();
				// Null key managers mean the context presents no client certificate, so only
				// server trust comes from the store.
				ssl.init(null,manger,null);
				// The context must be stored before startService so the service can find it; any
				// exception above skips the start entirely.
				BackService.sslContext=ssl;
			//启动后台socket服务
			System.out.println("服务被重启了....");
			Intent service = new Intent(context, BackService.class);
			System.out.println("服务被重启了...1111.");
				context.startService(service);
			System.out.println("服务被重启了..2222..");
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	private static ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			System.out.println("心跳服务连接断开");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			System.out.println("心跳服务连接成功");
		}
	};

}
