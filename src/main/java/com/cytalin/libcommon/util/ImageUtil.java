/*
 * Provides static helpers that rotate or crop a Bitmap and encode either a Bitmap or an ARGB int
 * array as JPEG bytes held in memory; the pixel path builds a Bitmap first and then reuses the
 * Bitmap encoder.
 */
package com.cytalin.libcommon.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 实现Bitmap与Byte数据的互相转换以及旋转裁剪操作
 */
public class ImageUtil {

    /**
     * 在原图片基础上右旋转degree角度
     */
    public static Bitmap rotate(Bitmap bitmap, float degree) {
        final Matrix mat = new Matrix();
        mat.postRotate(degree);
        // With a rotation matrix the returned bitmap takes the size of the rotated bounds, so
        // turning a 640x480 image by 90 degrees yields 480x640; filtering is off.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                mat, false);
    }

    /**
     * 将原图片按照给定的宽和高左上角为中心剪切出一个子图返回
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        // Width and height are clamped to the source, so asking for 800x400 from a 640x480 image
        // gives a 640x400 region from the top-left corner.
        return Bitmap.createBitmap(bitmap, 0, 0, Math.min(bitmap.getWidth(), width), Math.min(bitmap.getHeight(), height));
    }

    /**
     * 将Bitmap图片转成JPEG格式的数据，质量参数为quality
     */
    public static byte[] convertBitmapToJPEGByteArray(Bitmap bitmap, int quality) {
        // Stays null only when an IOException is caught below.
        byte[] ret = null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            ret = out.toByteArray();
            out.flush();
            out.close();
        } catch (IOException e) {
            Logger2.error("ImageUtil", "convertBitmapToJPEGByteArray fail", e);
        }
        return ret;
    }

    /**
     * 将rgba数据转成JPEG格式的数据，质量参数为quality
     */
    public static byte[] pixelsToJPEGByteArray(int[] pixels, int imageWidth, int imageHeight, int quality) {
        byte[] ret = null;
        if (pixels != null && imageWidth > 0 && imageHeight > 0) {
            final Bitmap testBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            // The stride equals the width, so the array must hold at least width*height ARGB ints
            // in row order.
            testBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            ret = convertBitmapToJPEGByteArray(testBitmap, quality);
        }
        return ret;
    }
}
