package com.newland.controller.Listener;


public interface OpenDeviceListener {

	void result(int resultCode);

}
