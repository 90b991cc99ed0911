/*
 * Validates and stores the settings for cutting the face image handed to the model: mirroring,
 * crop width share, vertical offset share and a right-angle pre-rotation. They are exposed through
 * getters only.
 */
package com.cytalin.face.livenessdetectorsdk.model;

import com.cytalin.libcommon.util.Logger2;

/**
 * description : <图片处理参数, 配置送模型的人脸图片cropping, 定义并缓存之, 供getter取用>
 */
public class ImageProcessParameter {
    private boolean mirrored;
    private float cropWidthPercent;
    private float verticalOffsetPercent;
    private int preRotationDegree;

    public ImageProcessParameter(boolean mirrored, float croppedFaceProportion, float offsetYProportion, int preRotationDegree) throws IllegalArgumentException {
        // Accepted ranges are croppedFaceProportion in (0, 1], offsetYProportion in [0, 1) and a
        // rotation of exactly 0, 90, 180 or 270; anything else throws.
        if (croppedFaceProportion <= 0f || croppedFaceProportion > 1f) {
            throw new IllegalArgumentException("cropWidthPercent应当在[0,1)区间");
        }
        if (offsetYProportion < 0f || offsetYProportion >= 1f) {
            throw new IllegalArgumentException("verticalOffsetPercent应当在(0,1]区间");
        }
        if (!(preRotationDegree == 0 || preRotationDegree == 90 ||
                preRotationDegree == 180 || preRotationDegree == 270)) {
            throw new IllegalArgumentException("preRotationDegree 应当是 0 90 180 270");
        }
        // 人脸框超出图片范围时只打印警告
        if ((1 - croppedFaceProportion) / 2 < offsetYProportion / 2) {
            Logger2.warn("ImageProcessParameter ", "verticalOffsetPercent太大，人脸框超出图片范围");
        }

        this.mirrored = mirrored;
        cropWidthPercent = croppedFaceProportion;
        verticalOffsetPercent = offsetYProportion;
        this.preRotationDegree = preRotationDegree;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public float getCropWidthPercent() {
        return cropWidthPercent;
    }

    public float getVerticalOffsetPercent() {
        return verticalOffsetPercent;
    }

    public int getPreRotationDegree() {
        return preRotationDegree;
    }
}
