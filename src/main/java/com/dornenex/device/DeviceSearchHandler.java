/*
 * Passes Bluetooth search events on to the callbacks held by an AcDeviceController. Each found
 * device becomes an OpenDeviceInput for searchCallback.onResult, and the end of discovery calls
 * onComplete. A disconnect goes to closeCallback instead. The owner's fields are read when each
 * event arrives, so callbacks swapped in later apply to later events.
 */
package com.dornenex.device;

import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;

final class DeviceSearchHandler implements DeviceSearchListener {
	final AcDeviceController owner;
	
	DeviceSearchHandler(AcDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void disConnected() {
		if (owner.closeCallback != null)
			owner.closeCallback.onComplete();
	}

	@Override
	public final void discoverComplete() {
		if (owner.searchCallback != null) {
			AcDeviceController.log.debug("discoverComplete");
			owner.searchCallback.onComplete();
		} else {
			AcDeviceController.log.debug("discoverComplete mDeviceSearchListener null");
		}
	}

	@Override
	public final void discoverOneDevice(DeviceInfo deviceInfo) {
		if (owner.searchCallback != null) {
			AcDeviceController.log.debug("discoverOneDevice");
			owner.searchCallback.onResult(new OpenDeviceInput(deviceInfo.getName(), deviceInfo.getIdentifier()));
		} else {
			AcDeviceController.log.debug("discoverOneDevice mDeviceSearchListener null");
		}
	}

}
