/*
 * Writes a single frame to a file path through the native session's saveFrame on its own
 * minimum-priority thread, using the shared FrameData.sessionConfig along with the frame's data,
 * index and timestamp.
 */
package com.cytalin.face.livenessdetectorsdk.core.worker;

import com.cytalin.face.livenessdetectorsdk.model.FrameData;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.NativeSession;
import com.cytalin.libcommon.util.Logger2;

public class SaveFrameWorker extends Thread {
  private NativeSession mNativeSession;
  private FrameData mFrameData;
  private String mTargetPath;

  public SaveFrameWorker(NativeSession nativeSession, FrameData frameData, String targetPath) {
    mNativeSession = nativeSession;
    mFrameData = frameData;
    mTargetPath = targetPath;
  }

  @Override
  public void run() {
    // Without a session, the thread ends with nothing saved.
    if (mNativeSession == null)
      return;

    setPriority(Thread.MIN_PRIORITY);
    String savePath = mTargetPath;
    try {
      Logger2.debug("SaveFrameWorker", "[SAVE FRAME]================> Call Native SaveFrame with frameId#" + mFrameData.frameIndex + " to path: "+savePath+", imageConfigForVerify: "+ FrameData.sessionConfig);
      mNativeSession.saveFrame(
          mFrameData.data,
          FrameData.sessionConfig,
          mFrameData.frameIndex,
          mFrameData.timestamp,
          savePath
      );
    } catch (Exception e) {
      // Failures are only logged with the frame index; the caller is not notified.
      Logger2.error("SaveFrameWorker", "failed to save frame, frame id: " + mFrameData.frameIndex, e);
    }
  }
}
