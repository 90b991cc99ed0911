/*
 * Platform named WechatMoments, with WechatHelper's params.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatHelper;

/** Stand-in for ShareSDK's WechatMoments platform. */
public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public WechatMoments() {
		super(NAME);
	}

	public static class ShareParams extends WechatHelper.ShareParams {
	}
}
