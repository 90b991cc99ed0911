/*
 * Holds one detected face's bounding rectangle; rect is null until set.
 */
package com.cytalin.libimagecapture.face;

import android.graphics.Rect;

/** One face found in a photo: its box. */
public class FaceInfo {
    public Rect rect;
}
