package com.cytalin.camerasdk.camera;

/** Stand-in for the camera SDK's PreviewFrameListener: receives each NV21 preview frame. */
public interface PreviewFrameListener {
    void onPreviewFrame(byte[] data, CameraProxy camera, int cameraId);
}
