/*
 * Plain holder for one frame's bytes, index and timestamp; the session config is static, so every
 * frame shares it.
 */
package com.cytalin.face.livenessdetectorsdk.model;

import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.NativeSessionConfig;

/**
 * 存储单帧数据.
 */
public class FrameData {
    public int frameIndex;
    public byte[] data;
    public long timestamp;
    static public NativeSessionConfig sessionConfig = null;
}
