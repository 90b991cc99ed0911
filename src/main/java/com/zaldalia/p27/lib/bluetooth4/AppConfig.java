package com.zaldalia.p27.lib.bluetooth4;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.zaldalia.p27.lib.util.GattFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT service BleService binds to, and the names of the broadcasts it sends: it scans (through
 * BleScanner), connects, discovers services, writes characteristics and turns notifications on, and
 * reports each event as a local broadcast that BleService's receivers read.
 */
public class AppConfig extends Service {

	public static final String ACTION_DEVICE_FOUND = "com.zaldalia.p27.ACTION_DEVICE_FOUND";
	public static final String ACTION_SCAN_STOPPED = "com.zaldalia.p27.ACTION_SCAN_STOPPED";
	public static final String ACTION_SERVICES_DISCOVERED = "com.zaldalia.p27.ACTION_SERVICES_DISCOVERED";
	public static final String ACTION_CONNECTION_STATE = "com.zaldalia.p27.ACTION_CONNECTION_STATE";
	public static final String ACTION_RSSI = "com.zaldalia.p27.ACTION_RSSI";
	public static final String ACTION_CHARACTERISTIC_CHANGED = "com.zaldalia.p27.ACTION_CHARACTERISTIC_CHANGED";
	public static final String ACTION_CHARACTERISTIC_READ = "com.zaldalia.p27.ACTION_CHARACTERISTIC_READ";
	public static final String ACTION_CHARACTERISTIC_WRITE = "com.zaldalia.p27.ACTION_CHARACTERISTIC_WRITE";
	public static final String ACTION_LOCAL_ERROR = "com.zaldalia.p27.ACTION_LOCAL_ERROR";

	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_DEVICE = "device";
	public static final String EXTRA_RSSI = "rssi";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_SERVICE = "service";
	public static final String EXTRA_CHARACTERISTIC = "characteristic";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

	/** Whether a scan stops by itself when its time is up. */
	public static boolean stopScanOnTimeout = true;

	private final Map<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
	private final Map<String, Integer> states = new HashMap<String, Integer>();
	private BleScanner scanner;

	private void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void error(int code, String message, String address) {
		send(new Intent(ACTION_LOCAL_ERROR).putExtra(EXTRA_ERROR_CODE, code).putExtra(EXTRA_ERROR_MESSAGE, message)
				.putExtra(EXTRA_ADDRESS, address));
	}

	private static BTServiceProfile profile(BluetoothGattService service) {
		Parcel p = Parcel.obtain();
		try {
			GattFormatter.writeUuid(service.getUuid(), p);
			p.writeInt(service.getType());
			p.writeInt(service.getCharacteristics().size());
			for (BluetoothGattCharacteristic c : service.getCharacteristics())
				new BTCharacteristicProfile(c).writeToParcel(p, 0);
			p.setDataPosition(0);
			return new BTServiceProfile(p);
		} finally {
			p.recycle();
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			states.put(address, newState);
			send(new Intent(ACTION_CONNECTION_STATE).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_STATE, newState)
					.putExtra(EXTRA_STATUS, status));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			ArrayList<BTServiceProfile> list = new ArrayList<BTServiceProfile>();
			for (BluetoothGattService s : gatt.getServices())
				list.add(profile(s));
			send(new Intent(ACTION_SERVICES_DISCOVERED).putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress())
					.putParcelableArrayListExtra(EXTRA_SERVICE, list));
		}

		private void characteristic(String action, BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			send(new Intent(action).putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress())
					.putExtra(EXTRA_SERVICE, profile(c.getService())).putExtra(EXTRA_CHARACTERISTIC, new BTCharacteristicProfile(c))
					.putExtra(EXTRA_STATUS, status));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			characteristic(ACTION_CHARACTERISTIC_CHANGED, gatt, c, 0);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			characteristic(ACTION_CHARACTERISTIC_READ, gatt, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			characteristic(ACTION_CHARACTERISTIC_WRITE, gatt, c, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			send(new Intent(ACTION_RSSI).putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress()).putExtra(EXTRA_RSSI, rssi)
					.putExtra(EXTRA_STATUS, status));
		}
	};

	private BluetoothGattCharacteristic find(String address, String serviceUuid, String characteristicUuid) {
		BluetoothGatt gatt = gatts.get(address);
		BluetoothGattService s = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
		return s == null ? null : s.getCharacteristic(UUID.fromString(characteristicUuid));
	}

	private final IDeviceCommand.Stub binder = new IDeviceCommand.Stub() {
		@Override
		public void scanDevices(String[] uuidFilters, int scanMillis) {
			try {
				if (scanner == null) {
					scanner = new BleScanner(AppConfig.this, new BleScanner.ScanListener() {
						@Override
						public void onScanStarted() {
						}

						@Override
						public void onScanStopped() {
							send(new Intent(ACTION_SCAN_STOPPED));
						}

						@Override
						public void onDeviceFound(BluetoothDevice device, int rssi) {
							send(new Intent(ACTION_DEVICE_FOUND).putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_RSSI, rssi));
						}
					});
				}
				UUID[] filter = null;
				if (uuidFilters != null) {
					filter = new UUID[uuidFilters.length];
					for (int i = 0; i < filter.length; i++)
						filter[i] = UUID.fromString(uuidFilters[i]);
				}
				scanner.startScan(filter, scanMillis);
			} catch (BluetoothException e) {
				error(100, e.getMessage(), null);
			}
		}

		@Override
		public void stopDeviceScan() {
			if (scanner != null)
				scanner.stopScan();
		}

		@Override
		public void connectDevice(String address, int timeout) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				error(101, "no Bluetooth", address);
				return;
			}
			BluetoothGatt old = gatts.remove(address);
			if (old != null)
				old.close();
			states.put(address, BluetoothProfile.STATE_CONNECTING);
			gatts.put(address, adapter.getRemoteDevice(address).connectGatt(AppConfig.this, false, gattCallback));
		}

		@Override
		public void disconnectDevice(String address) {
			BluetoothGatt gatt = gatts.remove(address);
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
			states.put(address, BluetoothProfile.STATE_DISCONNECTED);
		}

		@Override
		public int getConnectionState(String address) {
			Integer s = states.get(address);
			return s == null ? BluetoothProfile.STATE_DISCONNECTED : s;
		}

		@Override
		public boolean discoverServices(String address) {
			BluetoothGatt gatt = gatts.get(address);
			return gatt != null && gatt.discoverServices();
		}

		@Override
		public boolean writeCharacteristicByteArray(String address, String serviceUuid, String characteristicUuid,
				byte[] value) {
			BluetoothGattCharacteristic c = find(address, serviceUuid, characteristicUuid);
			if (c == null)
				return false;
			c.setValue(value);
			return gatts.get(address).writeCharacteristic(c);
		}

		@Override
		public boolean setCharacteristicNotification(String address, String serviceUuid, String characteristicUuid,
				boolean enable) {
			BluetoothGattCharacteristic c = find(address, serviceUuid, characteristicUuid);
			return c != null && gatts.get(address).setCharacteristicNotification(c, enable);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
