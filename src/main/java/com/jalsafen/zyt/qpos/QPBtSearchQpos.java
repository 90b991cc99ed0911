/*
 * Finds a Bluetooth POS device whose broadcast name starts with "MPOS", connects to it through
 * AppContext.xposApi and records its identity before closing. With a stored device the screen
 * connects at once; otherwise the user searches, found devices reach the list through handler
 * message 100, and a tap starts the connection. Work runs on background threads and the Bluetooth
 * receiver, which report only by posting codes to handler, so every view change happens on the
 * main thread. The listener's e() callback leads to finishOrContinue, which either saves and
 * finishes or requests the device ID, whose reply a(Hashtable) stores the POS ID, batch and trace
 * numbers and picks the next screen.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.mpos.b.c;
import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.device.ConnectionType;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.device.DeviceProfile;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.adptr.order.QposSearchAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 蓝牙搜索
 */
public class QPBtSearchQpos extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	/**
	 * Set true when a search starts and cleared by stop, error (-100) and discovery end (200);
	 * onClick uses it to decide whether the button starts or stops a search.
	 */
	private boolean discovering = false; // 表明是否正在搜索蓝牙设备
	/**
	 * Blocks a second list tap while a connection is running; it is set on the connect thread and
	 * cleared on each failure or finishing path shown below.
	 */
	private boolean connecting = false; // 表明是否正在连接蓝牙设备
	private ImageView waitingImage;// 等待连接的图片

	private QposSearchAdapter deviceAdapter;// 蓝牙设备列表适配器
	/**
	 * foundDevice keeps the last "MPOS" match, with its name field holding the hardware address
	 * and address holding the broadcast name; savedDevice is the device being connected, loaded
	 * from storage or taken from the list, and is saved again after a successful connection.
	 */
	private DeviceProfile foundDevice, savedDevice;// 搜索到的蓝牙信息, 连接和保存的蓝牙信息
	private TextView linkStatusText;
	private ListView deviceList; // 蓝牙设备列表视图
	private ProgressBar progressBar; // 搜索过程中的进度
	private Button searchButton; // 用户点击搜索时的按键
	/**
	 * Read from the "REQUEST_CODE" extra with 0 as default; finishOrContinue and the posId
	 * callback choose how to close the screen from it.
	 */
	private int requestCode;// 对应的跳转过来的请求码;
	/**
	 * Set to QPOS_STEP_GET_QPOSID just before the ID request; the posId callback only acts on the
	 * reply in that step.
	 */
	public QposStep step = QposStep.QPOS_STEP_GET_INIT;
	BluetoothAdapter bluetoothAdapter;
	private com.dspread.xpos.a_2.j listener = new QposEventAdapter();// Qpos 设备监听

	/**
	 * Created on the main thread, so all cases touch views there; positive codes report progress
	 * (100 device found, 200 search ended, 300 connected, 400 ready), negative codes carry error
	 * text for search (-100), connection (-300) and ID request (-400).
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			String info = "";
			switch (msg.what) {
			case 300:
				finishOrContinue();
				break;
			case 100:
				// Adds the device that this message carries.
				deviceAdapter.addItem((DeviceProfile) msg.obj);
				break;
			case -100:
				CommonUtils.dismissLoading();
				// A message with no text shows an empty error line.
				info = (String) (msg.obj == null ? "" : msg.obj);
				discovering = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showError(info);
				break;
			case -300:
				CommonUtils.dismissLoading();

				info = (String) (msg.obj == null ? "" : msg.obj);
				showError(info);
				break;
			case 400:
				CommonUtils.dismissLoading();
				CommonUtils.showToast(QPBtSearchQpos.this, getString(R.string.search_conn_succ));
				AppContext.setActiveDevice(QPBtSearchQpos.this, DeviceModel.Qpos);
				finish();
				break;
			case -400:
				CommonUtils.dismissLoading();

				info = (String) (msg.obj == null ? "" : msg.obj);
				showError(info);
				break;
			case 200:
				CommonUtils.dismissLoading();
				discovering = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// foundDevice stays null until some discovered name starts with "MPOS", so this
				// message appears only when none has matched.
				if (foundDevice == null) {
					showError("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			}
		}
	};

	// 开始蓝牙搜索
	private void startBluetoothSearch() {
		AppContext.xposApi.l();
		searchButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		discovering = true;
		// The setup runs on its own thread; results come back as broadcasts, which the receiver
		// turns into handler messages.
		new Thread() {
			public void run() {
				try {
					cancelBluetoothDiscovery();

					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// The enable prompt is only started, not awaited, so startDiscovery is called
					// right after it.
					if (!bluetoothAdapter.isEnabled()) {
						Intent intent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(intent);
					}

					// Drops the receiver of an earlier search so that only one is registered at a
					// time.
					if (receiver != null) {
						QPBtSearchQpos.this.getApplicationContext()
								.unregisterReceiver(receiver);
					}

					receiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							// 发现设备
							if (BluetoothDevice.ACTION_FOUND.equals(action)) {
								BluetoothDevice device = intent
										.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								if (device != null && device.getName() != null) {
									// Devices without a name, or whose name lacks the "MPOS"
									// prefix, are ignored; note the swap: name gets the address
									// and address gets the name, and connectToDevice relies on
									// name.
									if (device.getName().startsWith("MPOS")) {
										foundDevice = new DeviceProfile(
												DeviceModel.Qpos,
												ConnectionType.BLUETOOTH);
										foundDevice.name = device.getAddress();
										foundDevice.address = device.getName();
										MessageSender.sendMessage(handler, 100, foundDevice);
									}
								}
								// 搜索结束
							} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
									.equals(action)) {
								// The receiver unregisters itself when discovery ends, then
								// message 200 resets the button and progress bar.
								unregisterReceiverSafely();
								MessageSender.sendEmptyMessage(handler, 200);
							}
						}
					};

					IntentFilter intent = new IntentFilter(
							BluetoothDevice.ACTION_FOUND);
					intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(receiver, intent);
					bluetoothAdapter.startDiscovery();
				} catch (Exception e) {
					// Any exception during setup becomes message -100 with code E00, which also
					// clears discovering.
					MessageSender.sendMessage(handler, -100,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	// 连接选中蓝牙
	private void connectDevice(final DeviceProfile device) {
		new Thread() {
			public void run() {
				try {
					// If connectToDevice throws, the flag is cleared and -300 with E02 is posted;
					// otherwise the outcome arrives through the listener's e() or g().
					connecting = true;
					connectToDevice(device);
				} catch (Exception e) {
					connecting = false;
					MessageSender.sendMessage(handler, -300,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	// 错误信息显示
	private void showError(String info) {
		// After an error only the orange message remains: list, progress bar, search button and
		// waiting image are all hidden.
		linkStatusText.setVisibility(View.VISIBLE);
		linkStatusText.setTextColor(getResources().getColor(R.color.orange));
		linkStatusText.setText(info);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);

		searchButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}

	// 取消搜索
	private void cancelBluetoothDiscovery() {
		// The reference is cleared so the next search fetches the default adapter again.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
			bluetoothAdapter = null;
		}
	}

	// 进行连接蓝牙
	private void connectToDevice(DeviceProfile device) {

		// device.name holds the hardware address for listed devices, as set in the discovery
		// receiver.
		AppContext.xposApi.a(true, 25, device.name);
	}

	private void clearAdapter() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter = null;
		}
	}

	// 取消注册
	private void unregisterReceiverSafely() {
		// The null check lets both the discovery-end broadcast and stopBluetoothSearch call this
		// without unregistering twice.
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			clearAdapter();
			receiver = null;
		}
	}

	// 停止搜索
	private void stopBluetoothSearch() {
		// Only acts during a search; views are reset on the calling thread while cancel and
		// unregister run on a new thread, and discovering is cleared without waiting for it.
		if (discovering) {
			searchButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					try {
						cancelBluetoothDiscovery();
						unregisterReceiverSafely();

					} catch (Exception e) {
						MessageSender.sendMessage(handler,
								-300,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			discovering = false;
		}
	}

	// 成功后该怎么着
	private void finishOrContinue() {
		// Request codes 200 to 205 save and finish at once; for example 203 gives case 3, while
		// the default 0 gives -200 and goes on to request the device ID.
		switch (requestCode - 200) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// 保存
			AppContext.saveDevice(false, savedDevice, QPBtSearchQpos.this);
			setResult(RESULT_OK);
			connecting = false;
			AppContext.setActiveDevice(QPBtSearchQpos.this, DeviceModel.Qpos);
			finish();
			break;
		default:
			new Thread() {
				public void run() {
					try {
						// The reply arrives in the listener's a(Hashtable) callback, which checks
						// step.
						requestQposId();
					} catch (Exception e) {
						connecting = false;
						MessageSender.sendMessage(handler, -400,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
			break;
		}
	}

	// 请求Qpos 设备ID
	private void requestQposId() {
		step = QposStep.QPOS_STEP_GET_QPOSID;
		AppContext.xposApi.o();
	}


	// 断开Qpos
	private void disconnectQpos() {
		new Thread() {
			public void run() {
				AppContext.xposApi.l();
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// One button both starts and stops the search, depending on discovering.
		case R.id.choose_blue_start:// 开始搜索,或停止搜索
			if (!discovering) {
				startBluetoothSearch();
			} else {
				stopBluetoothSearch();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);

		TextView textView = (TextView) this.findViewById(R.id.title_serach_bt);
		linkStatusText = (TextView) this.findViewById(R.id.to_link_bt);
		deviceList = (ListView) this.findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) this
				.findViewById(R.id.choose_blue_progress_bar);
		searchButton = (Button) this.findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) this.findViewById(R.id.waiting_link_bt);
		
		// Without the extra the code is 0, which finishOrContinue treats as the default path.
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		savedDevice = AppContext.getSavedDevice(this, DeviceModel.Qpos, ConnectionType.BLUETOOTH);
		
		AppContext.xposApi.a(listener);
		// With a stored device the screen connects directly; this branch never creates
		// deviceAdapter or the click listeners, so the list cannot be used.
		if (savedDevice != null) {
			textView.setText(R.string.search_conn_ing);
			linkStatusText.setVisibility(View.VISIBLE);
			linkStatusText.setText(savedDevice.address);
			waitingImage.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			connectDevice(savedDevice);
		} else {
			textView.setText(R.string.search_and_conn);		
			waitingImage.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);		
			searchButton.setVisibility(View.VISIBLE);

			deviceAdapter = new QposSearchAdapter(this);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener(this);
			searchButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	// 列表点击响应
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Cancelling discovery makes the system send the discovery-finished broadcast, which the
		// receiver handles as usual; savedDevice is replaced so the chosen device is the one saved
		// later.
		if (!connecting) {
			savedDevice = deviceAdapter.getItemAt(position);
			CommonUtils.showLoading(this);
			cancelBluetoothDiscovery();
			connectDevice(savedDevice);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back stops any search, and when a connection is running also calls disconnectQpos on
			// a new thread before closing.
			stopBluetoothSearch();
			if (connecting) {
				disconnectQpos();
			}
			if (requestCode == 904830) {
				setResult(904831, null);
			}
			finish();
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	@Override
	protected void onPause() {
		CommonUtils.dismissLoading();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.xposApi.a(listener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The cast requires waitingImage to have an AnimationDrawable background in the layout.
		AnimationDrawable anim = (AnimationDrawable) waitingImage
				.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Only three callbacks act: g() reports a connection failure, e() reports a connection, and
	 * a(Hashtable) handles the device ID reply; all others are empty.
	 */
	class QposEventAdapter implements com.dspread.xpos.a_2.j {
		@Override
		public void a() {
		}

		@Override
		public void a(String message) {
		}

		@Override
		public void a(byte[] data) {
		}

		@Override
		public void b() {
		}

		@Override
		public void a(int returnCode, String errorMessage, String amount) {
		}

		@Override
		public void f() {
		}

		@Override
		public void g() {
			// Shown through handler case -300 with code E03.
			MessageSender.sendMessage(handler, -300,
					getString(R.string.bt_conn_fail) + ":E03");
		}

		@Override
		public void h() {
		}

		@Override
		public void b(Hashtable<String, String> decodeData) {
		}

		@Override
		public void c(Hashtable<String, String> decodeData) {
		}

		@Override
		public void d(Hashtable<String, String> decodeData) {
		}

		@Override
		public void b(boolean isSuccess, Hashtable<String, Object> decodeEmvData) {
		}

		@Override
		public void d() {
			
		}

		@Override
		public void a(boolean isIcCard) {
		}

		@Override
		public void b(boolean isIcCard) {
		}

		@Override
		public void c(boolean isIcCard) {
		}

		@Override
		public void c() {
		}

		@Override
		public void a(HashMap<String, String> emvData) {
		}

		@Override
		public void e() {
	
			c.a("onRequestQposConnected");
			// Posted to the main thread, where case 300 calls finishOrContinue.
			MessageSender.sendEmptyMessage(handler, 300);
		}

		@Override
		public void b(boolean isCardTrade, String transactionType, String message, int returnCode) {
		}

		@Override
		public void f(boolean isPrompt) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.g cardMode, Hashtable<String, String> message) {
		}

		@Override
		public void d(boolean isIcCard) {
		}

		@Override
		public void d(String message) {
		}

		@Override
		public void b(boolean isCardTrade, String transactionType, int commData) {
		}

		@Override
		public void a(boolean isActive, Hashtable<String, String> message) {
		}

		@Override
		public void a(LinkedHashMap<Integer, String> posIdTable) {
		}

		@Override
		public void e(String message) {
		}

		@Override
		public void e(boolean isResuit) {
		}

		@Override
		public void a(boolean isSuccess, String transactionResult, String orderId, int delAmt) {
		}

		@Override
		public void c(String transactionResult) {
		}

		@Override
		public void g(String message) {
		}

		@Override
		public void g(boolean isResult) {
		}

		@Override
		public void b(String message) {
		}

		@Override
		public void f(String message) {
		}

		@Override
		public void a(Hashtable<String, String> posIdTable) {
			// posId must have at least 20 characters; substring keeps the 16 characters at indexes
			// 4 to 19, so a 24-character value loses its first 4 and last 4.
			String posid = posIdTable.get("posId");
			posid = posid.substring(4, 20);

			String merchantId = posIdTable.get("merchantId");
			String isKeyboard = posIdTable.get("isKeyboard");
			// Stored as received, even when the key is absent and the value is null.
			AppContext.appFlagValue = isKeyboard;
			// A non-empty merchantId must have at least 12 characters: the first 6 go to
			// batchNo, the next 6 to traceNo. A null or empty value sets both to "000000".
			if (merchantId != null && !"".equals(merchantId)) {
				AppContext.batchNo = merchantId.substring(0, 6);
				AppContext.traceNo = merchantId.substring(6, 12);
			} else {
				AppContext.batchNo = "000000";
				AppContext.traceNo = "000000";
			}
			switch (step) {
			case QPOS_STEP_GET_QPOSID:
				// Both codes store the ID and device, then return the ID as extra "sn" with result
				// 904831.
				if (requestCode == 904830
						|| requestCode == 90483) {
					AppContext.savePosId(QPBtSearchQpos.this, posid);
					AppContext.saveDevice(false, savedDevice, QPBtSearchQpos.this);
					Intent data = getIntent();
					data.putExtra("sn", posid);
					setResult(904831, data);
					connecting = false;
					finish();
				} else {
					// 成功后的业务逻辑
					boolean needUpdateKey;
					// The key update is skipped only when the stored ID is non-empty, equals the
					// new one and isKeyUpdated is true; a first connection or a different device
					// always needs an update.
					if (!"".equals(AppContext.getPosId()) && AppContext.getPosId().equals(posid)) {
						needUpdateKey = !AppContext.isKeyUpdated();// 检查是否更新过密钥
					} else {
						needUpdateKey = true;
					}
					AppContext.savePosId(QPBtSearchQpos.this, posid);
					AppContext.saveDevice(false, savedDevice, QPBtSearchQpos.this);
					// An update opens QPInitializationQpos; otherwise message 400 shows a toast,
					// marks the device active and closes.
					if (needUpdateKey) {// 重新更新
						connecting = false;
						CommonUtils.dismissLoading();
						startActivity(new Intent(QPBtSearchQpos.this,
								QPInitializationQpos.class));
						finish();
					} else {// 直接链接
						MessageSender.sendEmptyMessage(handler, 400);
						connecting = false;
					}
				}
				break;
			// Replies in other steps still update batchNo, traceNo and appFlagValue above, but do
			// nothing more.
			case QPOS_STEP_GET_BATCN_NO:
				break;
			default:
				break;
			}
		}

		@Override
		public void h(String resultInfo) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.e error) {
		}

		@Override
		public void i() {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m result) {
		}

		@Override
		public void b(com.dspread.xpos.a_2.m result) {
		}

		@Override
		public void j() {
		}

		@Override
		public void a(com.dspread.xpos.a_2.i info) {
		}

		@Override
		public void a(boolean isNoPassword, String info) {			
		}

		@Override
		public void k() {
			
		}

		@Override
		public void a(com.dspread.xpos.a_2.k displayCardNo) {
		}

		@Override
		public void a(ArrayList<String> aids) {
		}

		@Override
		public void a(boolean isSuccess, String message, int code) {
		}

		@Override
		public void b(boolean isSuccess, String message) {
		}

		@Override
		public void c(boolean isSuccess, String message) {
		}

		@Override
		public void l() {
		}
	}

	/**
	 * Only QPOS_STEP_GET_QPOSID is assigned after the initial value, in requestQposId.
	 */
	enum QposStep {
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO;
	}

	// 广播接收器
	private BroadcastReceiver receiver = null;
}
