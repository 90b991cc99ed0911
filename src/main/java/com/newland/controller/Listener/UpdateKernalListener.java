package com.newland.controller.Listener;


public interface UpdateKernalListener {

	void result(int resultCode);

}
