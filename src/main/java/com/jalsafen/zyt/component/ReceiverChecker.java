/*
 * Reports whether any broadcast receiver is registered for an intent by asking the package
 * manager. A null result and an empty list both give false.
 */
package com.jalsafen.zyt.component;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ReceiverChecker {

    public static boolean canHandleBroadcast(Context context,Intent intent){
        PackageManager packageManager=context.getPackageManager();
        //列出所有注册这个intent的广播接收器
        List<ResolveInfo> resolveInfos=packageManager.queryBroadcastReceivers(intent,0);
        if(resolveInfos!=null&&resolveInfos.size()>0){
            return true;
        }
        return false;
    }
}
