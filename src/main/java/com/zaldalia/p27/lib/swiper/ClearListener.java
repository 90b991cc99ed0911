package com.zaldalia.p27.lib.swiper;

/**
 * Passed to SwiperController.clearListener, which calls nothing on it.
 */
public interface ClearListener {
}
