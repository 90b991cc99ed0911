/*
 * Holds an 8- or 16-byte DES key as three 8-byte parts A, B and C, in the key order that DESUtil's
 * triple-DES methods use. An 8-byte key puts one array in all three parts, so triple DES reduces
 * to single DES. A 16-byte key gives C the same array as A.
 */
package com.newland.controller.common;

public final class DESKey {
	private int keyLength;
	private byte[] partA;
	private byte[] partB;
	private byte[] partC;

	public DESKey(String key) {
		this.setKey(ByteUtils.hex2Bin(key));
	}

	public DESKey(byte[] key) {
		this.setKey(key);
	}

	public DESKey(byte[] partA, byte[] partB) {
		this.setKey(partA, partB);
	}

	public byte[] getKey() {
		byte[] key = null;
		// Returns null if setKeyLength left keyLength at anything other than 8 or 16.
		if (this.keyLength == 8) {
			key = this.partA;
		} else if (this.keyLength == 16) {
			key = new byte[16];
			System.arraycopy(this.partA, 0, key, 0, 8);
			System.arraycopy(this.partB, 0, key, 8, 8);
		}

		return key;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public byte[] getPartA() {
		return this.partA;
	}

	public byte[] getPartB() {
		return this.partB;
	}

	public byte[] getPartC() {
		return this.partC;
	}

	public void setKey(String key) {
		this.setKey(ByteUtils.hex2Bin(key));
	}

	public void setKey(byte[] key) {
		if (key.length == 8) {
			// The caller's array is stored, not copied, so later changes to it alter this key.
			this.partA = key;
			this.partB = key;
			this.partC = key;
			this.keyLength = 8;
		} else {
			if (key.length != 16) {
				throw new RuntimeException("Invalid Key Length");
			}

			this.partA = new byte[8];
			this.partB = new byte[8];
			System.arraycopy(key, 0, this.partA, 0, 8);
			System.arraycopy(key, 8, this.partB, 0, 8);
			this.partC = this.partA;
			this.keyLength = 16;
		}

	}

	public void setKey(byte[] partA, byte[] partB) {
		if (partA.length == 8 && partB.length == 8) {
			// Both arrays are kept as given; setPartA, setPartB, setPartC and setKeyLength skip
			// these length checks.
			this.partA = partA;
			this.partB = partB;
			this.partC = partA;
			this.keyLength = 16;
		} else {
			throw new RuntimeException("Error Key Length");
		}
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public void setPartA(byte[] partA) {
		this.partA = partA;
	}

	public void setPartB(byte[] partB) {
		this.partB = partB;
	}

	public void setPartC(byte[] partC) {
		this.partC = partC;
	}
}
