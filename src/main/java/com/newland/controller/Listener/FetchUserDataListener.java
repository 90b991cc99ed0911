package com.newland.controller.Listener;


public interface FetchUserDataListener {

	void result(String data, int resultCode);

}
