/*
 * Stand-in support for runs and tests: what the phone's back camera sees. show() puts a QR code
 * holding the text in front of the camera that the resumed screen has open (Robolectric's
 * camera), as one NV21 preview frame of the camera's preview size.
 */
package com.jalsafen.stub;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Arrays;

public final class CameraScene {
    private CameraScene() {
    }

    /** False when the screen has no open camera. */
    public static boolean show(Activity activity, String text) throws Exception {
        Camera camera = null;
        // Only fields declared on the activity's own class are searched, not inherited ones; if
        // several hold a Camera, the last one wins.
        for (Field f : activity.getClass().getDeclaredFields()) {
            if (f.getType() == Camera.class) {
                f.setAccessible(true);
                camera = (Camera) f.get(activity);
            }
        }
        // A Camera field that is still null counts the same as no field.
        if (camera == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Delivered through the preview callback the screen registered, as one frame.
        Shadows.shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        return true;
    }

    /** A white NV21 frame with the QR code of text, black modules, in the middle. */
    public static byte[] frame(String text, int width, int height) throws Exception {
        // The code spans three quarters of the shorter side: 640×480 gives 360 pixels, placed from
        // x 140, y 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luma plane followed by half as many interleaved chroma bytes, so
        // 640×480 needs 460,800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 235 and 16 are video-range white and black luma; 128 in both chroma channels means no
        // colour.
        Arrays.fill(nv21, 0, width * height, (byte) 0xEB);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int x0 = (width - m.getWidth()) / 2, y0 = (height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    nv21[(y0 + y) * width + x0 + x] = (byte) 0x10;
                }
            }
        }
        return nv21;
    }
}
