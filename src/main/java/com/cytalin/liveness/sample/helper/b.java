/*
 * Launches the liveness screen with the caller's parameters and a fixed request code.
 */
package com.cytalin.liveness.sample.helper;

import android.app.Activity;
import android.content.Intent;

import com.cytalin.liveness.sample.TTFSampleLivenessActivity;

/** Starts the liveness check (short name kept as the app calls it); the result comes back as 30097. */
public class b {
    public static final int REQUEST_LIVENESS = 30097;

    public static void a(Activity activity, ParamBean params) {
        Intent intent = new Intent(activity, TTFSampleLivenessActivity.class);
        // The screen must read the bean back under "paramBean"; a d instance also fits, being a
        // ParamBean.
        intent.putExtra("paramBean", params);
        activity.startActivityForResult(intent, REQUEST_LIVENESS);
    }
}
