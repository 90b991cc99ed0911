/*
 * Renders GATT service types, permissions and properties as readable text, and moves UUIDs between
 * their two longs and byte or parcel forms.
 */
package com.zaldalia.p27.lib.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Text forms of GATT constants for logs, and UUIDs in parcels and scan records.
 */
public final class GattFormatter {

	private GattFormatter() {
	}

	public static String getServiceType(int type) {
		// Any value other than SERVICE_TYPE_PRIMARY, including an unknown one, reads as
		// "SECONDARY".
		return type == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "PRIMARY" : "SECONDARY";
	}

	public static String getCharPermission(int permission) {
		return flags(permission, new int[] { BluetoothGattCharacteristic.PERMISSION_READ,
				BluetoothGattCharacteristic.PERMISSION_WRITE }, new String[] { "READ", "WRITE" });
	}

	public static String getDescPermission(int permission) {
		return flags(permission, new int[] { BluetoothGattDescriptor.PERMISSION_READ,
				BluetoothGattDescriptor.PERMISSION_WRITE }, new String[] { "READ", "WRITE" });
	}

	/**
	 * Only these five property bits get names; any other bit set in the value is ignored.
	 */
	public static String getCharProperty(int property) {
		return flags(property, new int[] { BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE },
				new String[] { "READ", "WRITE", "WRITE_NO_RESPONSE", "NOTIFY", "INDICATE" });
	}

	/**
	 * Checks each bit in array order and joins the names with "|": READ (0x02) plus NOTIFY (0x10)
	 * gives "READ|NOTIFY", and 0 gives "".
	 */
	private static String flags(int value, int[] bits, String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++)
			if ((value & bits[i]) != 0) sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
		return sb.toString();
	}

	/** The UUID in 16 bytes from offset, most significant first. */
	public static UUID parseUuid(byte[] b, int offset) {
		// The buffer is big-endian by default, and wrap throws IndexOutOfBoundsException unless 16
		// bytes remain from offset; getLong then reads from offset, high half first.
		ByteBuffer buf = ByteBuffer.wrap(b, offset, 16);
		return new UUID(buf.getLong(), buf.getLong());
	}

	public static UUID readUuid(Parcel parcel) {
		// Reads the two longs in the order writeUuid writes them; swapping either side would
		// scramble the UUID.
		return new UUID(parcel.readLong(), parcel.readLong());
	}

	public static void writeUuid(UUID uuid, Parcel dest) {
		dest.writeLong(uuid.getMostSignificantBits());
		dest.writeLong(uuid.getLeastSignificantBits());
	}
}
