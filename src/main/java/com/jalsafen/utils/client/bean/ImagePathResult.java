/*
 * Wraps a list of ImaUPathVO entries that stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

/**
 * 广告列表
 */
public class ImagePathResult {
	public List<ImaUPathVO> list;
}
