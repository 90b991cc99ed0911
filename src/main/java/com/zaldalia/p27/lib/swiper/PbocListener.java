package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's track data (onResult) or its field 55 data (onPbocSucc), or an error. A caller overrides the one it waits for.
 */
public interface PbocListener {
	default void onResult(TrackInfo info) {
	}

	default void onPbocSucc(TlvData tlvData) {
	}

	void onError(int code, String message);
}
