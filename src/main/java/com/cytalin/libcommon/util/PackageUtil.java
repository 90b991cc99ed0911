package com.cytalin.libcommon.util;

/**
 * 本工具类用于获取与设备上安装的本app的包名。
 */
public class PackageUtil {

    private static final String TAG = PackageUtil.class.getSimpleName();
    /**
     * Null means "not set". getPackageName throws until a non-null name is given, and
     * setPackageName(null) returns to the unset state.
     */
    private static String packageName = null;

    /**
     * 获取设备上安装的此app的包名。<br>
     * 使用此函数之前，需要客户通过 {@link #setPackageName(java.lang.String)} 显式设置包名，否则本函数将抛出异常。<br>
     */
    public static String getPackageName() {
        // Fails loudly rather than returning null, so callers must check isPackageNameSet first if
        // the name may be absent.
        if (packageName == null) {
            Logger2.warn(TAG, "PackageName should be set explicitly.");
            throw new RuntimeException("PackageName should be set before getting it.");
        }

        return packageName;
    }

    /**
     * 设置包名，供 {@link #getPackageName()}使用。<br>
     * <p>建议传入 Context 的method，例如 Activity.getPackageName()。</p>
     *
     * @param packageName 设备上安装的此app的包名
     */
    public static void setPackageName(String packageName) {
        PackageUtil.packageName = packageName;
    }

    /**
     * 检查包名是否已经设定。
     *
     * @return 包名已经设定返回 true，否则返回 false。
     */
    public static boolean isPackageNameSet() {
        return packageName != null;
    }
}
