package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

/** Stand-in for the face SDK's native frame buffer: ARGB pixels of one image. */
public class NativeFrameBuffer {
    private final int width, height;
    private int[] data;

    public NativeFrameBuffer(int width, int height, int[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int[] getData() { return data; }
    public void release() { data = null; }
}
