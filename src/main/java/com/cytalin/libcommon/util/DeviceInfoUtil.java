package com.cytalin.libcommon.util;

import android.os.Build;

import org.json.JSONObject;

/**
 * 本工具类用于获取正在运行本工程的设备的相关信息。
 */
public class DeviceInfoUtil {
    private static String TAG = "CytalinDeviceInfoUtil";

    /**
     * 将设备的所有相关信息以json格式封装成一个字符串。<br>
     * <p>该json字符串的所有字段如下：<br>
     * manufacturer: 厂商信息<br>
     * model: 设备型号<br>
     * osname: 操作系统名<br>
     * osversion: 操作系统版本<br>
     * </p>
     *
     * @return 设备信息json字符串。
     */
    public static String toJson() {
        // If any put throws, the warning is logged and the JSON built so far is still returned, so
        // later keys can be missing.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("manufacturer", getManufacturer());
            jsonObject.put("model", getModel());
            jsonObject.put("osname", getOsName());
            jsonObject.put("osversion", getOsVersion());
        } catch (Exception e) {
            Logger2.warn(TAG, e.getLocalizedMessage());
        }

        return jsonObject.toString();
    }

    /**
     * 获取设备厂商信息，此应用获取的是 Build.MANUFACTURER。
     *
     * @return 设备厂商信息。
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取设备型号，此应用获取的是 Build.MODEL。
     *
     * @return 设备型号。
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备操作系统名称。
     *
     * @return 设备操作系统名称。
     */
    public static String getOsName() {
        // This is a fixed value and is not read from the device.
        return "Android";
    }

    /**
     * 获取设备操作系统版本，此应用获取的是 Build.VERSION.RELEASE。
     *
     * @return 设备操作系统版本。
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
