package com.cytalin.face.livenessdetectorsdk.model;

import android.util.Base64;

/**
 * description : 包含模型数据.
 */
public class ModelData {
    public byte[] model;
    public byte[] firstBytes;
    public byte[] secondBytes;

    /**
     * 新的模型数据, base64 encode方式
     *
     * @param firstBytesStr,  附带数据
     * @param secondBytesStr, 附带数据
     * @param modelStr,       模型数据
     */
    public ModelData(String firstBytesStr, String secondBytesStr, String modelStr) {
        // Decoded with NO_WRAP. Malformed base64 makes android.util.Base64 throw
        // IllegalArgumentException out of the constructor.
        model = Base64.decode(modelStr, Base64.NO_WRAP);
        firstBytes = firstBytesStr == null ? null : Base64.decode(firstBytesStr, Base64.NO_WRAP);
        secondBytes = secondBytesStr == null ? null : Base64.decode(secondBytesStr, Base64.NO_WRAP);
    }
}
