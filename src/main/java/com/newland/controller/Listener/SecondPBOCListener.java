package com.newland.controller.Listener;


public interface SecondPBOCListener {

	void result(byte[] icData, int resultCode);

}
