/*
 * Parcels a BluetoothGattService together with its characteristics. writeToParcel stores the UUID,
 * the service type and the characteristic count, then writes each characteristic through
 * BTCharacteristicProfile. The Parcel constructor reads the count first and rebuilds that many
 * characteristics in order, adding each one to a new service. toServices unwraps a list of
 * profiles into plain services.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldalia.p27.lib.util.GattFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BTServiceProfile implements Parcelable {

	public BluetoothGattService service;

	public BTServiceProfile(Parcel parcel){
		UUID uuid = GattFormatter.readUuid(parcel);
		int type = parcel.readInt();
		// The count written ahead of the characteristics tells the loop how many nested records to
		// read; with zero, the service is rebuilt empty.
		int characteristicCount = parcel.readInt();

		service = new BluetoothGattService(uuid, type);
		for(int i = 0; i < characteristicCount; i++){
			BTCharacteristicProfile cs = new BTCharacteristicProfile(parcel);
			// Reads the characteristic field directly, which works because both classes share a
			// package.
			service.addCharacteristic(cs.characteristic);
		}
	}

	/**
	 * Keeps the input order, and the capacity is preset to the input size.
	 */
	public static List<BluetoothGattService> toServices(List<BTServiceProfile> serviceProfiles){
		List<BluetoothGattService> services = new ArrayList<BluetoothGattService>(serviceProfiles.size());
		for(BTServiceProfile sp : serviceProfiles){
			services.add(sp.getService());
		}
		return services;
	}

	public BluetoothGattService getService(){
		return service;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		GattFormatter.writeUuid(service.getUuid(), dest);
		dest.writeInt(service.getType());
		// The count must come before the records so that the reading constructor knows where this
		// service ends and the next parcel data begins.
		dest.writeInt(service.getCharacteristics().size());
		for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()){
			// Each characteristic is wrapped only to reuse its parcel layout, and the wrapper is
			// then dropped.
			new BTCharacteristicProfile(characteristic).writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<BTServiceProfile> CREATOR = new Parcelable.Creator<BTServiceProfile>() {
	    public BTServiceProfile createFromParcel(Parcel in) {
	        return new BTServiceProfile(in); 
	    }

	    public BTServiceProfile[] newArray(int size) {
	        return new BTServiceProfile[size];
	    }
	};
}
