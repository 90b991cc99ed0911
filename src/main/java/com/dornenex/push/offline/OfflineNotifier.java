/*
 * Sends an offline broadcast that only the package resolved through BackService can receive, and
 * keeps both the caller's context and that package in static fields; loading the class sets
 * BackService.online to true.
 */
package com.dornenex.push.offline;

import android.content.Context;
import android.content.Intent;

import com.dornenex.push.service.BackService;

public class OfflineNotifier {

    private static Context appContext;
	public static String servicePackage;
    private static String resolveServicePackage() {
        servicePackage = BackService.resolvePackageName(appContext);
        return servicePackage;
    }



	static{
		BackService.online=true;
	}

	public static void sendOfflineBroadcast(Context context) {
        appContext = context;
	        Intent intent = new Intent("lefu.pushserver.offline");
	        intent.setPackage(resolveServicePackage());
	        context.sendBroadcast(intent);
	}

	
}
