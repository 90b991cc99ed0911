/*
 * Read-only view of a VersionInfo that exposes its serial number; a null info makes a() throw.
 */
package com.dralero.command;

/**
 * The reader's version information as the search screen reads it: a() its serial number.
 */
public class a_2 {

	private final VersionInfo info;

	public a_2(VersionInfo info) {
		this.info = info;
	}

	public String a() {
		return info.getSerialNumber();
	}
}
