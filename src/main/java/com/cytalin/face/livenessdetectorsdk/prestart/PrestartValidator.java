/*
 * Wraps a LivenessDetector for capturing frames ahead of time. init creates the detector with this
 * object as its result listener, pushFrame feeds camera frames to it, and the detector's callbacks
 * are forwarded to a PrestartEventListener. The mLock-guarded state moves between 1000 (not
 * initialized or released) and 1001 (initialized), so init and release must alternate. Once
 * onLivenessResult reports success, further frames are refused until release resets the flag.
 */
package com.cytalin.face.livenessdetectorsdk.prestart;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.core.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.core.LivenessResultListener;
import com.cytalin.face.livenessdetectorsdk.model.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.model.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.libcommon.util.Logger2;

import java.util.ArrayList;

/**
 * 提前开始视频采集并进行活体检测，检测通过后回调预采集结果
 */
public class PrestartValidator implements LivenessResultListener {
  private static final String TAG = PrestartValidator.class.getSimpleName();

  private LivenessDetector mDetector;
  private Activity mActivity;
  private Handler mHandler;
  private PrestartEventListener mPrestartEventListener;
  // 当前对象的状态：1000 未初始化/已析构，1001 已初始化
  private int mState = 1000;
  // 线程锁保护对象
  private Object mLock = new Object();
  // 检测的最终结果，如果已经成功，设置成 true。就不再接受后续帧了。
  private boolean mResultSuccess = false;

  /**
   * 释放相关资源
   *
   * @throws Exception 未初始化或已被析构时抛出
   */
  public void release() throws Exception {
    // Besides uninitializing the detector and dropping references, this clears the success flag,
    // so a later init starts accepting frames again.
    synchronized (mLock) {
      if (mState == 1000) {
        throw new Exception("PrestartValidator 未初始化或已被析构, 无法进行析构");
      }
      if (mDetector != null) {
        mDetector.uninit();
        mDetector = null;
      }
      mActivity = null;
      mHandler = null;
      mPrestartEventListener = null;
      mResultSuccess = false;
      mState = 1000;
    }
  }

  @Override
  public void onFeedback(int lastActionType, int lastActionState, int currentActionType,
      int captureCount) {
    // 预采集不使用该回调
  }

  @Override
  public void onFeedbackWithIndices(int lastActionType, int lastActionState, int currentActionType,
      int captureCount, ArrayList<Integer> frameScoreList) {
    try {
      if (mPrestartEventListener != null) {
        // No action info is available here, so null is passed; captureCount is forwarded as the
        // frame id and the list is passed unchanged, with listener exceptions caught and logged.
        mPrestartEventListener.onPrestartFrameDetected(null, captureCount, frameScoreList);
      }
    } catch (Exception e) {
      Logger2.error(TAG, "Fail to call onPrestartFrameDetected()", e);
    }
  }

  @Override
  public void onDetectionResult(int state, ModelData modelData) {
    try {
      if (mPrestartEventListener != null) {
        mPrestartEventListener.onPrestartFail(state);
      }
    } catch (Exception e) {
      Logger2.error(TAG, "Fail to call onPrestartFail()", e);
    }
  }

  /**
   * 初始化检测器进行预采集
   *
   * @param activity                 拍摄使用的 Activity
   * @param uiHandler                UI 线程 Handler
   * @param prestartEventListener    预采集事件回调
   * @param imageProcessParameter    传递到检测器的图像处理参数
   * @param livenessDetectorConfig   传递到检测器的检测参数
   * @throws Exception 已初始化或参数为空时抛出
   */
  public void init(Activity activity, Handler uiHandler,
      PrestartEventListener prestartEventListener, ImageProcessParameter imageProcessParameter,
      LivenessDetectorConfig livenessDetectorConfig) throws Exception {
    synchronized (mLock) {
      Logger2.info(TAG, "[BEGIN] PrestartValidator::init");
      // A second init without release is rejected, and a null activity, handler or listener is
      // rejected before any field is set.
      if (mState == 1001) {
        throw new Exception("PrestartValidator 已初始化, 不再进行初始化操作");
      }
      if (activity == null) {
        throw new IllegalArgumentException("Activity不能为空");
      }
      if (uiHandler == null) {
        throw new IllegalArgumentException("Handler不能为空");
      }
      if (prestartEventListener == null) {
        throw new IllegalArgumentException("PrestartEventListenerIf不能为空");
      }

      mActivity = activity;
      mHandler = uiHandler;
      mPrestartEventListener = prestartEventListener;

      mDetector = new LivenessDetector();
      // Passing this as the listener routes the detector's feedback and result callbacks into this
      // class.
      mDetector.init(activity, uiHandler, this, imageProcessParameter, livenessDetectorConfig);
      // The state becomes 1001 only after the detector's init returns; if that call throws, the
      // object stays uninitialized.
      mState = 1001;

      Logger2.info(TAG, "[END] PrestartValidator::init");
    }
  }

  /**
   * 设置检测区域
   *
   * @return 检测器未初始化时返回 false，否则返回检测器的设置结果
   */
  public boolean checkFrameQuality(float top, float left, float bottom, float right) {
    // This method does not take mLock; without a detector, it logs a warning and returns false.
    boolean set = false;
    if (mDetector != null) {
      set = mDetector.setRoi(top, left, bottom, right);
    } else {
      Logger2.warn(TAG, "mDetector 还未初始化");
    }
    return set;
  }

  /**
   * 添加一帧图像到检测器进行检测
   *
   * @param data       图片数据
   * @throws Exception 未初始化或已被析构时抛出
   *
   * @return 如果已经检测成功，不再接受该帧，返回 false，否则返回 true
   */
  public boolean pushFrame(byte[] data, int cameraFacing, int angle) throws Exception {
    synchronized (mLock) {
      if (mState == 1000) {
        throw new Exception("PrestartValidator 未初始化或已被析构");
      }
      // Returns false without touching the detector once success has been reported; otherwise the
      // frame goes to doDetection and true is returned.
      boolean added = false;
      if (!mResultSuccess) {
        mDetector.doDetection(data, cameraFacing, angle);
        added = true;
      }
      return added;
    }
  }

  @Override
  public void onLivenessResult(ModelData modelData) {
    // Set before notifying, so pushFrame refuses further frames; this write is made outside mLock.
    mResultSuccess = true;
    try {
      if (mPrestartEventListener != null) {
        mPrestartEventListener.onPrestartSuccess(modelData);
      }
    } catch (Exception e) {
      Logger2.error(TAG, "Fail to call onPrestartSuccess()", e);
    }
  }
}
