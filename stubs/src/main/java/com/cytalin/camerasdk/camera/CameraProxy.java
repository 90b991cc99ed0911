package com.cytalin.camerasdk.camera;

import android.hardware.Camera;

/** Stand-in for the camera SDK's CameraProxy: the opened camera and its parameters. */
public class CameraProxy {
    private final Camera camera;
    private final int cameraId;

    public CameraProxy(int cameraId) {
        this.cameraId = cameraId;
        this.camera = Camera.open(cameraId);
    }

    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    public int getCameraId() {
        return cameraId;
    }

    public void release() {
        camera.release();
    }
}
