/*
 * Paths, image sizes and switches of the SDK; the first use of the class creates the model folder.
 */
package com.cytalin.libcommon.util;

import java.io.File;

/** Fixed settings of the liveness SDK: working folders, target image sizes, threads. */
public class SdkConstants {
    /** Folder where the model is unpacked and frames are saved (created on first use). */
    public static final String WORK_DIR = System.getProperty("java.io.tmpdir") + "/cytalin";
    public static final String MODEL_DIR = WORK_DIR + "/model";
    public static final String MODEL_ZIP_PATH = WORK_DIR + "/cytalin_face_model.zip";

    /**
     * 640x360 is a 16:9 target and 640x480 a 4:3 one.
     */
    public static final int WIDE_TARGET_WIDTH = 640;
    public static final int WIDE_TARGET_HEIGHT = 360;
    public static final int DEFAULT_TARGET_WIDTH = 640;
    public static final int DEFAULT_TARGET_HEIGHT = 480;

    /** Option bits handed to the native session config. */
    public static final int SESSION_OPTION = 0;
    public static final int ASYNC_THREAD_COUNT = 1;
    /** Whether every frame is also written to disk for debugging. */
    public static final boolean SAVE_FRAMES = false;

    static {
        // mkdirs also creates WORK_DIR as the parent, and its result is ignored. The int and
        // boolean constants are inlined at compile time, so only the String paths trigger this
        // block.
        new File(MODEL_DIR).mkdirs();
    }
}
