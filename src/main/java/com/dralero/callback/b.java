/*
 * Adapts PosCallback to short-named hooks. Each event method calls exactly one hook whose default
 * does nothing, so a subclass overrides only the hooks it needs and other events are dropped.
 * onError is final, so errors must be handled in a(code, message).
 */
package com.dralero.callback;

import com.dralero.command.VersionInfo;
import com.dralero.command.a_2;

/**
 * PosCallback under the short names the card screens override: each PosCallback event hands on to
 * one of them. a(code, message) the error; a(int) a card event; a(5 texts) the track data read; b(int)
 * a PIN event; a(int, bytes) the PIN block; a(bytes, 4 texts) the IC card data; b(bytes) the card's
 * answer to the host; a(a_2) the reader's version information; a(bytes) a MAC; b(text) the batch and
 * trace numbers read; g() the reader reset after a trade; h() data written; b() working keys loaded.
 */
public abstract class b extends PosCallback {

	@Override
	public final void onError(int code, String message) {
		a(code, message);
	}

	@Override
	public void onStateChanged(int event) {
		a(event);
	}

	@Override
	public void onRecordInfo(String pan, String expire, String one, String two, String three) {
		a(pan, expire, one, two, three);
	}

	@Override
	public void onProgress(int event) {
		b(event);
	}

	@Override
	public void onData(int pinLength, byte[] pinBlock) {
		a(pinLength, pinBlock);
	}

	@Override
	public void onCardInfo(byte[] icData, String pan, String two, String expire, String execute) {
		a(icData, pan, two, expire, execute);
	}

	@Override
	public void onResponse(byte[] result) {
		b(result);
	}

	@Override
	public void onTimeoutLevel(VersionInfo version) {
		// Wraps the VersionInfo in a new command a_2 on each event, so a(a_2) sees only its
		// serial-number view.
		a(new a_2(version));
	}

	@Override
	public void onBytes(byte[] mac) {
		a(mac);
	}

	@Override
	public void onWarning(String data) {
		b(data);
	}

	/**
	 * onPause, onResume and onCancel map to g(), h() and b() respectively, not to hooks named
	 * after those events.
	 */
	@Override
	public void onPause() {
		g();
	}

	@Override
	public void onResume() {
		h();
	}

	@Override
	public void onCancel() {
		b();
	}

	public void a(int code, String message) {
	}

	public void a(int event) {
	}

	public void a(String pan, String expire, String one, String two, String three) {
	}

	public void b(int event) {
	}

	public void a(int pinLength, byte[] pinBlock) {
	}

	public void a(byte[] icData, String pan, String two, String expire, String execute) {
	}

	public void b(byte[] result) {
	}

	public void a(a_2 info) {
	}

	public void a(byte[] mac) {
	}

	public void b(String data) {
	}

	public void g() {
	}

	public void h() {
	}

	public void b() {
	}
}
