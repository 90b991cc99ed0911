/*
 * Builds the JSON text of the app's package name and the fixed SDK version.
 */
package com.cytalin.face.livenessdetectorsdk.core.info;

import com.cytalin.libcommon.util.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** The app part of the client information packed with a liveness result. */
public class AppInfo {
    public static final String SDK_VERSION = "1.0";

    public static String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Falls back to "" when no package name is set, so both keys are always present, e.g.
        // package "" with sdk_version "1.0".
        json.put("package", PackageUtil.isPackageNameSet() ? PackageUtil.getPackageName() : "");
        json.put("sdk_version", SDK_VERSION);
        return json.toString();
    }
}
