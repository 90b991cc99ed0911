/*
 * Lets a BluetoothGattCharacteristic cross a Parcel. writeToParcel stores the UUID, properties,
 * permissions and value in that order, and the Parcel constructor reads them back in the same
 * order to build a fresh characteristic. BTServiceProfile reuses both halves to nest
 * characteristics inside a service record.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldalia.p27.lib.util.GattFormatter;

import java.util.UUID;

public class BTCharacteristicProfile implements Parcelable {

	protected BluetoothGattCharacteristic characteristic;

	public BTCharacteristicProfile(BluetoothGattCharacteristic characteristic){
		this.characteristic = characteristic;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing either side alone
	 * misaligns every later read, including those of the enclosing service. Descriptors are not
	 * carried, so the rebuilt characteristic has none.
	 */
	public BTCharacteristicProfile(Parcel parcel){
		UUID uuid = GattFormatter.readUuid(parcel);
		int properties = parcel.readInt();
		int permissions = parcel.readInt();
		byte[] value = parcel.createByteArray();
		characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
		characteristic.setValue(value);
	}

	public BluetoothGattCharacteristic getCharacteristic(){
		return characteristic;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		GattFormatter.writeUuid(characteristic.getUuid(), dest);
		dest.writeInt(characteristic.getProperties());
		dest.writeInt(characteristic.getPermissions());
		dest.writeByteArray(characteristic.getValue());
	}

	/**
	 * Android rebuilds instances through this creator, and it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<BTCharacteristicProfile> CREATOR = new Parcelable.Creator<BTCharacteristicProfile>() {
	    public BTCharacteristicProfile createFromParcel(Parcel in) {
	        return new BTCharacteristicProfile(in); 
	    }

	    public BTCharacteristicProfile[] newArray(int size) {
	        return new BTCharacteristicProfile[size];
	    }
	};
}
