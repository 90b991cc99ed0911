/*
 * Drives the Android Bluetooth adapter for one payment terminal: it powers the adapter on, scans
 * for nearby devices, and opens an RFCOMM socket to a chosen address. `connect` and `discovery`
 * register `DiscoveryReceiver` before enabling the adapter. If the adapter was off, the receiver
 * re-enters the same call once `STATE_ON` arrives, using the saved `mContext`, `address`, `tmo`
 * and listeners. A successful `ConnectThread` passes its socket to the shared `BluetoothIO`, which
 * then owns reading, writing and the reported state.
 */
package com.dralero.mpos.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dralero.mpos.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 管理蓝牙的开、关、连接、搜寻
 *
 */
public class BluetoothController implements BluetoothControllerInf {

	/**
	 * State codes shared with `BluetoothIO`; `setState` forwards only `CONNECTED`, `CONNECTING`
	 * and `DISCONNECT` to the listener.
	 */
	public static final int STATE_CONNECTED = 3; // 连接成功
	public static final int STATE_CONNECTING = 2; // 正在连接
	public static final int STATE_NONE = 0; // 无连接
	public static final int STATE_DISCONNECT = 4;// 无法连接
	public static final int STATE_CONNECT_LOST = 5;// 蓝牙断开

	/**
	 * Service UUID that `ConnectThread` passes to `createRfcommSocketToServiceRecord`.
	 */
	public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private static BluetoothController mController = null;
	public static int INDEX_MPOS = 1;

	private BluetoothAdapter madapter;
	private BluetoothStateListener stateListener;
	private BluetoothSearchListener searchListener;
	private DiscoveryReceiver receiver;
	private ConnectThread mConnectThread;
	private Context mContext;
	private String address;

	private int mState = STATE_NONE;
	private final String TAG = "BluetoothController";
	/**
	 * Records which operation the receiver resumes when the adapter turns on: `open_discovery`,
	 * `open_connect`, or 0 for none.
	 */
	private int open_state = 0;
	private final int open_discovery = 1;
	private final int open_connect = 2;
	private int tmo = 0;
	private boolean isDis = false;
	/**
	 * Addresses already reported in the current scan; cleared each time a scan actually starts.
	 */
	List<String> existList = new ArrayList<String>();
	private boolean isExist = false;

	private BluetoothController() {
		this.madapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	/**
	 * Created on first use, so every caller shares one adapter, one set of listeners and one
	 * connect thread.
	 */
	public static BluetoothController getInstance() {
		if (mController == null) {
			mController = new BluetoothController();
		}
		return mController;
	}

	private int getSdkVersion() {
		return Integer.parseInt(Build.VERSION.SDK);
	}

	private void registDiscoveryBluetooth(Context ctx) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registers only once, and always on `mContext`, so callers must set `mContext` before
		// calling.
		if (receiver == null) {
			receiver = new DiscoveryReceiver();
			mContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 更新连接状态并通知监听者
	 */
	private synchronized void setState(int state) {
		Log2.debug(TAG, "setState() " + mState + " -> " + state);
		this.mState = state;
		if (state == STATE_CONNECTED || state == STATE_DISCONNECT
				|| state == STATE_CONNECTING) {
			if (stateListener != null) {
				stateListener.onStateChange(state);
			}
		}
	}

	private void unRegistDiscoveryBluetooth() {
		try {
			if (receiver != null) {
				mContext.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 关闭蓝牙
	 */
	@Override
	public void closeBluetooth() {
		stop();
		// `stop()` runs first so the connect thread and the data link are closed before the
		// adapter goes down.
		if (madapter.isEnabled()) {
			madapter.disable();
		}
		return;
	}

	/**
	 * 蓝牙连接
	 * 
	 * @param context 上下文
	 * @param address 目标设备蓝牙地址
	 * @param listener 蓝牙连接状态回调
	 * */
	@Override
	public synchronized void connect(Context context, String address,
			BluetoothStateListener listener) {
		stateListener = listener;
		mContext = context;
		open_state = open_connect;
		this.address = address;
		// Registering before `openBluetooth` lets the adapter's `STATE_CHANGED` broadcast reach
		// the receiver, which calls `connect` again with the saved address and listener.
		registDiscoveryBluetooth(mContext);
		// When the adapter was off this returns false and nothing more happens here until the
		// re-entry.
		if (openBluetooth()) {
			// Once the adapter is on the receiver is dropped, so no further re-entry occurs.
			unRegistDiscoveryBluetooth();
			BluetoothDevice device = madapter.getRemoteDevice(address);
			if (device != null) {
				// 连接到设备
				if (mState == STATE_CONNECTING) {
					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
				}
				// 停止现有的工作起动新线程连接到设备
				BluetoothIO.getInstance().stop();
				mConnectThread = new ConnectThread(device);
				mConnectThread.start();
				setState(STATE_CONNECTING);
			} else {
				setState(STATE_DISCONNECT);
			}
		}
	}

	/**
	 * Called from `ConnectThread` after a successful `connect()`. `BluetoothIO` starts reading and
	 * reports `CONNECTED` to the listener set here.
	 */
	public synchronized void connected(BluetoothSocket mmSocket,
			BluetoothDevice device) {
		Log2.debug(TAG, "connected");
		// 取消线程已号召，因为我们只想要一个连接
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		BluetoothIO.getInstance().setListener(stateListener);
		BluetoothIO.getInstance().setSocket(mmSocket);
		return;
	}

	/**
	 * 发现蓝牙设备
	 * 
	 * @param ctx 上下文
	 * @param timeout 搜索时长（秒）
	 * @param listener 搜索回调
	 */
	@Override
	public synchronized void discovery(final Context ctx, final int timeout,
			final BluetoothSearchListener listener) {
		searchListener = listener;
		open_state = open_discovery;
		mContext = ctx;
		tmo = timeout;
		// Marks a scan as active; `stopDiscovery` clears it, so the timer does nothing if the scan
		// was already stopped.
		isDis = true;
		registDiscoveryBluetooth(ctx);
		if (openBluetooth()) {
			existList.clear();
			madapter.startDiscovery();
			// Timer thread: with a timeout of 10 it sleeps 10000 ms, then reports `onStopSearch`
			// and stops the scan.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(timeout * 1000);
						if (isDis) {
							if (searchListener != null) {
								listener.onStopSearch();
							}
							stopDiscovery();
						}
					} catch (InterruptedException e) {
					}
				}
			}).start();
		}
		return;
	}

	@Override
	public synchronized int getState() {
		// Reports the data-link state held by `BluetoothIO`, not `mState`.
		return BluetoothIO.getInstance().getState();
	}

	/**
	 * 打开蓝牙
	 */
	public boolean openBluetooth() {
		// True only when the adapter was already on. `enable()` completes later, signalled by
		// `ACTION_STATE_CHANGED`.
		boolean isopen = false;
		if (!madapter.isEnabled()) {
			madapter.enable();
		} else {
			isopen = true;
		}
		return isopen;
	}

	@Override
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		BluetoothIO.getInstance().stop();
		// `STATE_NONE` is recorded but not forwarded to the listener.
		setState(STATE_NONE);
	}

