/*
 * Holds the string and parsed UUID forms of one GATT service and its write and notify
 * characteristics, though the service UUID exists here only as a string.
 */
package com.zaldalia.p27.lib.bluetooth4;

import java.util.UUID;

public class GattUuids{
	public static String serviceUuidString = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	public static String writeUuidString = "49535343-1e4d-4bd9-ba61-23c647249616";
	public static String notifyUuidString = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	
	public static final UUID writeUuid = UUID.fromString(writeUuidString);
	public static final UUID notifyUuid = UUID.fromString(notifyUuidString);
}
