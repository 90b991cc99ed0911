package com.zaldalia.p27.lib.swiper;

/**
 * The three tracks of a magnetic card as text, or an error.
 */
public interface TrackDataPlainListener {
	void onGetTrackDataPlainSucc(String track1, String track2, String track3);

	void onError(int code, String message);
}
