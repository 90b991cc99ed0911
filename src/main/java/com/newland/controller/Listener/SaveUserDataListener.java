package com.newland.controller.Listener;


public interface SaveUserDataListener {

	void result(int resultCode);

}
