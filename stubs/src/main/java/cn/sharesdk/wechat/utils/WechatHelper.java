package cn.sharesdk.wechat.utils;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's WechatHelper: the share parameters of both WeChat targets. */
public class WechatHelper {
	public static class ShareParams extends Platform.ShareParams {
	}
}
