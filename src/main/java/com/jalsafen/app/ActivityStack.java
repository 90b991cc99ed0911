/*
 * Keeps two maps of soft references to activities, keyed by class name: one for main screens and
 * one for secondary screens, shared through a single instance. Any screen can finish either group
 * from anywhere. exitApp stops the location client if it is running, asks every registered main
 * activity to finish, and ends the process. finishSecondaryActivities only finishes the secondary
 * group and leaves the entries in place.
 */
package com.jalsafen.app;

import android.app.Activity;

import com.jalsafen.utils.AppLog;
import com.jalsafen.zyt.util.CommonUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Activity管理类
 */
public class ActivityStack {
	private static ActivityStack instance;
	/**
	 * Keys are class names, so registering a second instance of the same class replaces the first.
	 * Soft references let the system reclaim an activity, so get() can return null.
	 */
	private static HashMap<String, SoftReference<Activity>> activityRefs = new HashMap<String, SoftReference<Activity>>();
	private static HashMap<String, SoftReference<Activity>> secondaryActivityRefs = new HashMap<String, SoftReference<Activity>>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		if (instance == null)
			instance = new ActivityStack();
		return instance;
	}
	
	/**
	 * 将主要的Activity都注册进来
	 * 
	 * @param activity
	 */
	public void register(Activity activity) {
		activityRefs.put(activity.getClass().getName(), new SoftReference<Activity>(
				activity));
	}
	
	/**
	 * 销毁次要的Activity
	 */
	public void finishSecondaryActivities() {
        // Entries are never removed, so an activity that has already finished stays in the map
        // until its class registers again.
        for (String s : secondaryActivityRefs.keySet()) {
            SoftReference<Activity> ref = secondaryActivityRefs.get(s);
            if (ref != null) {
                Activity activity = ref.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
	
	/**
     * 将次要的Activity注册进来
     *
     * @param activity
     */
    public void registerSecondary(Activity activity) {
        secondaryActivityRefs.put(activity.getClass().getName(), new SoftReference<Activity>(activity));
    }
    
	/**
	 * 退出应用程序
	 */
	public void exitApp() {

		// Checking isStarted means stop is only called on a client that is running.
		if (AppContext.locationClient != null && AppContext.locationClient.isStarted()) {
			AppContext.locationClient.stop();
		}

		for(String key: activityRefs.keySet()) {
			SoftReference<Activity> activityRef = activityRefs.get(key);
			if (activityRef != null){
				Activity activity = activityRef.get();
				if (activity != null){
					activity.finish();
				}
			}

		}

		AppLog.logInfo("# app exit #");
		CommonUtils.linkedModel = null; // the readers' links end with the app
		// finish only requests closing, and the process ends right after these requests.
		System.exit(0);
	}
}
