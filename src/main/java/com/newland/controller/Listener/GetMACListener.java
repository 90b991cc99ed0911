package com.newland.controller.Listener;


public interface GetMACListener {

	void result(String data, int resultCode);

}
