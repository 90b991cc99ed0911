/*
 * Runs the platform FaceDetector on a bitmap and turns each detected face into a FaceInfo
 * rectangle built from the face midpoint and the eye distance; the detector is sized for one face,
 * so the returned list holds at most one entry.
 */
package com.cytalin.libimagecapture.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * 调用系统的人脸检测算法还接口，检测照片中的人脸
 */
public class FaceDetectUtil {
    private static final String TAG = FaceDetectUtil.class.getSimpleName();

    public static List<FaceInfo> detectFaces(Bitmap bitmap) {
        final List<FaceInfo> ret = new ArrayList<>();

        final FaceDetector.Face[] faces = new FaceDetector.Face[1];
        final FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length);
        final int detectedFacesCount = faceDetector.findFaces(bitmap, faces);

        for (int i = 0; i < detectedFacesCount; ++i) {
            final FaceDetector.Face face = faces[i];
            final PointF midPoint = new PointF();
            face.getMidPoint(midPoint);
            final float eyesDistance = face.eyesDistance();

            final FaceInfo r = new FaceInfo();
            // The box is a square 2.5 eye distances wide, shifted down by half an eye distance: a
            // midpoint of (200, 300) with distance 40 gives left 150, top 270, right 250, bottom
            // 370.
            r.rect = new Rect(
                    (int) (midPoint.x - eyesDistance * 1.25f),
                    (int) (midPoint.y - eyesDistance * 1.25f + eyesDistance * 0.5),
                    (int) (midPoint.x + eyesDistance * 1.25f),
                    (int) (midPoint.y + eyesDistance * 1.25f + eyesDistance * 0.5)
            );
            ret.add(r);
        }

        return ret;
    }
}
