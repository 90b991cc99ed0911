/*
 * Only onError is abstract, so a lambda can implement it; both success hooks default to doing
 * nothing.
 */
package com.zaldalia.p27.lib.swiper;

/**
 * User data: written (onSuccess) or read (onGetUserDataSucc), or an error. A caller overrides the one it waits for.
 */
public interface UserDataListener {
	default void onSuccess() {
	}

	default void onGetUserDataSucc(String data) {
	}

	void onError(int code, String message);
}
