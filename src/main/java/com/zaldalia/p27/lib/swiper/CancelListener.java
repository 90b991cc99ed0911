package com.zaldalia.p27.lib.swiper;

/**
 * Kept by SwiperController for cancel events; it calls nothing on it.
 */
public interface CancelListener {
}
