/*
 * Stand-in for the obfuscated commons-logging LogFactory (org.apache.a.a.c): a(Class) gives a log
 * that writes to android.util.Log under the class's simple name.
 */
package org.apache.a.a;

import android.util.Log;

public final class c {
    private c() {
    }

    public static a_2 a(Class<?> owner) {
        final String tag = owner.getSimpleName();
        return new a_2() {
            @Override
            public void a(Object message) {
                Log.i(tag, String.valueOf(message));
            }

            @Override
            public void a(Object message, Throwable error) {
                Log.e(tag, String.valueOf(message), error);
            }
        };
    }
}
