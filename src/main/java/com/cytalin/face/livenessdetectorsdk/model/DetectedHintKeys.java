/*
 * Maps an integer face-detection hint code to a string key for looking up the matching hint
 * resource. Each key is the common prefix "cytalin_detected_hint_" followed by a suffix chosen by
 * the code.
 */
package com.cytalin.face.livenessdetectorsdk.model;

/**
 * 人脸检测提示码与提示资源key之间的对应关系
 */
public class DetectedHintKeys {
    private static String errorCodeKey = "ErrorCodeOfInAction";

    // 根据人脸提示码返回对应的提示资源key
    public static String hintKeyFor(int errorCode) {
        String str;
        // The suffixes group by tens: 10–12 cover face not found or face size, 20–21 cover
        // lighting, and 30–32 cover face pose. Code 0 yields "none", and any unlisted code, such
        // as 13 or -1, falls to the default and yields "normal".
        switch (errorCode) {
            case 0:
                str = "cytalin_detected_hint_" + "none";
                break;
            case 10:
                str = "cytalin_detected_hint_" + "face_not_found";
                break;
            case 11:
                str = "cytalin_detected_hint_" + "face_too_small_face";
                break;
            case 12:
                str = "cytalin_detected_hint_" + "face_too_large_face";
                break;
            case 20:
                str = "cytalin_detected_hint_" + "light_too_bright";
                break;
            case 21:
                str = "cytalin_detected_hint_" + "light_too_dark";
                break;
            case 30:
                str = "cytalin_detected_hint_" + "face_side_face";
                break;
            case 31:
                str = "cytalin_detected_hint_" + "face_up_face";
                break;
            case 32:
                str = "cytalin_detected_hint_" + "face_down_face";
                break;
            default:
                str = "cytalin_detected_hint_" + "normal";
                break;
        }
        return str;
    }
}
