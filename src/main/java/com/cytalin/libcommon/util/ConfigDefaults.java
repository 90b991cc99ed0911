/*
 * Mutable defaults copied from SdkConstants; reading them also runs SdkConstants' folder creation.
 */
package com.cytalin.libcommon.util;

/** Default paths that a new LivenessDetectorConfig carries. */
public class ConfigDefaults {
    public static String defaultModelPath = SdkConstants.MODEL_DIR;
    public static String defaultSdcardPath = SdkConstants.WORK_DIR;
}
