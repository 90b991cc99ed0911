/*
 * Requests Android runtime permissions and reports the outcome through one static callback.
 * requestPermissions2 stores the callback and answers onGranted at once when everything is already
 * granted or the device predates runtime permissions. Otherwise it asks the system for only the
 * denied permissions under the given request code. The host must forward its
 * onRequestPermissionsResult to the static method here, which matches the code and calls onGranted
 * or onDenied. Because the callback and pending code are static, a new request replaces any
 * earlier one still waiting.
 */
package com.jalsafen.zyt.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能 权限请求辅助类
 */
public class PermissionHelper {
    /**
     * Receives the outcome; onGranted may run synchronously inside the request call itself.
     */
    public interface PermissionCallback {

        void onGranted();
        void onDenied();
    }

    /**
     * -1 means no request is pending; the code is set just before asking the system.
     */
    private static int pendingRequestCode =-1; //待回应的请求代码

    private static PermissionCallback callback;
    /**
     * Resolves an Activity or either Fragment type to its Activity; callers have passed
     * checkCaller first, so the final cast holds.
     */
    private static Context getContextOf(Object object) {
        return object instanceof Fragment ? ((Fragment) object).getActivity() :
                object instanceof android.support.v4.app.Fragment ? ((android.support.v4.app.Fragment) object).getActivity() :
                        (Activity) object;
    }
    //过滤出未授权的权限集合
    private static List<String> findDeniedPermissions(Context context, String... ps) {
        List<String> denied = new ArrayList<>();
        for (String p : ps) {
            // Only permissions reported as PERMISSION_DENIED are collected.
            if (ContextCompat.checkSelfPermission(context,p) == PackageManager.PERMISSION_DENIED) {
                denied.add(p);
            }
        }
        return denied;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //非本应用发出的权限请求代码，忽略处理
        if(pendingRequestCode==-1 || requestCode!=pendingRequestCode) return;

        if (allGranted(grantResults)) {
            if (callback != null) {
                callback.onGranted();
            }
        } else {
            if (callback != null) {
                callback.onDenied();
            }
        }
    }

    public static void requestPermissions2(Activity target, int permissionRequestCode, String[] neededPermissions,
                                           PermissionCallback callback) {
        requestPermissionsFor(target, permissionRequestCode, neededPermissions, callback);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissionsFor(Object context,
                                              int permissionRequestCode, String[] neededPermissions,
                                              PermissionCallback callback) {
        checkCaller(context);
        // Stored before the check, so it replaces the previous callback even when no system
        // request follows.
        PermissionHelper.callback = callback;
        // hasAllPermissions returns true below API 23, so the API 23 requestPermissions calls
        // further down run only on API 23 or later, which is what @TargetApi assumes.
        if (hasAllPermissions(getContextOf(context), neededPermissions)) {//已获得授权，直接收到授权。
            if (PermissionHelper.callback != null) {
                PermissionHelper.callback.onGranted();
            }
            return;
        }

        List<String> denied = findDeniedPermissions(getContextOf(context), neededPermissions);
        if (denied.size() > 0) {//未取得授权的权限集合

            // Set before the system call so the result delivered later matches the pending code.
            pendingRequestCode = permissionRequestCode;

            if (context instanceof Activity) {
                ((Activity) context).requestPermissions(denied.toArray(new String[denied.size()]),
                        permissionRequestCode);
            } else if (context instanceof Fragment) {
                ((Fragment) context).requestPermissions(denied.toArray(new String[denied.size()]),
                        permissionRequestCode);
            } else if (context instanceof android.support.v4.app.Fragment) {
                ((android.support.v4.app.Fragment) context).requestPermissions(denied.toArray(new String[denied.size()]),
                        permissionRequestCode);
            } else {
                /*
                checkCaller已确保调用方类型，不会出现else情况
                 */
                pendingRequestCode=-1;
            }
        }
    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //检查用户是否授权执行
    private static boolean allGranted(int[] grantResults) {
        // An empty grantResults array counts as all granted; any single refusal makes the outcome
        // onDenied.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //检查是否指定了context，否则抛出错误
    private static void checkCaller(Object context) {
        if (context == null) {
            throw new NullPointerException("Activity or Fragment should not be null");
        }

        boolean isActivity = context instanceof Activity;
        boolean isSupportFragment = context instanceof android.support.v4.app.Fragment;
        boolean isAppFragment = context instanceof Fragment;
        if (!(isActivity || isSupportFragment || isAppFragment)) {
            throw new IllegalArgumentException(
                    "Caller must be an Activity or a Fragment");
        }
    }

    //判断是否有全部的指定授权权限：兼容6.0以前无权限检查
    private static boolean hasAllPermissions(Context context, String... permissions) {
        //no-op for devices < Android M
        if (!isMarshmallowOrLater()) {
            return true;
        }
        // Any permission not PERMISSION_GRANTED fails the whole check, so an empty list passes.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context,perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
