/*
 * Holds app-wide path and setting constants, with every directory built under a root folder on
 * external storage when the class loads.
 */
package com.jalsafen.app;

import android.os.Environment;

public class AppPaths {
	/**
     * app root path
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/klb";

    /**
     * Subfolders start with a slash because ROOT_DIR has none at its end. They end with a slash so
     * file names can be appended directly.
     */
    public static final String RAISE_LIMIT_PIC_DIR = ROOT_DIR + "/raiseLimitPic/";

    public static final String REGIST_PIC_DIR = ROOT_DIR + "/registPic/";
    /** The same folder under the name the registration screen uses. */
    public static final String photoDir = REGIST_PIC_DIR;

    public static final String CCPB_CACHE_DIR = ROOT_DIR + "/ccpbCache/";
    
    /**
     * app cache files path
     */
    public static final String CACHE_DIR = ROOT_DIR + "/cache/";
    public static final String APP_UPDATE_DIR = ROOT_DIR + "/appUpdate/";
    /**
     * Resolves to ROOT_DIR + "/appUpdate/update.apk".
     */
    public static final String APK_PATH = APP_UPDATE_DIR + "update.apk";
    public static final String TPS_DIR = ROOT_DIR + "/tps/";
	public static final String XYKRZ_DIR = ROOT_DIR + "/xykrz/";
	public static final String QR_DIR = ROOT_DIR + "/qr/";
	public static final String SMALLTICKET_DIR = ROOT_DIR + "/smallticket/";

    public static final short[] ENABLED_FLAGS = new short[]{1};
    /**
     * 6*60*60 is computed as an int and then multiplied by 1000L, giving the long 21,600,000; the
     * twelve-hour value is 43,200,000.
     */
    public static final Long SIX_HOURS_MS = 6*60*60*1000L;
    public static final Long TWELVE_HOURS_MS = 12*60*60*1000L;

    public static String SERVICE_PHONE = "400-000-0000";
    
    public static String APP_CODE = "YOUR_APP_CODE";

    /**
     * This field is not final, so it can be reassigned at runtime; it starts at six hours.
     */
    public static long CACHE_EXPIRY_MS = SIX_HOURS_MS; // ms
}
