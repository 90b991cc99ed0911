/*
 * Resolves Android string resources by name through a statically held Context. setContext must run
 * first, and lookupString returns null without a context or when no resource has that name.
 */
package com.landicorp.device.command;

import android.content.Context;

public class StringResources {
    private static Context context;

    public static String lookupString(String key)
    {
        String value = null;
        if(context != null)
        {
            int id = context.getResources().getIdentifier(key,"string",
                    context.getPackageName());
            if(id != 0)
                value = context.getString(id);
        }
        return value;
    }

    public static void setContext(Context cntxt)
    {
        context = cntxt;
    }
}
