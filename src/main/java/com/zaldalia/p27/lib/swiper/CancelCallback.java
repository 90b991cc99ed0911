package com.zaldalia.p27.lib.swiper;

/**
 * Passed when a card read is cancelled; nothing is called back.
 */
public interface CancelCallback {
}
