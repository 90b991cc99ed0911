package com.newland.controller.Listener;


public interface ReadCardListener {

	void result(String secondTrack, String thirdTrack, String cardNo, int cardType, int resultCode);

}
