/*
 * Bridges to native jbigtools code, loaded once at class initialization.
 */
package com.jalsafen.zyt.jni;

public class JbigTools {
    static {
        System.loadLibrary("jbigtools");
    }

    public static native int bmp2jbg(String bmpfile, String jbgfile);
}
