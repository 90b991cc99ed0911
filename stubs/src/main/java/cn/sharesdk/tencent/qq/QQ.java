/*
 * Platform named QQ.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;


/** Stand-in for ShareSDK's QQ platform. */
public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
