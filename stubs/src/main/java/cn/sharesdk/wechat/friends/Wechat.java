/*
 * Platform named Wechat, with WechatHelper's params.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatHelper;

/** Stand-in for ShareSDK's Wechat platform. */
public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public Wechat() {
		super(NAME);
	}

	public static class ShareParams extends WechatHelper.ShareParams {
	}
}
