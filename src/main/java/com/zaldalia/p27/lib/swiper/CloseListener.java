package com.zaldalia.p27.lib.swiper;

/**
 * Told when the link to the reader is closed.
 */
public interface CloseListener {
	void onClosed();
}
