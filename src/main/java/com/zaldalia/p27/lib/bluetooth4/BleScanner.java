/*
 * Runs Bluetooth LE discovery and keeps a list of devices already seen. The constructor gets the
 * adapter through BluetoothManager and seeds the list with GATT devices that are already
 * connected. startScan replaces the list with an empty one and stores a UUID filter, then starts a
 * HandlerThread and a fixed-rate ping timer and posts the scan start and a delayed stop onto that
 * thread. Results arrive in ScanCallback, which matches the advertised service UUID against the
 * filter and reports each new address once to the ScanListener; stopScan ends the scan and cancels
 * the ping task.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zaldalia.p27.lib.util.BleLog;
import com.zaldalia.p27.lib.util.GattFormatter;
import com.zaldalia.p27.lib.util.HexUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleScanner {
	
	static private final String TAG = BleScanner.class.getSimpleName();
	
	public interface ScanListener {
		public void onScanStarted();
		public void onScanStopped();
		public void onDeviceFound(BluetoothDevice device, int rssi);
	};

	private Context context;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private ScanCallback scanCallback;
	private ScanListener listener;
	private List<ScannedDevice> devices;
	private UUID[] uuidFilter = null;

	private ScanThread scanThread;
	private PingTask pingTask;
	/**
	 * Static, so one Timer thread is shared by every scanner instance; it is created on the first
	 * scan.
	 */
	private static Timer scanTimer = null;
	
	public BleScanner(Context context, ScanListener listener) throws BluetoothException {
		this.context = context;
		this.listener = listener;
		initialize();
	}

	/**
	 * Per-device record that findDevice and isDiscovered match on the device's address.
	 */
	public class ScannedDevice {

		private BluetoothDevice device;

		private BluetoothGatt gatt;
		private int connectState;
		private boolean connecting;
		private int retryCount;
		private ArrayDeque<Object> writeQueue;
		private TimerTask timeoutTask;
		private long lastActive;
		private boolean busy;

		@SuppressLint("NewApi")
		public ScannedDevice(BluetoothDevice device) {
			this.device = device;
			gatt = null;
			connectState = BluetoothProfile.STATE_DISCONNECTED;
			connecting = false;
			retryCount = 5;
			writeQueue = new ArrayDeque<Object>();
			timeoutTask = null;
			lastActive = 0;
			busy = false;
		}

		public String getAddress(){
			return device.getAddress();
		}
	}

	/**
	 * Background thread with its own looper. The handler is created only in onLooperPrepared, so
	 * getHandler returns null until the loop has started, and startScanThread waits for that.
	 */
	private class ScanThread extends HandlerThread {
		
		protected Handler looperHandler;
		
		public ScanThread(String name) {
			super(name);
		}
		
		public Handler getHandler(){
			return looperHandler;
		}
		
		@Override
		protected void onLooperPrepared() {
			looperHandler = new Handler();
		}
	}

	/**
	 * Runs on the Timer every 250 ms and hands its work to the scan thread's handler. Logging only
	 * on every 20th tick gives one ping about every 5 seconds (20 × 250 ms).
	 */
	private class PingTask extends TimerTask {
		
		protected Handler handler;
		protected int count;

		public PingTask(Handler handler){
			this.handler = handler;
			this.count = 0;
		}

		public void run(){
			handler.post(new Runnable() {
				public void run() {
					// count is changed only on the handler thread, and the post-increment means
					// the first tick, with count 0, logs.
					if(count++ % 20 == 0){
						BleLog.log(TAG, "ping!");
					}
				}
			});
		}
	}

	private class ScanCallback implements BluetoothAdapter.LeScanCallback{

		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			boolean hasUUID = false;
			BleLog.log(TAG, "搜索到蓝牙>>>Name::"+device.getName()+">>>getAddress::"+device.getAddress());
			BleLog.log(TAG, "scanRecord::"+BleLog.toHex(scanRecord));
			// The 16 bytes of the service UUID start at offset 14 of the scan record
			if(scanRecord != null && scanRecord.length >= 14 + 16){
				// Copies bytes 14 to 29 of the record; a record shorter than 30 bytes never
				// reaches this branch.
				byte[] UUID = new byte[16];
				for(int i =0;i<UUID.length;i++){
					UUID[i]=(byte)scanRecord[14+i];
				}

				// Reverses the order of the 16 copied bytes before they are parsed into a UUID
				// from offset 0.
				byte[] reversed = UUID;
				UUID = BleLog.reverse(reversed);

				java.util.UUID uuid = GattFormatter.parseUuid(UUID, 0);
				BleLog.log(TAG, "ScanDeviceCallback>>>onLeScan...\n" 
						+"UUID bytes = "+HexUtil.toHexString(UUID)+"\n"
						+"reversed = "+HexUtil.toHexString(reversed)+"\n"
						+"UUID = "+uuid.toString());
				// With a filter, a device passes only if its parsed UUID equals one of the
				// entries; without one, any device whose record is long enough passes.
				if(uuidFilter != null){
					BleLog.log(TAG, "mUUIDFilterList is not null...");
					for (UUID _uuid : uuidFilter) {
						if (uuid.equals(_uuid)) {
							hasUUID = true;
						}
					}
				}
				else{
					hasUUID = true;
				}
			}
			else{
				// A record that is null or too short to hold a UUID passes only when no filter is
				// set.
				hasUUID = (uuidFilter == null);
			}
			if (hasUUID){
				// Deduplicates by address, so a device that advertises repeatedly is reported once
				// per scan, with the first RSSI seen.
				if (!isDiscovered(device)) {
					BleLog.log(TAG, "onDeviceDiscovered...");
					devices.add(new BleScanner.ScannedDevice(device));
					listener.onDeviceFound(device, rssi);
				}
			}
		}
	}

	/**
	 * Throws BluetoothException when the manager or the adapter is missing, with the message taken
	 * from app resources. On repeated calls it reuses an existing manager but always makes a fresh
	 * callback and device list.
	 */
	public boolean initialize() throws BluetoothException {

		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				throw new BluetoothException(context.getString(2131296539));
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			throw new BluetoothException(context.getString(2131296540));
		}

		scanCallback = new ScanCallback();
		devices = new ArrayList<ScannedDevice>();
		// Devices already connected over GATT count as discovered, so onLeScan will not report
		// them until startScan replaces the list.
		addConnectedDevices(devices);
		
		return true;
	}
	
	private void addConnectedDevices(List<ScannedDevice> deviceList){
		List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		Iterator<BluetoothDevice> iter = connectedDevices.iterator();
		while(iter.hasNext()){
			BluetoothDevice device = iter.next();
			deviceList.add(new ScannedDevice(device));
		}
	}

	/**
	 * Linear search by address that returns null when no entry matches.
	 */
	public ScannedDevice findDevice(String address) {
		Iterator<ScannedDevice> iter = devices.iterator();
		while (iter.hasNext()) {
			ScannedDevice device = iter.next();
			if (device.getAddress().equals(address)) {
				return device;
			}
		}
		return null;
	}	
	
	public boolean isDiscovered(BluetoothDevice _device) {
		return (findDevice(_device.getAddress()) != null);
	}
	
	/**
	 * startScanThread must run first because it blocks until the scan thread's handler exists, and
	 * the posts below need that handler. The filter is stored before the scan is posted, so the
	 * first callback already sees it. scanTimeout goes to postDelayed in milliseconds, and the
	 * delayed stop happens only when AppConfig.stopScanOnTimeout is set.
	 */
	public boolean startScan(final UUID[] filter, int scanTimeout) {
		
		startScanThread();
		listener.onScanStarted();

		// Replacing the list drops devices seen earlier and those already connected, so every
		// device found in this scan is reported anew.
		devices = new ArrayList<ScannedDevice>();
		uuidFilter = filter;

		// 开启一个低功耗蓝牙扫描
		scanThread.getHandler().post(new Runnable(){
			@Override
			public void run() {
				BleLog.log(TAG, "mScanThread>>>startLeScan...");
				bluetoothAdapter.startLeScan(scanCallback);
			}
		});

		scanThread.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 当线程指定的时间到了的时候就执行的方法
				if (AppConfig.stopScanOnTimeout) {
					BleLog.log(TAG, "mScanThread>>>stopLeScan...");
					stopScan();
				}
			}
		}, scanTimeout);

		return true;
	}

	/**
	 * Each call schedules a new PingTask on the shared timer with a 0 ms delay and a 250 ms
	 * period, while the scan thread is created only once per scanner.
	 */
	protected void startScanThread(){
		
		if(scanTimer == null){
			scanTimer = new Timer();
		}
				
		if(scanThread == null){
			scanThread = new ScanThread("Scan Devices");
			scanThread.start();
		}

		// Wait until the scan thread's looper has created its handler
		Handler handler = null;
		// Polls every 20 ms until onLooperPrepared has run; an interrupt is swallowed and polling
		// goes on.
		while(handler == null){
			handler = scanThread.getHandler();
			try{
				Thread.sleep(20);
			}
			catch(Exception e){}
		}
		pingTask = new PingTask(handler);
		scanTimer.scheduleAtFixedRate(pingTask, 0, 250);
	}
	
	/**
	 * The stop request runs on the caller's thread, not the scan thread, and cancelling the ping
	 * task is guarded by the instance lock.
	 */
	public void stopScan() {

		BleLog.log(TAG, "stopLeScan...");
		bluetoothAdapter.stopLeScan(scanCallback);
		listener.onScanStopped();
		
		// scan pings
		synchronized(BleScanner.this){
			if(pingTask != null){
				pingTask.cancel();
				pingTask = null;
			}
		}
	}
}
