/*
 * Stand-in support, not part of any SDK: turns a signature the app uploaded as JBIG back into a
 * picture (a 1-bit BMP) for the stand-in back end to hand out, with jbigkit's decoder in the same
 * native library as JbigTools (stubs/src/main/c/jbigtools.c).
 */
package com.jalsafen.stub;

public final class JbigPicture {
    static {
        System.loadLibrary("jbigtools");
    }

    private JbigPicture() {
    }

    /** The BMP of the JBIG image, or null when the bytes are no JBIG image. */
    public static native byte[] toBmp(byte[] jbg);
}
