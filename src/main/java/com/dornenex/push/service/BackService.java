/*
 * Keeps a TLS push connection alive as an Android foreground service. It opens the socket, logs in
 * with an XML stream header or a presence stanza, reads incoming packets on a ReceiveThread, shows
 * notifications for messages addressed to this user or app, and answers each with a receipt. Every
 * outgoing packet uses one frame: a four-byte length, an eight-byte CRC32 taken over the
 * ByteEncoder text of the payload's MD5 digest, then the UTF-8 payload. Most state is static and
 * shared between the main thread, the receive thread, reconnect threads and HTTP threads,
 * including the socket, its WeakReference, the token in the "TockenID" preferences and the
 * online/offline flags. A Handler-driven heartbeat and the connectivity receiver tear the link
 * down and start a ReconnectThread when the token is absent, a send fails or the network returns,
 * while notifyStatus reports online and offline status to an HTTP app server.
 */
package com.dornenex.push.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.dornenex.push.model.Stanza;
import com.dornenex.push.notification.NotificationHelper;
import com.dornenex.push.settings.store.PushSettings;
import com.dornenex.push.socket.PacketReader;
import com.dornenex.push.socket.PushConfig;
import com.dornenex.push.socket.XmlStanzaParser;
import com.base.app.util.ResourceLookup;
import util.codec.ByteEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BackService extends Service {

	/**
	 * Shared retry timer for notifyStatus; every call cancels the current one, so only the latest
	 * scheduled retry can stay active.
	 */
	private static Timer timer = new Timer();
	/**
	 * Single parse target reused for every incoming packet; ReceiveThread resets it before each
	 * XmlStanzaParser pass and onStartCommand resets it too, so it only ever holds the latest
	 * message.
	 */
	private static Stanza message = new Stanza();
	/**
	 * streamHeader is built in onStartCommand and is the login opening sent when no token is
	 * stored; presenceXml is rebuilt in connectSocket whenever a token exists.
	 */
	private static String streamHeader, presenceXml = "";
	/**
	 * Filled from the server's stream reply by parseStanza; whether its tokenId is empty decides
	 * in ReceiveThread if a reply still has to be searched for a token, and the network receiver
	 * clears it on loss of connectivity.
	 */
	public static Stanza loginStanza = new Stanza();
	private static final String initialSocketIp = PushConfig.serverHost;
	public static final int socketPort = PushConfig.serverPort;
	/**
	 * connectSocket only replaces this when it is null or closed, so an open socket is never
	 * replaced there.
	 */
	private static volatile SSLSocket socket;
	/**
	 * Weak handle through which sendXml, closeSocket and the heartbeat reach the current socket;
	 * connectSocket points it at each new socket.
	 */
	private static volatile WeakReference<SSLSocket> socketRef;
	public static volatile Context appContext;
	public static volatile boolean online;
	private static String packageName;
	static String username;
	/**
	 * Points at the "TockenID" preferences holding username, tockenId and packageNm;
	 * resolvePackageName and onStartCommand assign it, and connectSocket, notifyStatus and
	 * heartbeatTask read it with no null check, so one of them must have run first.
	 */
	private static SharedPreferences prefs;
	/**
	 * Single receive thread; connectSocket shuts down and replaces any earlier one for each new
	 * socket, and closeSocket clears it while it is still alive.
	 */
	private static ReceiveThread receiveThread;
	private DataOutputStream output, sendOutput, replyOutput;// 长连接服务器重发使用该流，发送消息使用sendOutput
	private volatile boolean heartbeatSent;
	public static volatile boolean networkAvailable;
	/**
	 * Updated by every successful sendXml; heartbeatTask sends a heartbeat only when 30000 ms have
	 * passed since this time, so regular traffic stands in for heartbeats.
	 */
	private static long lastSendTime = 0;
	private volatile static boolean pendingOnline, pendingOffline;// 处理在线下线状态
	private DataInputStream input;
	private InputStreamReader reader;
	public static boolean serviceRunning = false;
	/**
	 * Built once by initSslAndConnect and reused for every reconnect; it stays null after a setup
	 * error, so the next attempt tries again.
	 */
	public static volatile SSLContext sslContext;

	/**
	 * 在线、离线广播
	 */
	private static BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Offline and online broadcasts only raise flags; ReceiveThread turns them into HTTP
			// status reports at the top of its next loop pass, so a report waits until that thread
			// is running. On online the username is reloaded from preferences so later stanzas
			// carry the current user.
			String action = intent.getAction();
			if (action.equals("org.feng.message_ACTION")) {
			} else if (action.equals("org.feng.heart_beat_ACTION")) {
				System.out.println("正常心跳内部" + username);
			} else if (action.equals("lefu.pushserver.offline")) {
				System.out.println("用户退出");
				pendingOffline = true;
				online = false;
			} else if (action.equals("lefu.pushserver.online")) {
				System.out.println("用户登陆");
				pendingOnline = true;
				online = true;
				username = context.getSharedPreferences("TockenID", 0)
						.getString("username", "");
				System.out.println("username+++" + username);
			}
		}
	};

	// 处理返回的重连
	class ReconnectThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Runs SSL setup and connect off the calling thread, since it is started from the
				// Handler, the broadcast receivers and the receive thread; connection errors are
				// only logged, and a later heartbeat or connectivity change starts another
				// attempt.
				initSslAndConnect();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Stanza parseAttribute(String substring, String string,
			Stanza loginStanza) {

		// Only "id" (case-insensitive), "xmlns:stream" and "to" are stored; every other name from
		// parseStanza passes through unchanged. The id is also copied to PushSettings.cachedValue,
		// and the same Stanza that was passed in is returned.
		if (string.equalsIgnoreCase("id")) { // tocken
			loginStanza.setId(extractAttribute(substring, string));// 解析出来tockenid
			PushSettings.cachedValue = loginStanza.getId();
			System.out.println(loginStanza.getId() + "idddd");
		} else if (string.equalsIgnoreCase("xmlns:stream")) {
			loginStanza.setStreamNamespace(extractAttribute(substring, string));
			System.out.println(loginStanza.getStreamNamespace() + "xmlll");

		} else if (string.equals("to")) {
			loginStanza.setTo(extractAttribute(substring, string));
			System.out.println(loginStanza.getTo() + "==to---qqqq--");

		}
		return loginStanza;
	}

	public static String resolvePackageName(Context context) {

		try {
			// A null context falls back to appContext. The package name is cached under
			// "packageNm" on the first call and read back afterwards, which spares later calls the
			// PackageManager lookup; each call also reassigns the static prefs. If the lookup
			// throws, the previously held static value is returned.
			context = context == null ? appContext : context;
			prefs = context.getSharedPreferences("TockenID", 0);
			if (prefs != null) {
				if (prefs.getString("packageNm", "").equals("")) {
					packageName = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).packageName;

					prefs.edit().putString("packageNm", packageName).commit();
				} else {
					packageName = prefs.getString("packageNm", "");
				}
				System.out.println(packageName + "应用包名出来了 ！");
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageName;

	}

	// 取出属性值，或 body 标签之间的内容
	private static String extractAttribute(String value, String attr) {

		// For "body", the text between the first two occurrences of the word is taken, skipping
		// four characters after the first: in "bodyhi/body" start is 0, end is 7, and the result
		// is substring(4, 6), "hi". Any other name yields the text between the first two single
		// quotes after its first occurrence, so "id='abc'" gives "abc"; a name that does not occur
		// yields "".
		int start, end;
		String s_r;
		if (attr.equalsIgnoreCase("body")) {
			start = value.indexOf(attr);
			end = value.indexOf(attr, start + 1);
			s_r = value.substring(start + 1 + 3, end - 1);
			System.out.println("s_r==connAct===" + s_r);// body内容
		} else {
			if (value.indexOf(attr) < 0) {
				return "";
			}
			start = value.indexOf("'", value.indexOf(attr));
			end = value.indexOf("'", start + 1);
			System.out.println(start + "--he--" + end);
			s_r = value.substring(start + 1, end);
			System.out.println("s_r11==connAct===" + s_r);// xml名称
		}
		return s_r;
	}

	public static void parseStanza(String xml, Stanza loginStanza) {

		// Angle brackets are removed first so the header reads as one run of name='value' pairs;
		// each listed name is then handed to parseAttribute, which fills the given Stanza in
		// place.
		List<String> attList = new ArrayList<String>();

		attList.add("xmlns");
		attList.add("to");
		attList.add("xmlns:stream");
		attList.add("version");
		attList.add("from");
		attList.add("xml");
		attList.add("id");

		String xml_sub = xml.replace("<", "").replace(">", "");
		System.out.println(xml_sub);
		// 遍历出来每一个attrss，最后用stanza 进行处理
		for (int i = 0; i < attList.size(); i++) {
			parseAttribute(xml_sub, attList.get(i).toString(), loginStanza);

		}

	}

	/**
	 * Does nothing while the current socket is open, so overlapping reconnect attempts don't open
	 * a second connection. For a new socket it first starts a fresh ReceiveThread, then sends one
	 * login frame and arms the heartbeat; every exception is logged and swallowed.
	 */
	private void connectSocket(SSLContext context, String address, int port) {
		
		Log.i("ttt", "第一次或者重复次socket连接调用报文发送标签streme");
		
		try {
			// 重连 socket 的逻辑应该为在服务器断开时，socket处于已经停止状态，此时可以进行处理
			if (socket == null || socket.isClosed()) {
				socket = (SSLSocket) context.getSocketFactory().createSocket(
						address, port);
				socket.setUseClientMode(true);
				// socketRef is reset and pointed at the new socket so sendXml and closeSocket
				// reach this connection and not the previous one.
				socketRef = null;
				if (socketRef == null) {
					socketRef = new WeakReference<SSLSocket>(socket);
				}
				// An older receive thread is shut down before the new one starts; its shutdown
				// also closes the service's shared streams and the socket that thread was built
				// with.
				if (receiveThread == null) {
					receiveThread = new ReceiveThread(socket);
				} else {
					try {
						receiveThread.interrupt();
						receiveThread.shutdown();/* 可能出现空指针异常 */
						receiveThread = null;
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}

					receiveThread = new ReceiveThread(socket);
				}
				receiveThread.start();

				// Without a stored token the stream header is sent to start a login; with one, a
				// presence stanza carrying token, username and package name is sent instead. If
				// the chosen text is empty, nothing is written.
				String tocken = prefs.getString("tockenId", "");
				System.out.println("tocken ---重连1--");
				
				if (socket != null && !socket.isInputShutdown()) {
					output = new DataOutputStream(socket.getOutputStream());
					String xmlKZ = "";
					if (TextUtils.isEmpty(tocken)) {
						System.out.println("tocken ---重连3--：" + tocken);
						System.out.println(username + "===username");
						xmlKZ = streamHeader;
					} else if (!TextUtils.isEmpty(tocken)) {
						presenceXml = "<presence " + "to='pushserver'"
								+ " from='" + username + "@pushserver/"
								+ resolvePackageName(this) + "'" + " id='"
								+ tocken
								+ "'><status>在线</status><priority>1</priority></presence>";
						xmlKZ = presenceXml;
						System.out.println("tocken ---重连2--");
					}

					if (!xmlKZ.equals("")) {
						byte[] xmlBKZ = xmlKZ.getBytes("UTF8");

						// The length counts the payload plus the eight-byte CRC and the four-byte
						// length itself: a 100-byte payload writes 112, then the CRC, then the 100
						// bytes.
						output.writeInt(xmlBKZ.length + 8 + 4);

						MessageDigest dg = MessageDigest.getInstance("MD5");

						// md5
						String dgDB64 = new ByteEncoder().encode(dg.digest(xmlKZ
								.getBytes("utf-8")));
						// The CRC32 covers the bytes of the encoded MD5 text rather than the
						// payload; getValue gives the unsigned 32-bit result widened into the
						// eight-byte long that is written.
						CRC32 crc = new CRC32();
						crc.update(dgDB64.getBytes());
						long crcVal = crc.getValue();

						output.writeLong(crcVal);
						output.write(xmlBKZ);
						output.flush();

						// 心跳在handler中处理，认为成功
						handler.removeCallbacks(heartbeatTask);
						// After a login frame the heartbeat waits 30000 ms before its first check.
						handler.postDelayed(heartbeatTask, 30000L);
					}
				}
			}// if
		} catch (Exception e) {
			System.out.println("  --socket-- 是否连接上了 ？？？。)++++++,error:" + e);
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.flush(); // not close(): that closes the socket before the server answers
					output = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Acts on whatever socket the given weak reference still holds and closes it if open; the
	 * receive thread is interrupted and cleared only if still alive. A cleared reference or a null
	 * receive thread ends in the logged catch.
	 */
	private static void closeSocket(WeakReference<SSLSocket> socketRef2) {

		System.out.println("---socket  断开  ！！！！--");
		if (socketRef2 != null) {
			try {
				SSLSocket mSocket = socketRef2.get();
				if (!mSocket.isClosed()) {
					mSocket.close();
				}
				if (receiveThread.isAlive()) {
					receiveThread.interrupt();
					receiveThread = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On API 33 and above the receiver is registered as not exported, so broadcasts from other
	 * apps don't reach it.
	 */
	private void registerActionReceiver() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.feng.heart_beat_ACTION");
		intentFilter.addAction("org.feng.message_ACTION");
		intentFilter.addAction("lefu.pushserver.offline");
		intentFilter.addAction("lefu.pushserver.online");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, intentFilter);
		}

	}

	/**
	 * Host and port are read from the "ipconfig" preferences into PushConfig only while no SSL
	 * context exists. The BKS keystore from assets, opened with PushConfig.clientName as its
	 * password, becomes the trust store, and no client keys are supplied. An empty host or a port
	 * of 0 means no connection is attempted.
	 */
	private void initSslAndConnect() throws UnknownHostException, IOException {

		if (BackService.sslContext == null) {
			try {
				SharedPreferences preferences = getSharedPreferences("ipconfig",
						0);
				PushConfig.serverHost = preferences.getString("socketip", "");
				PushConfig.serverPort = preferences.getInt("socketport", 0);
				KeyStore tSTore = KeyStore.getInstance("BKS");

				tSTore.load(BackService.this.getAssets().open("cChat.bks"),
						PushConfig.clientName);

				TrustManagerFactory tFactory = TrustManagerFactory
						.getInstance("X509");
				tFactory.init(tSTore);

				SSLContext tContext = SSLContext.getInstance("SSL");
				tContext.init(null, tFactory.getTrustManagers(), null);

				BackService.sslContext = tContext;

			} catch (Exception e) {
				System.out.println("service ssl 证书错误 ：" + e);
				e.printStackTrace();
			}

		}
		if (TextUtils.isEmpty(PushConfig.serverHost)
				|| PushConfig.serverPort == 0)
			return;

		BackService.this.connectSocket(BackService.sslContext,
				PushConfig.serverHost, PushConfig.serverPort);
	}

	/**
	 * Synchronized so two senders on this service cannot interleave the length, CRC and payload of
	 * their frames. Returns true only after the frame is flushed; a cleared reference, a closed or
	 * output-shutdown socket, or any write error gives false, which heartbeatTask treats as a dead
	 * link.
	 */
	public synchronized boolean sendXml(String xMsg) {
		SSLSocket mSocket;
		boolean isSend = false;
		if (BackService.socketRef != null && BackService.socketRef.get() != null) {
			mSocket = BackService.socketRef.get();
			System.out.println(mSocket == null);
			if (mSocket != null) {
				try {
					if (!mSocket.isClosed() && !mSocket.isOutputShutdown()) {
						// sendOutput作为类内共用的输出流，每次发送时重新建立
						sendOutput = new DataOutputStream(
								mSocket.getOutputStream());
						byte[] xMsgB = xMsg.getBytes("UTF8");

						sendOutput.writeInt(xMsgB.length + 8 + 4);// 把要发送信息的大小告诉服务器

						MessageDigest dg = MessageDigest.getInstance("MD5");
						String dgDB64 = new ByteEncoder()
								.encode(dg.digest(xMsg.getBytes("utf-8")));
						System.out.println(dgDB64);
						CRC32 crc = new CRC32();
						crc.update(dgDB64.getBytes());
						long crcVal = crc.getValue();

						sendOutput.writeLong(crcVal);
						sendOutput.write(xMsgB);

						// 要发送的信息写入到服务器，并提醒已经消息输出
						sendOutput.flush();

						// 最后一次成功的发送消息时间，心跳包根据这个时间判断是否发送
						lastSendTime = System.currentTimeMillis();
						Log.i("BackService", "发送成功的时间：" + lastSendTime);// msg/hb
																			// 发送成功时间
						isSend = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isSend;
	}

	/**
	 * Reads for one socket, held weakly; shutdown clears running, which ends the read loop on its
	 * next pass.
	 */
	public class ReceiveThread extends Thread {

		private boolean running = true;
		private WeakReference<SSLSocket> socketRef;

		public ReceiveThread(SSLSocket mSocket) {
			this.socketRef = new WeakReference<SSLSocket>(mSocket);
		}

		/**
		 * The receipt keeps the incoming text up to and including "<body>" and replaces the rest:
		 * "<message id='x'><body>hi</body></message>" becomes "<message
		 * id='x'><body>SUCCESS</body></message>". It is framed like every other packet and skipped
		 * once running is false.
		 */
		private void sendReceipt(String xMsg1, SSLSocket mSocket1) {
			int tag = xMsg1.indexOf("<body>");
			String msgReceipt = xMsg1.substring(0, tag + 6) + "SUCCESS"
					+ "</body></message>";
			System.err
					.println("msg 收到消息的回执消息回执 sendmsg -----" + msgReceipt);
			if (!mSocket1.isClosed() && !mSocket1.isInputShutdown() && running) {
				try {

					replyOutput = new DataOutputStream(
							mSocket1.getOutputStream());
					byte[] xMsgB = msgReceipt.getBytes("UTF8");
					replyOutput.writeInt(xMsgB.length + 8 + 4);
					MessageDigest dg = MessageDigest.getInstance("MD5");
					String dgDB64 = new ByteEncoder().encode(dg.digest(msgReceipt
							.getBytes("utf-8")));
					System.out.println(dgDB64);
					CRC32 crc = new CRC32();
					crc.update(dgDB64.getBytes());
					long crcVal = crc.getValue();
					replyOutput.writeLong(crcVal);
					replyOutput.write(xMsgB);
					replyOutput.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 客户端关闭，不是收到了 END 才调用的。
		 */
		public void shutdown() {
			// Closes every shared stream of the service, not just this thread's input, then closes
			// the socket this thread was built with and interrupts the thread; the fields are
			// nulled so later callers don't use a closed stream.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				input = null;
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				output = null;
			}
			if (sendOutput != null) {
				try {
					sendOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendOutput = null;
			}
			if (replyOutput != null) {
				try {
					replyOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				replyOutput = null;
			}

			running = false;

			closeSocket(socketRef);
			try {
				this.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Cancels any pending retry, then reports the status with an HTTP POST on a new thread
		 * using 5000 ms connect and read timeouts; without a stored token nothing is sent. The
		 * token is URL-encoded twice, so "a/b" becomes "a%2Fb" and then "a%252Fb" in the path.
		 */
		protected void notifyStatus(final String packageName2, final String userName,
				final String status) {
			
			if(timer!=null){
				timer.cancel();
			}
			
			System.out.println(packageName2 + "-----包名是什么？？？？");
			System.out.println(userName + "-----用户名名是什么？？？？");
			String loginToken = loginStanza.tokenId;
			// 1. 获取tocken 2.应用标识，3.用户
			String tocken = prefs.getString("tockenId", "");
			
			if (TextUtils.isEmpty(tocken)) {
				System.out.println("ssssssssssssssssssssssssssssssssssssssssssssssssssddddd");
				return;
			}else{
				try {
					tocken = URLEncoder.encode(tocken, "UTF-8");
					tocken = URLEncoder.encode(tocken, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}

			final String url = "http://" + PushConfig.serverAddress
					+ "/appServer/type/Android" + "/token/" + tocken
					+ "/appId/" + packageName2 + "/userId/" + userName
					+ "/status/" + status;
			System.out.println("==id==" + packageName2 + "==appid-==" + userName
					+ "===userid===" + status);
			networkAvailable = true;

			new Thread(new Runnable() {
				private HttpEntity reentity;
				private String sre = null;
				private SSLSocket sslSocket;

				@Override
				public void run() {
					try {
						HttpPost request = new HttpPost(url);
						request.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
						request.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT,
								5000);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						request.setEntity(new UrlEncodedFormEntity(params,
								"UTF-8"));
						HttpResponse response = new DefaultHttpClient()
								.execute(request);
						reentity = response.getEntity();
						System.out.println(reentity + "==appserver===entity??");
						if (reentity != null) {
							sre = EntityUtils.toString(reentity);
							System.out.println(sre + "==appserver===enty??");
						}
						// 解析JSON数据
						JSONObject dataJson = new JSONObject(sre);
						// Codes are compared with equals against strings, so a branch matches only
						// when code arrives as a JSON string; "200" ends the report.
						System.out.println(dataJson.get("code") + "----解析出来的数据内容");
						if (dataJson.get("code").equals("200")) {
							return;
						} else if (dataJson.get("code").equals("500")) {
							// 取消后的 Timer 不能再调度任务
							timer = new Timer();
							// On "500" the report is repeated after 4000 ms and then every 1000 *
							// 60 * 20 ms (20 minutes) until a later notifyStatus call cancels this
							// timer.
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									notifyStatus(resolvePackageName(BackService.this),
											username, status);
								}
							}, 4000, 1000 * 60 * 20);

						} else if (dataJson.get("code").equals("400")) {
							// On "400" and "450" the stream header is resent, framed as usual,
							// through the service's output field, only when the socket's output
							// side is shut down, and the heartbeat check is pushed 30000 ms ahead.
							sslSocket = socketRef.get();
							if (sslSocket != null) {
								if (sslSocket.isOutputShutdown()) {
									String retryStanza = streamHeader;
									byte[] xMsgB = retryStanza
											.getBytes("UTF8");
									
									output.writeInt(xMsgB.length + 8 + 4);
									MessageDigest dg = MessageDigest
											.getInstance("MD5");
									String dgDB64 = new ByteEncoder()
											.encode(dg.digest(retryStanza
													.getBytes("utf-8")));
									CRC32 crc = new CRC32();
									crc.update(dgDB64.getBytes());
									long crcVal = crc.getValue();
									output.writeLong(crcVal);
									output.write(xMsgB);

									output.flush();
									// 可能连接上socket,就需要处理心跳
									handler.removeCallbacks(heartbeatTask);
									// 重发之后刷新等待回复心跳回执时间也是30s
									handler.postDelayed(heartbeatTask,
											30000L);

								}
							}
						} else if (dataJson.get("code").equals("450")) {
							sslSocket = socketRef.get();
							if (sslSocket != null)
								if (sslSocket.isOutputShutdown()) {
									String retryStanza = streamHeader;
									byte[] xMsgB = retryStanza
											.getBytes("UTF8");

									output.writeInt(xMsgB.length + 8 + 4);
									MessageDigest dg = MessageDigest
											.getInstance("MD5");
									String dgDB64 = new ByteEncoder()
											.encode(dg.digest(retryStanza
													.getBytes("utf-8")));
									CRC32 crc = new CRC32();
									crc.update(dgDB64.getBytes());
									long crcVal = crc.getValue();
									output.writeLong(crcVal);
									output.write(xMsgB);

									output.flush();
									// 重发一个xml，发送成功，然后开始心跳。
									handler.removeCallbacks(heartbeatTask);
									handler.postDelayed(heartbeatTask,
											30000L);
								}

						}
					} catch (Exception e) {
						System.out.println("AppServer ----------" + e);
						e.printStackTrace();
					} finally {
						if (reentity != null)
							reentity = null;
					}
				}
			}).start();

		}

		/**
		 * Each pass first turns pending online/offline flags into status reports, then blocks in
		 * PacketReader for one packet and routes it as a stream reply, a heartbeat echo or a
		 * message. An IOException ends the loop and shuts down the socket's input. A socket that
		 * is already gone or input-shut-down at the start leads to a full teardown and a new
		 * ReconnectThread.
		 */
		@Override
		@SuppressLint("NewApi")
		public void run() {
			super.run();
			String message = "";
			SSLSocket mSocket = socketRef.get();
			if (mSocket != null && !mSocket.isInputShutdown()) {
				try {

					input = new DataInputStream(mSocket.getInputStream());
					while (!mSocket.isClosed()) {
						if (mSocket.isInputShutdown() || !running) {
							break;
						}

						if (pendingOffline) {
							System.out.println("offffffff");
							notifyStatus(resolvePackageName(BackService.this),
									username, "Offline");
							pendingOffline = true;
							pendingOffline = false;
						} else if (pendingOnline) {
							System.out.println("Onnnnnnnnnnn");
							notifyStatus(resolvePackageName(BackService.this),
									username, "Online");
							pendingOnline = false;
						}

						message = PacketReader.readPacket(input);
						System.out.println("服务器返回的message========" + message);
						// Empty packets are skipped without touching the heartbeat countdown.
						if (message.length() <= 0 && message.equals("")) {
							continue;
						}

						System.out.println("  message 服务器返回的 message----" + message);
						
						if (message.contains("stream:stream")) {
							// While no token is known the stream reply is searched for one; once
							// found it is stored under "tockenId", copied to
							// PushConfig.connectionId, reported as Online, and the heartbeat is
							// armed. A reply without a token makes the client resend the stream
							// header on the same socket.
							if(TextUtils.isEmpty(loginStanza.tokenId)){
								BackService.parseStanza(message, loginStanza);
							
								if (!TextUtils.isEmpty(loginStanza.tokenId)) {
								
									prefs.edit().putString("tockenId",
											loginStanza.tokenId).commit();
									PushConfig.connectionId = prefs.getString("tockenId","");
									// 在线通知
									notifyStatus(resolvePackageName(BackService.this), username, "Online");
									// 处理是否发送成功，心跳
									handler.removeCallbacks(heartbeatTask);
									// 重发之后刷新等待回复心跳回执时间也是30s
									handler.postDelayed(heartbeatTask,30000L);
									Log.i("BackService", "客户端发送心跳：3---");
								} else {
									try {
										String retryStanza = streamHeader;
										output = new DataOutputStream(mSocket.getOutputStream());
										byte[] xMsgB = retryStanza.getBytes("UTF8");
										output.writeInt(xMsgB.length + 8 + 4);
										MessageDigest dg = MessageDigest.getInstance("MD5");
										String dgDB64 = new ByteEncoder().encode(dg.digest(retryStanza.getBytes("utf-8")));
										CRC32 crc = new CRC32();
										crc.update(dgDB64.getBytes());
										long crcVal = crc.getValue();
										output.writeLong(crcVal);
										output.write(xMsgB);

										output.flush();

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
									
							}else{
								// With a token already held, a stream reply only refreshes
								// loginStanza and pushes the heartbeat check 30000 ms ahead.
								BackService.parseStanza(message, loginStanza);
								// 心跳处理
								handler.removeCallbacks(heartbeatTask);
								// 重发之后刷新等待回复心跳回执时间也是30s
								handler.postDelayed(heartbeatTask,30000L);
								Log.i("BackService", "客户端发送心跳：1---");
							}

						} else {
							// A heartbeat echo is recognised by exact match with the empty-body
							// message for this user, package and stored token; it is only
							// rebroadcast to this package and never reaches the notification path.
							if (!prefs.getString("tockenId", "").equals("")
									&& message.equals("<message from='pushserver' to='"
									+ username + "@pushserver/"
									+ resolvePackageName(BackService.this) + "' id='"
									+ prefs.getString("tockenId", "")
									+ "'><body></body></message>")) {

								Log.i("BackService", "客户端发送心跳：2--处理--tocken-");
								// 处理心跳包
								if (message.contains(username)) {
									// 处理心跳回执
									Intent hbIntent = new Intent(
											"org.feng.heart_beat_ACTION");
									hbIntent.setPackage(resolvePackageName(BackService.this));
									BackService.this.sendBroadcast(hbIntent);
								}
								continue;

							}

							// Any other packet counts as traffic and pushes the heartbeat check
							// 30000 ms ahead before it is parsed.
							handler.removeCallbacks(heartbeatTask);// 处理心跳

							handler.postDelayed(heartbeatTask,
									30000L);

							// The shared Stanza is cleared first so fields of the previous packet
							// can't carry over; a packet with an empty body is dropped.
							BackService.message.reset();
							XmlStanzaParser
									.parseXml(message, BackService.message);

							if (BackService.message == null
									|| BackService.message.getBody().equals("")) {
								continue;
							} else {
								String myTag = BackService.message.getTo();

								System.out.println("这里面的to是什么？---" + myTag);
								// Delivery needs a non-empty "to" that contains the username or
								// the package name; anything else is ignored and gets no receipt.
								if (TextUtils.isEmpty(myTag)) {
									System.out
											.println("xiaoxxxxxxxxxxxxxxxxxxxxxxxxxx  message wei  kong   kong!");
									continue;
								} else if (myTag.contains(username)
										|| myTag.contains(resolvePackageName(BackService.this))) {
									// 处理该消息
									Intent intent = new Intent(
											"org.feng.message_ACTION");
									intent.setPackage(resolvePackageName(BackService.this));
									intent.putExtra("message",BackService.message.getBody());

									// The notification intent carries the body in a Bundle under
									// "MSG", stored in the "BDMSG" extra with the
									// "com.dornenex.pushmsg.body" action; the receipt is sent only
									// after the notification.
									Intent it =new Intent();
									Bundle resBundle = new Bundle();
									resBundle.putString("MSG", BackService.message.getBody());
									it.putExtra("BDMSG",resBundle );
									it.setAction("com.dornenex.pushmsg.body");
									NotificationHelper.showNotification(BackService.this, it, BackService.message.getBody());
									
									System.out.print(message +"???????????????");
									 
									// 处理回执
									sendReceipt(message, mSocket);
								}
							}
						}

					}// - while
				} catch (IOException e) {
					e.printStackTrace();
					// After a read error only the input side is shut here; the socket itself stays
					// open.
					if (!mSocket.isInputShutdown()) {
						try {
							mSocket.shutdownInput();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}


				}
			} else {
				// 关闭心跳的handler，自动重连的handler.
				handler.removeCallbacks(heartbeatTask);
				receiveThread.shutdown();// 关闭当前线程
				closeSocket(BackService.socketRef);
				new ReconnectThread().start();// 启动一则新的线程
			}
		}
	}

	/**
	 * 定时检查连接状态， 是否需要进行 retry 的处理。
	 */
	private Handler handler = new Handler();

	/**
	 * Runs on the service Handler and reposts itself every 30000 ms once armed. An empty stored
	 * token means the login never completed, so the link is torn down and a ReconnectThread
	 * started. A heartbeat goes out only when nothing was sent in the last 30000 ms: a message
	 * sent 10000 ms before the check means no heartbeat that round. A failed send tears down and
	 * reconnects the same way.
	 */
	private Runnable heartbeatTask = new Runnable() {
		@Override
		public void run() {

			String tocken = prefs.getString("tockenId", "");

			if (tocken.equals("")) {// 表示没有登陆成功
				handler.removeCallbacks(heartbeatTask);
				if (receiveThread != null) {
					receiveThread.shutdown();// 关闭当前线程
				}
				closeSocket(socketRef);
				new ReconnectThread().start();// 启动一则新的线程
			}
			if (System.currentTimeMillis() - lastSendTime >= 30000L) {
				heartbeatSent = sendXml("<message to='pushserver' from='"
						+ username + "@pushserver/"
						+ resolvePackageName(BackService.this) + "' id='"
						+ tocken
						+ "'><body></body></message>");
				if (!heartbeatSent) {
					handler.removeCallbacks(heartbeatTask);
					if (receiveThread != null && receiveThread.isAlive()) {
						receiveThread.shutdown();
					}
					closeSocket(socketRef);

					new ReconnectThread().start();
				}
			}
			// Reposting happens on every path, including after a teardown above, so checks
			// continue against the next connection.
			handler.postDelayed(this,
					30000L);

		}
	};

	/**
	 * 网络监听
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With an available active network and a running service a ReconnectThread starts, and
			// connectSocket ignores it if the socket is still open. Otherwise the heartbeat stops
			// and the socket is closed. The loginStanza token is cleared only inside the reader
			// branch, so that the next stream reply is searched for a new token.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("mark", "网络状态已经改变");
				System.out.println("网络状态改变。");
				// 获取网络状态
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

				if (activeNetInfo != null && activeNetInfo.isAvailable()
						&& serviceRunning) {

					networkAvailable = true;
					String name = activeNetInfo.getTypeName();
					Log.i("mark", "当前网络名称：" + name);
					System.out.println("mark----"+name);

					new ReconnectThread().start();
				} else {
					networkAvailable = false;
					System.out.println("mark---没有打开网络-");

					Log.i("mark", "没有可用网络-----服务断开");
					handler.removeCallbacks(heartbeatTask);

					if (receiveThread != null) {
						// 对Socket 的关闭
						if (reader != null && serviceRunning) {
							try {
								loginStanza.tokenId = null;// 用于
														// 根据tockenId
														// 判断重连。
								receiveThread.shutdown();
								reader.close();
								socket = null;// 释放socket资源
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					closeSocket(socketRef);

				}
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {

		super.onCreate();
		// All StrictMode checks are relaxed for this thread because heartbeatTask, run by the
		// Handler on it, calls sendXml, which writes to the socket.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// serviceRunning gates the network receiver's reconnect.
		serviceRunning = true;

		Notification.Builder mBuilder = new Notification.Builder(this);
		Intent mIntent = new Intent().setAction(Intent.ACTION_MAIN);
		PendingIntent mContentIntent = PendingIntent.getActivity(this, 0,
				mIntent, 0);

		Notification mNotification = mBuilder
				.setContentTitle("系统通知")
				.setSmallIcon(ResourceLookup.getDrawableId(this, "app_logo"))
				.setContentText("欢迎使用！")
				.setContentIntent(mContentIntent).build();
		
		System.out.println("系统通知进来了啊  ！");
		mNotification.tickerText = getString(ResourceLookup.getStringId(this,
				"app_name"))
				+ "欢迎使用！";

		mNotification.when = System.currentTimeMillis();

		// Foreground id 0x111 is shared with onStartCommand, whose notification replaces this one.
		startForeground(0x111, mNotification);

		// 注册网络监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);

		// 注册状态消息广播监听
		registerActionReceiver();
	}

	@Override
	public void onDestroy() {

		// The foreground state and heartbeat stop first; then the receive thread shuts down the
		// streams and its socket, and closeSocket handles the socket the static reference still
		// holds.
		stopForeground(true);
		sendBroadcast(new Intent("com.dornenex.senmsg.destroy"));

		handler.removeCallbacks(heartbeatTask);
		// 直接通过ReceiveThread关闭
		if (receiveThread != null) {
			receiveThread.shutdown();
		}

		closeSocket(socketRef);

		super.onDestroy();
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Username, stream header and prefs are refreshed on every start, so a new login saved in
		// preferences is used by the next connection. The foreground notification is rebuilt to
		// open the app's launch intent. No connection is started here; ReconnectThread instances
		// from the receivers and the heartbeat do that.
		username = getSharedPreferences("TockenID", 0).getString("username",
				"");
		System.out.println(username+"=1==username");
		streamHeader = "<stream:stream xmlns='jabber:client'"
				+ " to='pushserver'"
				+ " xmlns:stream='http://etherx.jabber.org/streams'"
				+ " version='1.0'" + " from='pushserver/"
				+ resolvePackageName(this) + "'" + " xml:lang='en'>";

		prefs = getSharedPreferences("TockenID", 0);

		Notification.Builder mBuilder = new Notification.Builder(this);
		Intent mIntent = getPackageManager().getLaunchIntentForPackage(
				resolvePackageName(this));
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent mContentIntent = PendingIntent.getActivity(this, 0,
				mIntent, 0);

		Notification mNotification = mBuilder
				.setContentTitle("系统通知")
				.setSmallIcon(ResourceLookup.getDrawableId(this, "app_logo"))
				.setContentText("欢迎使用！")
				.setContentIntent(mContentIntent).build();
		mNotification.tickerText = getString(ResourceLookup.getStringId(this,
				"app_name"))
				+ "欢迎使用！";

		mNotification.when = System.currentTimeMillis();

		startForeground(0x111, mNotification);
		
		message.reset();

		return super.onStartCommand(intent, Service.START_STICKY, startId);

	}

}
