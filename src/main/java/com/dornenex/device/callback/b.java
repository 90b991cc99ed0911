/*
 * Single-method listener that a_2.a(b) calls once closing completes.
 */
package com.dornenex.device.callback;

/**
 * Told when the IC reader's Bluetooth link has been closed (ChoseDevice passes it when it drops
 * the reader of another model).
 */
public interface b {
	void a();
}
