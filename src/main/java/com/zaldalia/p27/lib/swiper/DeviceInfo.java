package com.zaldalia.p27.lib.swiper;

/**
 * A reader: link type, name and address.
 */
public class DeviceInfo {
	private String linkType;
	private String name;
	private String address;

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
