/*
 * Two connection kinds, each fixed to one int returned by getPort.
 */
package com.jalsafen.zyt.device;

public enum ConnectionType {
	BLUETOOTH(61203), AUDIOJACK(63094);

	private final int port;

	ConnectionType(int post) {
		this.port = post;
	}

	public int getPort() {
		return port;
	}
}
