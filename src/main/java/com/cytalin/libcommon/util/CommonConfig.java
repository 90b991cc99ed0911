package com.cytalin.libcommon.util;

/** Settings shared by the SDK's modules. */
public class CommonConfig {
    /** Extra parameters passed with every frame to the native session ("" = none). */
    public static String extraParam = "";
}
