package com.newland.controller.Listener;


public interface EndPBOCListener {

	void result(int resultCode);

}
