/*
 * Parcels a BluetoothGattDescriptor as its UUID, permissions and value, and rebuilds a new
 * descriptor from the same three fields on the reading side. It has only the Parcel constructor,
 * so an instance comes only from unparceling.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldalia.p27.lib.util.GattFormatter;

import java.util.UUID;

public class BTDescriptorProfile implements Parcelable {

	protected BluetoothGattDescriptor descriptor;

	/**
	 * Field order must match writeToParcel: the UUID, then the permissions, then the value bytes.
	 */
	public BTDescriptorProfile(Parcel parcel){
		UUID uuid = GattFormatter.readUuid(parcel);
		int permissions = parcel.readInt();
		byte[] value = parcel.createByteArray();
		descriptor = new BluetoothGattDescriptor(uuid, permissions);
		descriptor.setValue(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		GattFormatter.writeUuid(descriptor.getUuid(), dest);
		dest.writeInt(descriptor.getPermissions());
		dest.writeByteArray(descriptor.getValue());
	}

	public static final Parcelable.Creator<BTDescriptorProfile> CREATOR = new Parcelable.Creator<BTDescriptorProfile>() {
	    public BTDescriptorProfile createFromParcel(Parcel in) {
	        return new BTDescriptorProfile(in); 
	    }

	    public BTDescriptorProfile[] newArray(int size) {
	        return new BTDescriptorProfile[size];
	    }
	};
}
