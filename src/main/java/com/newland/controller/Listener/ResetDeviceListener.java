package com.newland.controller.Listener;


public interface ResetDeviceListener {

	void result(int resultCode);

}
