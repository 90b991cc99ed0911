/*
 * Platform named SinaWeibo, with empty ShareParams.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;


/** Stand-in for ShareSDK's SinaWeibo platform. */
public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
