package com.zaldalia.p27.lib.swiper;

/**
 * Kept by SwiperController for handler events; it calls nothing on it.
 */
public interface HandlerListener {
}
