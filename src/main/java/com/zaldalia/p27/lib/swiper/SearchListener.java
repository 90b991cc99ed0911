package com.zaldalia.p27.lib.swiper;

/**
 * Told of each reader a search finds, then of the search's end.
 */
public interface SearchListener {
	void onDeviceFound(DeviceInfo device);

	void onSearchFinished();
}
