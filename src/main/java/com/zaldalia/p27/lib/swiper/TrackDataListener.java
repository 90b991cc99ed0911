package com.zaldalia.p27.lib.swiper;

/**
 * Track data of a card: the three tracks as text (a magnetic read, onResult) or the IC card's track data (onGetTrackDataSucc). A caller overrides the one it waits for.
 */
public interface TrackDataListener {
	default void onResult(String track1, String track2, String track3) {
	}

	default void onGetTrackDataSucc(TrackData track) {
	}

	void onError(int code, String message);
}
