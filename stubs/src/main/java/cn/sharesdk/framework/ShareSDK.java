/*
 * Stand-in for the ShareSDK's cn.sharesdk.framework.ShareSDK: initialisation and the share
 * targets (Platform) by name.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context appContext;

    /** The share target of that name (Wechat.NAME, QQ.NAME ...); shares go nowhere here (see Platform). */
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    public static void initSDK(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
