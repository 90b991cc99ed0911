package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

/** Stand-in for the face SDK's native session config: the frame and target image geometry. */
public class NativeSessionConfig {
    private int width, height, targetWidth, targetHeight, rotation;
    private final float cropWidthPercent, verticalOffsetPercent;
    private final int preRotationDegree, option;
    private final boolean mirrored;

    public NativeSessionConfig(int width, int height, int targetWidth, int targetHeight,
            float cropWidthPercent, float verticalOffsetPercent, int preRotationDegree, int option,
            boolean mirrored) {
        this.width = width;
        this.height = height;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.cropWidthPercent = cropWidthPercent;
        this.verticalOffsetPercent = verticalOffsetPercent;
        this.preRotationDegree = preRotationDegree;
        this.option = option;
        this.mirrored = mirrored;
    }

    public void setWidth(int w) { width = w; }
    public void setHeight(int h) { height = h; }
    public void setTargetWidth(int w) { targetWidth = w; }
    public void setTargetHeight(int h) { targetHeight = h; }
    public void setRotation(int r) { rotation = r; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override
    public String toString() {
        return width + "x" + height + " -> " + targetWidth + "x" + targetHeight + ", rotation " + rotation;
    }
}
