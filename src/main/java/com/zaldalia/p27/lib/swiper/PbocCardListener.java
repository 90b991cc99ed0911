package com.zaldalia.p27.lib.swiper;

/**
 * The IC card's field 55 data, or an error.
 */
public interface PbocCardListener {
	void onResult(IcCardData data);

	void onError(int code, String message);
}
