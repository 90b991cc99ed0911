/*
 * Runs a BLE session through an IDeviceCommand interface obtained by binding a service, and turns
 * broadcast events into typed ResponseMessage objects for the ResultCallback. A connection flows
 * from connect() to a connection-state broadcast, then to discoverServices, then to a
 * services-discovered broadcast that records connectedDevice, sets connectedFlag and enables
 * notifications. write() sends a request in 20-byte frames, each awaiting a write broadcast. It
 * then blocks until onDataReceived reassembles an 'LK'-headed reply from change notifications, the
 * timeout thread fires, or a local error arrives. setCallback must run before any event arrives,
 * since the code calls the callback without a null check.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.zaldalia.p27.lib.util.GattFormatter;
import com.zaldalia.p27.lib.util.BleLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BleService extends Service {
	private final static String TAG = BleService.class.getSimpleName();
	
	/**
	 * Static, so it is shared by every instance. It is cleared when a scan starts, filled by
	 * DeviceDiscoveredReceiver so each address is reported once, and read by
	 * ServicesDiscoveredReceiver to resolve connectedDevice.
	 */
	public static Map<String, BluetoothDevice> discoveredDevices = new HashMap<String, BluetoothDevice>();
	
	public scanStopReceiver scanStopReceiver;

	/**
	 * Null until onServiceConnected, and null again after onServiceDisconnected. startScan reports
	 * error 124 when it is null, while the other callers expect it to be set.
	 */
	public IDeviceCommand mService;

	public  ServiceConnectionImpl serviceConnection;
	public DeviceDiscoveredReceiver deviceDiscoveredReceiver;
	public  ServicesDiscoveredReceiver servicesDiscoveredReceiver;
	public ConnectionStateReceiver connectionStateReceiver;
	public RssiReceiver rssiReceiver;
	/**
	 * True from a scanDevices request until stopScan, disconnect or the scan-stopped broadcast
	 * clears it; startScan ignores calls while it is true.
	 */
	public boolean scanning = false;
	public BluetoothDevice connectedDevice;
	/**
	 * Static, so it outlives the instance. It is set when service discovery finds the expected
	 * service and cleared when connectedDevice disconnects. It is checked before disconnectDevice
	 * calls and before a service is claimed again.
	 */
	public static boolean connectedFlag = false;

	public boolean active = false;
	
	/**
	 * Static and overwritten by each constructor, so binding, registering and unregistering all go
	 * through the most recent context.
	 */
	public static Context context;

	/**
	 * Current capacity of buffer, starting at 3072 bytes. onDataReceived grows it by 1024 and
	 * write() resets it; being static, all instances share the value.
	 */
	private static int bufferSize = 1024 * 3;

	private byte[] result = null;
	private Object resultLock = new Object();
	/**
	 * True while write() waits on resultLock. It keeps the timeout thread polling and tells
	 * LocalDeviceErrorReceiver to wake the waiter.
	 */
	private boolean waitingForResult = false;

	private long startTime = 0;
	private long currentTime = 0;

	/**
	 * In seconds; the timeout thread multiplies it by 1000 to compare it with elapsed
	 * milliseconds.
	 */
	private int timeoutSeconds;

	private boolean bound = false;

	/**
	 * write() waits on this after each frame; CharacteristicWriteReceiver notifies it so the next
	 * frame can go out.
	 */
	private Object writeLock = new Object();
	/**
	 * handle the outtimed
	 */
	private Runnable timeoutRunnable = new Runnable() {
		// Polls once a second while a write is waiting and wakes it through resultLock once more
		// than timeoutSeconds have passed since startTime. If the reply arrives first, write()
		// clears waitingForResult and the loop ends on its next pass.
		public void run() {
			while (waitingForResult) {
				currentTime = System.currentTimeMillis();
				// With timeoutSeconds 5 the test needs more than 5000 ms. Checks happen about once
				// per second, so the wake comes roughly 5 to 6 seconds after startTime.
				if (currentTime - startTime > timeoutSeconds * 1000) {
					BleLog.warn(TAG, "receive data outTime...");
					synchronized (resultLock) {
						resultLock.notifyAll();
					}
					break;
				}
				SystemClock.sleep(1000);
			}
		}
	};

	public CharacteristicChangedReceiver characteristicChangedReceiver;
	// 每次接收到的数据包的大小
	private int chunkLength = 0;
	// 每个数据包结构（固定值5个字节+具体的数据值）的后面几个字节表示数据真正的大小，不包含supplier的5个字节以及checksum
	private int expectedLength = 0;
	// 该数据包结构接收到的总大小
	private int receivedLength = 0;
	/**
	 * Holds the reply being reassembled: bytes 0 and 1 are the header letters and bytes 2 and 3
	 * the length, high byte first.
	 */
	private byte[] buffer = new byte[bufferSize];
	public LocalErrorReceiver localErrorReceiver;
	public CharacteristicReadReceiver characteristicReadReceiver;
	public CharacteristicWriteReceiver characteristicWriteReceiver;

	/**
	 * Returned by onBind; LocalBinder declares no methods.
	 */
	private final IBinder binder = new LocalBinder();
	private ResultCallback callback;
	
	
	/**
	 * Created directly with a context rather than started by the system. Binding and receiver
	 * registration happen here, so each instance is paired with a release() call.
	 */
	public BleService(Context context) {
		this.context = context;
		initialize();
	}
	
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}
	
	public void initialize() {
		BleLog.debug(TAG, "initializeDeviceService...");
		serviceConnection = new ServiceConnectionImpl();
		Intent gattServiceIntent = new Intent(context, AppConfig.class);
		// The result is only logged. bound becomes true even when bindService returns false, and
		// mService stays null until onServiceConnected runs.
		boolean ret = context.bindService(gattServiceIntent, serviceConnection, context.BIND_AUTO_CREATE);
		bound = true;
		BleLog.debug(TAG, "bindService ret::" + ret);
		deviceDiscoveredReceiver = new DeviceDiscoveredReceiver();
		registerReceiver(deviceDiscoveredReceiver, AppConfig.ACTION_DEVICE_FOUND);
		scanStopReceiver = new scanStopReceiver();
		registerReceiver(scanStopReceiver, AppConfig.ACTION_SCAN_STOPPED);
		
		servicesDiscoveredReceiver = new ServicesDiscoveredReceiver();
		registerReceiver(servicesDiscoveredReceiver, AppConfig.ACTION_SERVICES_DISCOVERED);
		connectionStateReceiver = new ConnectionStateReceiver();
		registerReceiver(connectionStateReceiver, AppConfig.ACTION_CONNECTION_STATE);
		rssiReceiver = new RssiReceiver();
		registerReceiver(rssiReceiver, AppConfig.ACTION_RSSI);
		characteristicChangedReceiver = new CharacteristicChangedReceiver();
		registerReceiver(characteristicChangedReceiver, AppConfig.ACTION_CHARACTERISTIC_CHANGED);
		characteristicReadReceiver = new CharacteristicReadReceiver();
		registerReceiver(characteristicReadReceiver, AppConfig.ACTION_CHARACTERISTIC_READ);
		characteristicWriteReceiver = new CharacteristicWriteReceiver();
		registerReceiver(characteristicWriteReceiver, AppConfig.ACTION_CHARACTERISTIC_WRITE);
		localErrorReceiver = new LocalDeviceErrorReceiver();
		registerReceiver(localErrorReceiver, AppConfig.ACTION_LOCAL_ERROR);
	}
	
	protected void registerReceiver(BroadcastReceiver receiver,
			String action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		// From API 33 the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * 连接设备
	 * @param ka
	 */
	public void connect(String ka) {
		try {
			int state = mService.getConnectionState(ka);
			// Already connected to this same address: nothing is reconnected, and the type 6
			// InitOk reply with the device's name and address is reported at once.
			if(state == BluetoothProfile.STATE_CONNECTED && connectedDevice != null && ka.equals(connectedDevice.getAddress())) {
				ResponseMessage response = new ResponseMessage();
				response.setType(6);
				response.setMessage("InitOk");
				DeviceInfo2 deviceInfo = new DeviceInfo2();
				deviceInfo.setAddress(connectedDevice.getAddress());
				deviceInfo.setName(connectedDevice.getName());
				response.setData(deviceInfo);
				callback.onResult(response);
			}else if(state != BluetoothProfile.STATE_CONNECTING) {
				BleLog.debug(TAG, "mService.connectDevice...");
				if(connectedFlag) {
					mService.disconnectDevice(connectedDevice.getAddress());
				}
				mService.connectDevice(ka, 30000);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * scan the ble device
	 * @param uuids
	 * @param scanMillis
	 */
	public void startScan(List<String> uuids, long scanMillis) {
		try{
			if(!scanning) {
				discoveredDevices.clear();	
				// Without the bound interface the scan cannot start: type 10 with error 124 is
				// reported and scanning stays false.
				if(mService == null) {
					BleLog.warn(TAG, "mService is null...");
					ResponseMessage response = new ResponseMessage();
					response.setType(10);
					response.setMessage("绑定服务失败");
					response.setErrorCode(124);
					callback.onResult(response);
				}else {
					scanning = true;
					// Stays null when no UUIDs are given, so scanDevices receives no filter;
					// scanMillis is narrowed to int for the call.
					String[] uuidFilters = null;
					if (uuids != null && !uuids.isEmpty()) {
						int uuidSize = uuids.size();
						uuidFilters = new String[uuidSize];
						for (int i = 0; i < uuidSize; i++) {
							uuidFilters[i] = uuids.get(i);
						}
					}
					mService.scanDevices(uuidFilters, (int) scanMillis);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one notification chunk to buffer. Once a whole frame is present, it copies the frame
	 * to result and wakes write(). Empty chunks are ignored.
	 */
	public void onDataReceived(byte[] value) {
		BleLog.debug(TAG, "handleData>>>value::" + BleLog.toHexString(value));
		chunkLength = value.length;
		if (chunkLength > 0) {
			receivedLength += chunkLength;
			// Grows by 1024 bytes and keeps the old contents: with 3060 bytes held and a 20-byte
			// chunk, receivedLength 3080 exceeds 3072, so the buffer becomes 4096.
			if (receivedLength > bufferSize) {
				byte[] temp = new byte[bufferSize];
				System.arraycopy(buffer, 0, temp, 0, bufferSize);
				bufferSize += 1024;
				buffer = new byte[bufferSize];
				System.arraycopy(temp, 0, buffer, 0, temp.length);
			}
			// The chunk lands right after the bytes already held, at offset receivedLength -
			// chunkLength.
			System.arraycopy(value, 0, buffer, receivedLength - chunkLength,
					chunkLength);
			// The header is parsed only once at least five bytes are in, and only while no length
			// is known yet.
			if (receivedLength >= 5) {
				if (expectedLength == 0) {
					byte high = buffer[0];
					byte low = buffer[1];
					char d1 = BleLog.toChar(high);
					char d2 = BleLog.toChar(low);
					if (d1 == 'L' && d2 == 'K') {
						byte lenH = buffer[2];
						byte lenL = buffer[3];
						BleLog.debug(TAG, "lenH::" + (int) BleLog.toChar(lenH)
								+ ">>>lenL::" + (int) BleLog.toChar(lenL));
						// Big-endian length from bytes 2 and 3: if BleLog.toChar gives 1 and 2,
						// expectedLength is 1 * 256 + 2 = 258.
						expectedLength = (BleLog.toChar(lenH) << 8)
								+ BleLog.toChar(lenL);
						BleLog.debug(TAG, "dataLen::" + expectedLength);
					} else {
						// Not an 'LK' header: both counters reset, so everything held is discarded
						// and the next chunk starts a new frame.
						expectedLength = 0;
						receivedLength = 0;
					}
				}
				// Six bytes beyond expectedLength are required. With expectedLength 258, the frame
				// completes once 264 bytes are held, and any extra bytes in the last chunk are
				// copied into result too.
				if (receivedLength >= expectedLength + 6) {
					result = new byte[receivedLength];
					System.arraycopy(buffer, 0, result, 0, receivedLength);
					expectedLength = 0;
					receivedLength = 0;
					// While write() is sending frames it holds resultLock, so this block waits
					// until write() releases the lock in resultLock.wait().
					synchronized (resultLock) {
						resultLock.notifyAll();
					}
				}
			}
		}
	}
	
	/**
	 * Sends requestData and blocks for the reply. It returns the reassembled frame, or null when
	 * the wait ends through the timeout thread or a local error before a frame completes. The
	 * timeout counts from before the first frame is sent, and an empty request sends nothing and
	 * just waits.
	 */
	public byte[] write(byte[] requestData, int timeout) {
		result = null;
		try {
			timeoutSeconds = timeout;
			synchronized (resultLock) {
				startTime = System.currentTimeMillis();
				int dataLen = requestData.length;
				// Frames hold at most 20 bytes. 45 bytes give 45 / 20 = 2 plus one for the
				// remainder, so frames of 20, 20 and 5; 40 bytes give exactly two frames of 20.
				int frameCount = dataLen / 20;
				if (dataLen % 20 != 0) {
					frameCount += 1;
				}
				byte[] tempData = null;
				for (int i = 0, index = 0; i < frameCount; i++) {
					if (i == frameCount - 1) {
						tempData = new byte[dataLen - index];
						System.arraycopy(requestData, index, tempData, 0,
								tempData.length);
					} else {
						tempData = new byte[20];
						System.arraycopy(requestData, index, tempData, 0,
								tempData.length);
						index += 20;
					}
					synchronized (writeLock) {
						mService.writeCharacteristicByteArray(connectedDevice.getAddress(),
								GattUuids.serviceUuidString,
								GattUuids.notifyUuidString, tempData);
						// Blocks until CharacteristicWriteReceiver notifies, one frame at a time;
						// resultLock stays held throughout.
						writeLock.wait();
					}
				}
				// Reassembly restarts from an empty 3072-byte buffer once the last frame is
				// confirmed, so bytes received before this point are dropped.
				chunkLength = 0;
				expectedLength = 0;
				receivedLength = 0;
				bufferSize = 1024 * 3;
				buffer = new byte[bufferSize];
				// Starts one timeout thread per wait; the thread reads startTime and
				// timeoutSeconds from the fields set above.
				if (!waitingForResult) {
					waitingForResult = true;
					new Thread(timeoutRunnable).start();
				}
				// Releases resultLock and sleeps until onDataReceived, the timeout thread or
				// LocalDeviceErrorReceiver calls notifyAll.
				resultLock.wait();
				waitingForResult = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clearing scanning before the call means a later scan-stopped broadcast finds it false and
	 * reports no type 9.
	 */
	public void stopScan() {
		try{
			if (scanning) {
				scanning = false;
				mService.stopDeviceScan();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops any scan, asks the service to drop ka only while connectedFlag is set, and clears
	 * bound. connectedFlag itself is cleared later by the disconnect broadcast.
	 */
	public void disconnect(String ka) {
		try {
			if (scanning) {
				scanning = false;
				mService.stopDeviceScan();

			}
			if(connectedFlag) {
				mService.disconnectDevice(ka);
			}
			if (serviceConnection != null && bound) {
				bound = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unbinds the service and unregisters the nine receivers that initialize() set up. Called when
	 * the instance is discarded (BluetoothApiImpl, on creating the next one); disconnect() keeps
	 * both, so the same instance can connect again.
	 */
	public void release() {
		context.unbindService(serviceConnection);
		bound = false;
		BroadcastReceiver[] receivers = { deviceDiscoveredReceiver, scanStopReceiver, servicesDiscoveredReceiver,
				connectionStateReceiver, rssiReceiver, characteristicChangedReceiver, characteristicReadReceiver,
				characteristicWriteReceiver, localErrorReceiver };
		for (BroadcastReceiver receiver : receivers) {
			context.unregisterReceiver(receiver);
		}
	}
	
	public class LocalBinder extends Binder {
	}
	
	/**
	 * On connect, service discovery is requested, continuing the chain in
	 * ServicesDiscoveredReceiver. On disconnect, only the tracked connectedDevice counts: it
	 * clears connectedFlag and reports type 5 with the address.
	 */
	private class ConnectionStateReceiver extends ConnectionStateReceiverBase {
		@Override
		public void onConnectionState(String deviceAdress, int state) {
			if (state == BluetoothGatt.STATE_CONNECTED) {
				try {
					mService.discoverServices(deviceAdress);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (state == BluetoothGatt.STATE_DISCONNECTED) {
				BleLog.debug(TAG, "onConnectionState>>>deviceAdress::"
						+ deviceAdress);
				if(connectedDevice != null && deviceAdress.equals(connectedDevice.getAddress())) {
					Log.i(TAG, "蓝牙丢失:" + deviceAdress);
					connectedFlag = false;
					ResponseMessage response = new ResponseMessage();
					response.setMessage("DisConnect");
					response.setType(5);
					response.setData(deviceAdress);
					callback.onResult(response);
				}
			}
		}
	}
	
	private class CharacteristicChangedReceiver extends CharacteristicReceiver {
		@Override
		public void onCharacteristicEvent(String deviceAddress,
				BluetoothGattService gattService,
				BluetoothGattCharacteristic characteristic, byte[] chValue,
				int status) {
			BleLog.debug(TAG, "------------CharacteristicChangedReceiver-----------");
			BleLog.debug(TAG, "chValue::" + BleLog.toHexString(chValue));
			// Only notifications from connectedDevice feed onDataReceived; others are logged and
			// dropped.
			if (connectedDevice != null
					&& deviceAddress.equals(connectedDevice.getAddress())) {
				onDataReceived(chValue);
			}
		}
	}
	
	/**
	 * Logs read results only; nothing waits on them.
	 */
	private class CharacteristicReadReceiver extends CharacteristicReceiver {
		@Override
		public void onCharacteristicEvent(String deviceAddress,
				BluetoothGattService gattService,
				BluetoothGattCharacteristic characteristic, byte[] chValue,
				int status) {
			Log.e(TAG, "------------CharacteristicReadReceiver-----------");
			Log.e(TAG, "chValue::" + BleLog.toHexString(chValue));
		}
	}

	private class CharacteristicWriteReceiver extends CharacteristicReceiver {
		@Override
		public void onCharacteristicEvent(String deviceAddress,
				BluetoothGattService gattService,
				BluetoothGattCharacteristic characteristic, byte[] chValue,
				int status) {
			Log.e(TAG, "------------CharacteristicWriteReceiver-----------");
			Log.e(TAG, "chValue::" + BleLog.toHexString(chValue));
			// Each write confirmation releases the frame loop in write() that is waiting on
			// writeLock.
			synchronized (writeLock) {
				writeLock.notify();
			}
		}
	}
	
	/**
	 * Stores the bound interface and reports type 8 BleServiceOk; when the binding is lost,
	 * mService goes back to null.
	 */
	private class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BleLog.debug(TAG, "onServiceConnected...");
			mService = IDeviceCommand.Stub.asInterface(service);
			ResponseMessage response = new ResponseMessage();
			response.setMessage("BleServiceOk");
			response.setType(8);
			callback.onResult(response);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}
	
	private class scanStopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reports type 9 only when scanning was still true, meaning the scan ended on its own;
			// stopScan and disconnect clear the flag first.
			if (scanning) {
				scanning = false;
				ResponseMessage response = new ResponseMessage();
				response.setMessage("StopScan");
				response.setType(9);
				callback.onResult(response);
			}
		}
	}
	
	private class DeviceDiscoveredReceiver extends DeviceDiscoveryReceiver {
		@Override
		public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
			BleLog.debug(TAG, "onDeviceDiscovered...");
			BleLog.debug(TAG, "device address()::" + device.getAddress());
			// Each address is reported once per scan, since startScan clears the map; the RSSI is
			// sent as a string.
			if (discoveredDevices.containsKey(device.getAddress())) {
				return;
			}
			discoveredDevices.put(device.getAddress(), device);
			ResponseMessage response = new ResponseMessage();
			response.setType(0);
			DeviceInfo2 info = new DeviceInfo2();
			info.setAddress(device.getAddress());
			info.setName(device.getName());
			info.setRssi(rssi + "");
			response.setData(info);
			response.setMessage("AddOk...");
			callback.onResult(response);
		}
	}
	
	private class ServicesDiscoveredReceiver extends  ServicesDiscoveredReceiverBase {
		@Override
		public void onServicesDiscovered(String address,
				List<BluetoothGattService> services) {
			// connectedDevice comes from the latest scan, or from the adapter if the address was not seen.
			connectedDevice = discoveredDevices.get(address);
			if (connectedDevice == null) {
				connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			}

			BluetoothGattService neptuneService = null;
			// Every service, characteristic and descriptor is logged, and stored values are
			// printed as text in the platform charset.
			for (BluetoothGattService service : services) {
				int type = service.getType();
				Log.e(TAG, "-->service type:" + GattFormatter.getServiceType(type));
				Log.e(TAG, "-->includedServices size:"
						+ service.getIncludedServices().size());
				Log.e(TAG, "-->service uuid:" + service.getUuid());
				
				List<BluetoothGattCharacteristic> characteristics = service
						.getCharacteristics();
				for (BluetoothGattCharacteristic c : characteristics) {
					Log.e(TAG, "---->char uuid:" + c.getUuid());

					int permission = c.getPermissions();
					Log.e(TAG,
							"---->char permission:"
									+ GattFormatter.getCharPermission(permission));

					int property = c.getProperties();
					Log.e(TAG,
							"---->char property:"
									+ GattFormatter.getCharProperty(property));

					byte[] data = c.getValue();
					if (data != null && data.length > 0) {
						Log.e(TAG, "---->char value:" + new String(data));
					}

					List<BluetoothGattDescriptor> descriptors = c
							.getDescriptors();
					for (BluetoothGattDescriptor d : descriptors) {
						Log.e(TAG, "-------->desc uuid:" + d.getUuid());
						int pe = d.getPermissions();
						Log.e(TAG, "-------->desc permission:"
								+ GattFormatter.getDescPermission(pe));

						byte[] desData = d.getValue();
						if (desData != null && desData.length > 0) {
							Log.e(TAG,
									"-------->desc value:" + new String(desData));
						}
					}
				}
				// The first service whose UUID matches GattUuids.serviceUuidString, ignoring case,
				// is claimed and connectedFlag is set. While the flag is already true, nothing is
				// claimed.
				if (GattUuids.serviceUuidString.equalsIgnoreCase(service.getUuid()
						.toString()) && !connectedFlag) {
					connectedFlag = true;
					neptuneService = service;
				}
			}
			
			// No service claimed: type 10 with error 105 is reported and notifications are not
			// enabled.
			if(neptuneService == null) { // 蓝牙服务启动失败
				ResponseMessage postExceptionMsg = new ResponseMessage();
				postExceptionMsg.setType(10);
				postExceptionMsg.setMessage("蓝牙服务启动失败");
				postExceptionMsg.setErrorCode(105);
				callback.onResult(postExceptionMsg);
			}else {
				ResponseMessage response = new ResponseMessage();
				response.setType(6);
				response.setMessage("InitOk");
				DeviceInfo2 deviceInfo = new DeviceInfo2();
				deviceInfo.setAddress(connectedDevice.getAddress());
				deviceInfo.setName(connectedDevice.getName());
				response.setData(deviceInfo);
				callback.onResult(response);
				// After InitOk the scan is stopped, then notifications are enabled on the
				// writeUuidString characteristic of the claimed service.
				stopScan();
				try {
					mService.setCharacteristicNotification(address, neptuneService.getUuid()
							.toString(), GattUuids.writeUuidString, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class RssiReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reports type 7 with the RSSI as data and the status extra as errorCode; both default
			// to 0 when absent.
			int rssi = intent.getIntExtra(AppConfig.EXTRA_RSSI, 0);
			int status = intent.getIntExtra(AppConfig.EXTRA_STATUS, 0);
			ResponseMessage response = new ResponseMessage();
			response.setType(7);
			response.setMessage("RssiOk");
			response.setErrorCode(status);
			response.setData(rssi);
			callback.onResult(response);
		}
	}
	
	private class LocalDeviceErrorReceiver extends LocalErrorReceiver {
		@Override
		public void onLocalDeviceError(int errCode, String errMsg,
				String deviceAddr) {
			Log.e(TAG, "------------LocalDeviceErrorRecevier-----------");
			BleLog.debug(TAG, "errorCode::" + errCode + ">>>errorMsg::" + errMsg
					+ ">>>deviceAddress::" + deviceAddr);
			// A pending write() is woken so it returns whatever result holds, normally null. The
			// error is then reported as type 10 with the code, message and address.
			if (waitingForResult) {
				synchronized (resultLock) {
					resultLock.notifyAll();
				}
			}
			ResponseMessage response = new ResponseMessage();
			response.setType(10);
			response.setMessage(errMsg);
			response.setErrorCode(errCode);
			response.setData(deviceAddr);
			callback.onResult(response);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
}
