/*
 * devList starts as an empty list, so it is not null unless reassigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 名下设备列表
 */
public class OwnDevResult {
	public ArrayList<OwnDeviceVO> devList = new ArrayList<OwnDeviceVO>();
}