	/**
	 * 关闭扫描
	 */
	@Override
	public synchronized void stopDiscovery() {
		if (madapter.isDiscovering()) {
			madapter.cancelDiscovery();
		}
		// Also drops the receiver, so a scan still waiting for the adapter to power up is not
		// resumed.
		unRegistDiscoveryBluetooth();
		isDis = false;
	}

	class DiscoveryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = madapter.getState();
				if (state == BluetoothAdapter.STATE_ON) {
					try {
						// Short pause after `STATE_ON` before resuming the saved operation.
						Thread.sleep(200);
					} catch (InterruptedException e1) {
					}
					// The adapter is now on, so the re-entered call proceeds past `openBluetooth`.
					if (open_state == open_discovery) {
						discovery(mContext, tmo, searchListener);
					}

					if (open_state == open_connect) {
						connect(mContext, address, stateListener);
					}
				}
			}
			BluetoothDevice curdevice = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (curdevice != null) {
				if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
					// Compares addresses case-insensitively against `existList`, so each device is
					// reported once per scan.
					isExist = false;
					for (String list_address : existList) {
						if (list_address.equalsIgnoreCase(curdevice
								.getAddress())) {
							Log2.info(getClass(), "list_address:"
									+ list_address
									+ ":"
									+ curdevice
											.getAddress());
							isExist = true;
						}

					}
					if (!isExist) {
						existList.add(curdevice.getAddress());
						MposDevice device = new MposDevice();
						device.setAddress(curdevice.getAddress());
						device.setName(curdevice.getName());
						searchListener.onSearchDevice(device);
					}
				} else if (intent.getAction().equals(
						BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					// The scan ending drops the receiver but leaves `isDis` set, so the timer
					// still calls `onStopSearch`.
					unRegistDiscoveryBluetooth();
				}
			}
		}
	}

	public interface BluetoothSearchListener {
		public void onSearchDevice(MposDevice mPosDevice);

		public void onStopSearch();
	}

	public interface BluetoothStateListener {
		public void onStateChange(int state);
	}

	/**
	 * 蓝牙连接线程，连接远端设备
	 * 
	 */
	private class ConnectThread extends Thread {
		/**
		 * Null when socket creation failed in the constructor.
		 */
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket temp = null;
			// 得到一个的BluetoothSocket连接与给定设备
			try {
				int sdkVersion = getSdkVersion();
				Log2.debug(TAG, "SdkVersion: " + sdkVersion);
				temp = device.createRfcommSocketToServiceRecord(UUID
						.fromString(SPP_UUID));
			} catch (Exception e) {
				Log2.error(TAG, "Socket Type: create() failed");
				setState(STATE_DISCONNECT);
			}
			socket = temp;
		}

		public void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log2.error(TAG, "close()" + " of connect  socket failed");
			}
		}

		@Override
		public void run() {
			Log2.info(TAG, "BEGIN mConnectThread ");
			setName("ConnectThread");
			stopDiscovery();
			try {
				// 是一个阻塞调用，连接将成功返回的接触或异常
				socket.connect();
			} catch (IOException e) {
				// On failure the socket is closed and `DISCONNECT` reported; no data link is set
				// up.
				try {
					socket.close();
				} catch (IOException e2) {
					Log2.error(TAG,
							"unable to close()" + " socket during connection failure e2");
				}
				setState(STATE_DISCONNECT);
				return;
			}
			// 重置ConnectThread同步本身因为我们做BT连接线程
			synchronized (BluetoothController.this) {
				BluetoothController.this.mConnectThread = null;
			}
			// 做管理连接(传输)
			connected(socket, device);
		}

	}

}
