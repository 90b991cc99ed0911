/*
 * Runs a background thread that drains queued camera frames into a native liveness session and
 * reports each result to the listener on the handler's thread. run() takes frames from the
 * detector's shared queue and hands each one to processFrame. processFrame appends the frame to
 * the native session, parses the JSON reply into a LivenessFrameResult and posts a per-frame
 * feedback callback. When the session reports an end state, processing stops. On success, target
 * and environment JPEGs are packed with device and app info through the native encryptPackage and
 * posted to the listener; interrupting the thread ends the loop and drops its references.
 */
package com.cytalin.face.livenessdetectorsdk.core.worker;

import android.os.Handler;
import android.util.Base64;

import com.cytalin.face.livenessdetectorsdk.core.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.core.LivenessResultListener;
import com.cytalin.face.livenessdetectorsdk.core.info.AppInfo;
import com.cytalin.face.livenessdetectorsdk.model.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.model.FrameData;
import com.cytalin.face.livenessdetectorsdk.model.LivenessFrameResult;
import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.NativeFrameBuffer;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.NativeSession;
import com.cytalin.libcommon.util.CommonConfig;
import com.cytalin.libcommon.util.DeviceInfoUtil;
import com.cytalin.libcommon.util.ImageUtil;
import com.cytalin.libcommon.util.Logger2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessWorker extends Thread {
  private LivenessDetector mDetector;
  private NativeSession mSessionManager;
  private Handler mHandler;
  private LivenessResultListener mListener;
  private FrameBuffer mFrameQueue;
  /**
   * Starts true and is cleared by processFrame once the session reaches an end state; after that,
   * run() still dequeues frames but discards them.
   */
  private boolean mIsRunning;
  /**
   * Action type seen on the previous frame; 0 means no action has been reported yet, which
   * processFrame treats as the first action.
   */
  private int mCurrentActionType = 0;
  private String mForgerySessionId = "";

  public LivenessWorker(LivenessDetector detector, String forgerySessionId) {
    setName("LivenessDetectorWorker");
    mDetector = detector;
    mHandler = mDetector.getHandler();
    mListener = mDetector.getListener();
    mFrameQueue = mDetector.getFrameQueue();
    mSessionManager = mDetector.getSessionManager();
    mIsRunning = true; // Always Run at Beginning
    mForgerySessionId = forgerySessionId;

    // A null id is normalized to an empty string before it is passed to encryptPackage.
    if (mForgerySessionId == null)
      mForgerySessionId = "";
  }

  /**
   * Builds a JSON object with "device" and "app" keys; if either put fails, the warning is logged
   * and whatever was added so far is returned.
   */
  private String buildClientInfoJson() {
    JSONObject json_info = new JSONObject();
    try {
      json_info.put("device", DeviceInfoUtil.toJson());
      json_info.put("app", AppInfo.toJson());
    } catch (Exception e) {
      Logger2.warn("LivenessDetectorWorker", e.getLocalizedMessage());
    }

    Logger2.info("LivenessDetectorWorker", json_info.toString());
    return json_info.toString();
  }

  private void processFrame(FrameData frameData) {
    if (!mIsRunning) {
      return;
    }

    // Fields are copied to finals so the posted runnables keep their references even after run()
    // clears mListener and mSessionManager on exit.
    final LivenessResultListener listener = mListener;
    final NativeSession nativeSession = mSessionManager;
    if (nativeSession == null) {
      // Prevent Crashing
      return;
    }

    String json_res = nativeSession.appendFrame(
        frameData.data,     // frame data
        FrameData.sessionConfig,  // config
        frameData.frameIndex,
        frameData.timestamp,
        70,
        CommonConfig.extraParam);

    final LivenessFrameResult res = new LivenessFrameResult();
    Logger2.debug("LivenessDetectorWorker", "LivenessFrameResult: "+json_res);
    // A reply that cannot be parsed drops the frame: no callback is posted and the action state is
    // left unchanged.
    if (!res.fromString(json_res)) {
      return;
    }

    // A non-zero result code is only logged; the frame is still processed from the parsed fields.
    if (res.resultCode != 0) {
      Logger2.warn("LivenessDetectorWorker", "AppendFrame Unexpected Return Value: " + res.resultCode);
    }

    final int currentActionIndex = res.currentActionIndex;
    final int actionType = res.actionTypes.get(currentActionIndex);
    // The reported score is the last entry of actionResults, not the one at currentActionIndex.
    final int actionScore = res.actionResults.get(res.actionResults.size()-1);
    final int state = res.sessionState;
    final int remainTimeout = res.remainTimeoutMilliSecond;
    final ArrayList<Integer> errorCodeOfInAction = res.errorCodeOfInAction;

    // Feedback is posted for every parsed frame, including the final one, so it reaches the
    // listener before the end-of-session callback posted later on the same handler.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          try {
            listener.onFeedbackWithIndices(actionType, actionScore, state, remainTimeout, errorCodeOfInAction);
          } catch (Exception e) {
            Logger2.error("LivenessDetectorWorker", "Unexpected Exception", e);
          }
        }
      }
    });

    // States 2, 3 and 4 end the session: 2 leads to onLivenessResult, while 3 and 4 are passed
    // unchanged as the code to onDetectionResult.
    if (res.sessionState == 3 || res.sessionState == 2 || res.sessionState == 4) {
      // Session End
      Logger2.info("LivenessDetectorWorker", "Session is Finished");
      mIsRunning = false;
      if (res.sessionState == 2) {
        // Pack and encrypt the result, then notify the listener
        ModelData modelData = null;
        // For action type 50 no images are packed, and the listener receives a null ModelData.
        if (actionType != 50) {
          Logger2.info("LivenessDetectorWorker", "Encrypt Package");
          byte[] target_image_byte = null;
          byte[] environment_image_byte = null;
          try {
            JSONObject target_image_json = new JSONObject();
            JSONObject environment_image_json = new JSONObject();
            NativeFrameBuffer targetBuffer = nativeSession.getTargetImage();
            int target_width = targetBuffer.getWidth();
            int target_height = targetBuffer.getHeight();
            target_image_byte = ImageUtil.pixelsToJPEGByteArray(
                targetBuffer.getData(),
                target_width, target_height, 95);
            // The native buffer is released only after its pixels have been converted to JPEG
            // bytes.
            targetBuffer.release();

            NativeFrameBuffer environmentBuffer = nativeSession.getEnvironmentImage();
            int env_width = environmentBuffer.getWidth();
            int env_height = environmentBuffer.getHeight();
            environment_image_byte = ImageUtil.pixelsToJPEGByteArray(
                environmentBuffer.getData(),
                env_width, env_height, 95);
            environmentBuffer.release();

            // Target Image
            String target_image_base64 = Base64.encodeToString(target_image_byte, Base64.NO_WRAP);
            JSONArray target_image_jsonarray = new JSONArray();
            target_image_jsonarray.put(target_image_base64);
            target_image_json.put("jpeg_list", target_image_jsonarray);

            // Environment Image
            String environment_image_base64 = Base64.encodeToString(environment_image_byte, Base64.NO_WRAP);
            JSONArray environment_image_jsonarray = new JSONArray();
            environment_image_jsonarray.put(environment_image_base64);
            environment_image_json.put("jpeg_list", environment_image_jsonarray);

            String clientInfo = buildClientInfoJson();
            // On success json_res is replaced by the encrypted package, which becomes the third
            // ModelData argument; a JSON error sets it to null instead.
            json_res = nativeSession.encryptPackage(
                mForgerySessionId,
                clientInfo,       // device information
                target_image_json.toString(),         // target jpeg json
                environment_image_json.toString(),    // environment jpeg json
                4);
          } catch (JSONException e) {
            Logger2.error("LivenessDetectorWorker", "Failed to pack JPEG List Json", e);
            json_res = null;
          }

          // The JPEG bytes are copied into fresh arrays: firstBytes holds the target image and
          // secondBytes the environment image.
          modelData = new ModelData(null, null, json_res);
          modelData.firstBytes = new byte[target_image_byte.length];
          System.arraycopy(target_image_byte, 0, modelData.firstBytes, 0, target_image_byte.length);
          modelData.secondBytes = new byte[environment_image_byte.length];
          System.arraycopy(environment_image_byte, 0, modelData.secondBytes, 0, environment_image_byte.length);
        }
        final ModelData finalModelData = modelData;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            Logger2.debug("LivenessDetectorWorker", "[LivenessDetectorWorker] Will call onActionSuccess();");
            if (listener != null) {
              try {
                listener.onLivenessResult(finalModelData);
              } catch (Exception e) {
                Logger2.error("LivenessDetectorWorker", "Unexpected Exception", e);
              }
            }
          }
        });
      } else {
        final int errorCode = res.sessionState;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            Logger2.debug("LivenessDetectorWorker", "[LivenessDetectorWorker] Will call onActionFail();");
            if (listener != null) {
              try {
                listener.onDetectionResult(errorCode, null);
              } catch (Exception e) {
                Logger2.error("LivenessDetectorWorker", "Unexpected Exception", e);
              }
            }
          }
        });
      }
    } else {
      // onFeedback fires when the action type differs from the previous frame's or when the native
      // session flags a change.
      if (actionType != mCurrentActionType || res.actionChanged) {
        int lastActionIndex = 0;
        // Example: with a previous action set and currentActionIndex 2, the last action is read
        // from index 1; on the first action, both the last type and the last score are reported as
        // 0.
        if (mCurrentActionType != 0) {
          // Not the First Action
          lastActionIndex = currentActionIndex - 1;
          if (lastActionIndex < 0) {
            Logger2.fatal("LivenessDetectorWorker", "First Action should never be 'isActionChanged'.");
          }
        }

        final int lastActionType = mCurrentActionType == 0 ? 0 : res.actionTypes.get(lastActionIndex);
        final int lastActionScore = mCurrentActionType == 0 ? 0 : res.actionResults.get(lastActionIndex);
        final int currentActionType = res.actionTypes.get(currentActionIndex);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            Logger2.debug("LivenessDetectorWorker", "[LivenessDetectorWorker] Will call onActionChanged();");
            if (listener != null) {
              try {
                listener.onFeedback(lastActionType, lastActionScore, currentActionType, currentActionIndex);
              } catch (Exception e) {
                Logger2.error("LivenessDetectorWorker", "Unexpected Exception calling onActionChanged()", e);
              }
            }
          }
        });
      }
      // Kept for the comparison on the next frame; it is only updated while the session is still
      // running.
      mCurrentActionType = actionType;
    }
  }

  @Override
  public void run() {
    // The loop ends when the thread is interrupted, either through the isInterrupted check or
    // through take() throwing.
    while (mFrameQueue != null && !isInterrupted()) {
      try {
        FrameData frame = null;
        try {
          frame = mFrameQueue.take();
        } catch (InterruptedException e) {
          // If Thread.interrupted is called, take() will throw an InterruptedException immediately.
          break;
        }
        // Frames are still dequeued but skipped once the session has ended, while no session
        // config is set, or when take returns null.
        if (!mIsRunning || FrameData.sessionConfig == null || frame == null) {
          continue;
        }

        processFrame(frame);
      } catch (Exception e) {
        // An exception while processing one frame is logged, and the loop moves on to the next
        // frame.
        Logger2.error("LivenessDetectorWorker", "Unexpected Exception at LivenessDetectorWorker::run", e);
      }
    }

    // Free resource to make GC work.
    mDetector = null;
    // Clearing these references after the loop lets the detector, listener, queue and session be
    // garbage-collected.
    mListener = null;
    mFrameQueue = null;
    mSessionManager = null;
  }
}
