package com.cytalin.camerasdk.device;

import com.cytalin.camerasdk.camera.CameraProxy;

/** Stand-in for the camera SDK's CameraHolder: the camera that is open now (null when none). */
public class CameraHolder {
    public static volatile CameraProxy instance;
}
