/*
 * Supplies the packet bytes that AbstractReader.exchange reads and sends.
 */
package com.landicorp.basereader;

public abstract class PacketSource {
	public abstract byte[] read() throws Exception;
}
