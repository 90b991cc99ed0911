/*
 * Stand-in for the ShareSDK's cn.sharesdk.framework.ShareSDK: initialisation, and one Platform
 * per share target name (kept, so a screen gets the same platform each time).
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static Context appContext;
    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

    /** The share target of that name (Wechat.NAME, QQ.NAME ...); shares go nowhere here (see Platform). */
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    public static void initSDK(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Platform getPlatform(String name) {
        Platform p = platforms.get(name);
        if (p == null) {
            p = new Platform(name);
            platforms.put(name, p);
        }
        return p;
    }
}
