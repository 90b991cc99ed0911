package com.newland.controller.Listener;


public interface GetCardNoListener {

	void result(String data, int resultCode);

}
