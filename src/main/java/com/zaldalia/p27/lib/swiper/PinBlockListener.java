package com.zaldalia.p27.lib.swiper;

/**
 * The encrypted PIN block, or an error. SwiperController reports through onResult, which hands on to onGetPinBlockSucc.
 */
public interface PinBlockListener {
	default void onResult(byte[] pinBlock) {
		onGetPinBlockSucc(pinBlock);
	}

	void onGetPinBlockSucc(byte[] pinBlock);

	void onError(int code, String message);
}
