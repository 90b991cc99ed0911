/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.lefu.Api: the reader's API object that AppContext
 * creates for the MF reader (the MF screens' stand-ins add what they call).
 */
package com.mf.mpos.lefu;

import android.content.Context;

public class Api {
    private final Context context;

    public Api(Context context) {
        this.context = context;
    }
}
