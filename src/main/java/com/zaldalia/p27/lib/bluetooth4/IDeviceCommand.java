package com.zaldalia.p27.lib.bluetooth4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The commands BleService sends to the GATT service (AppConfig) it binds to. The service runs in the
 * app's process, so its binder is the command object itself.
 */
public interface IDeviceCommand extends IInterface {

	void scanDevices(String[] uuidFilters, int scanMillis) throws RemoteException;

	void stopDeviceScan() throws RemoteException;

	void connectDevice(String address, int timeout) throws RemoteException;

	void disconnectDevice(String address) throws RemoteException;

	int getConnectionState(String address) throws RemoteException;

	boolean discoverServices(String address) throws RemoteException;

	boolean writeCharacteristicByteArray(String address, String serviceUuid, String characteristicUuid, byte[] value)
			throws RemoteException;

	boolean setCharacteristicNotification(String address, String serviceUuid, String characteristicUuid, boolean enable)
			throws RemoteException;

	abstract class Stub extends Binder implements IDeviceCommand {

		public static IDeviceCommand asInterface(IBinder binder) {
			return binder instanceof IDeviceCommand ? (IDeviceCommand) binder : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
