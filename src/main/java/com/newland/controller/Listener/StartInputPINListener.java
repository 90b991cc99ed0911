package com.newland.controller.Listener;


public interface StartInputPINListener {

	void result(String data, int resultCode);

}
