/*
 * Holds a device name, a device type and a list of service profiles, and moves them through a
 * Parcel. The services are written as a typed list and read back through BTServiceProfile.CREATOR,
 * so each service carries its characteristics along. toString gives the name followed by one line
 * per service.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BTDeviceProfile implements Parcelable {

	public String deviceName;
	public int deviceType;
	public ArrayList<BTServiceProfile> services;

	/**
	 * Starts from an empty list so that readTypedList has a target to fill, and the read order
	 * mirrors writeToParcel.
	 */
	public BTDeviceProfile(Parcel parcel){
		deviceName = parcel.readString();
		deviceType = parcel.readInt();
		services = new ArrayList<BTServiceProfile>();
		parcel.readTypedList(services, BTServiceProfile.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(deviceName);
		sb.append("\n");
		// Each service is printed through its own toString and then a newline, so an empty list
		// yields just the name and one newline.
		for(BTServiceProfile gs : services){
			sb.append(gs.toString());			
			sb.append("\n");			
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceName);
		dest.writeInt(deviceType);
		dest.writeTypedList(services);
	}

	public static final Parcelable.Creator<BTDeviceProfile> CREATOR = new Parcelable.Creator<BTDeviceProfile>() {
	    public BTDeviceProfile createFromParcel(Parcel in) {
	        return new BTDeviceProfile(in); 
	    }

	    public BTDeviceProfile[] newArray(int size) {
	        return new BTDeviceProfile[size];
	    }
	};
}
