/*
 * Runs a face check in two recorded phases, a prestart validation and then liveness detection,
 * both driven by camera preview frames. The constructor builds both detectors on a background
 * thread and reports the outcome to the listener through the caller's Handler. onPreviewFrame
 * works out the display rotation once, discards the first nine frames, and hands each later frame
 * to whichever detector mState selects. advanceState and advanceAfterPrestart step mState from 0
 * through 1 and 2 to 3. Detector and prestart callbacks go straight on to the
 * LivenessViewListener, and release and finishInitialization share the instance lock so whichever
 * of the two runs second frees the detectors.
 */
package com.cytalin.face.livenessdetectionviewsdk.verification;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import com.cytalin.camerasdk.camera.CameraProxy;
import com.cytalin.camerasdk.camera.PreviewFrameListener;
import com.cytalin.face.livenessdetectionviewsdk.listener.LivenessViewListener;
import com.cytalin.face.livenessdetectorsdk.core.LivenessDetector;
import com.cytalin.face.livenessdetectorsdk.core.LivenessResultListener;
import com.cytalin.face.livenessdetectorsdk.model.FrameData;
import com.cytalin.face.livenessdetectorsdk.model.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.model.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.face.livenessdetectorsdk.prestart.PrestartEventListener;
import com.cytalin.face.livenessdetectorsdk.prestart.PrestartValidator;
import com.cytalin.face.livenessdetectorsdk.prestart.model.ActionInfo;
import com.cytalin.libcommon.util.Logger2;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * 活体检测流程管理类
 */
public class VerificationManager implements PreviewFrameListener, LivenessResultListener, PrestartEventListener {

    private static final String TAG = VerificationManager.class.getSimpleName();

    // 记录ROI信息
    private float mRoiLeft = -1, mRoiTop = -1, mRoiRight = -1, mRoiBottom = -1;
    /**
     * Camera rotation in degrees, computed on the first frame that reaches onPreviewFrame after
     * the session config exists; -1 means not yet computed.
     */
    private int mRotation = -1;

    // 当前进行的流程的记录信息
    private static final int STATE_RECORDING_PRESTART = 1;

    private static final int STATE_RECORDING_LIVENESS = 2;

    private static final int STATE_FINISHED = 3;

    /**
     * Phase selector read by onPreviewFrame: 0 until the background thread has initialized both
     * detectors or advanceState is called, then the STATE_ constants in order.
     */
    private int mState = 0; // initial state

    /**
     * 活体检测器
     */
    private LivenessDetector mLivenessDetector;

    /**
     * 预检测对象
     */
    private PrestartValidator mPrestartValidator;

    /**
     * Set by onPrestartSuccess; advanceAfterPrestart leaves the prestart phase only once this is
     * true.
     */
    private boolean mPrestartSuccess = false;

    private Activity mActivity;
    private Handler mHandler;
    private LivenessViewListener mCallback;

    /**
     * Counts every preview frame received, dropped ones included; the first nine are discarded
     * before any detection.
     */
    private int mNumOfFrame = 0;

    /**
     * Set by the initialization thread when it ends. Until then release() leaves the detectors to
     * that thread, which frees them itself if the manager was released meanwhile.
     */
    private boolean mInitFinished = false;

    /**
     * Returns before the detectors exist; until the background thread sets mState, preview frames
     * are only counted and logged.
     */
    public VerificationManager(
            final LivenessViewListener listener,
            final ImageProcessParameter parameter,
            final LivenessDetectorConfig config,
            final Activity activity,
            final Handler activityUIHandler) {
        // A null listener, activity or handler fails these asserts with AssertionFailedError
        // before any thread is started.
        Assert.assertNotNull(listener);
        Assert.assertNotNull(activity);
        Assert.assertNotNull(activityUIHandler);

        mActivity = activity;
        mHandler = activityUIHandler;
        mCallback = listener;

        // Detector setup runs off the caller's thread. Both outcomes are posted to the given
        // Handler, so onInitializeSucc and onInitializeFail run on that Handler's thread; neither
        // is posted once release() has been called.
        Thread initializationThread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // The validator is initialized before the liveness detector; if either
                        // init throws, the catch below reports failure and mState stays 0.
                        mPrestartValidator = new PrestartValidator();
                        LivenessDetectorConfig prestartConfig = new LivenessDetectorConfig();
                        // The prestart phase gets its own config from preset 4 with the timeout
                        // raised to Integer.MAX_VALUE, while the caller's config goes only to the
                        // liveness detector.
                        prestartConfig.applyPreset(4);
                        prestartConfig.timeoutMs = Integer.MAX_VALUE;

                        mPrestartValidator.init(
                            mActivity, mHandler, VerificationManager.this, parameter, prestartConfig);

                        mLivenessDetector = new LivenessDetector();
                        mLivenessDetector.init(
                            mActivity, mHandler, VerificationManager.this, parameter, config);

                        // Set only after both detectors are initialized, so from here
                        // onPreviewFrame starts feeding the prestart validator.
                        mState = STATE_RECORDING_PRESTART;
                    } catch (final Exception e) {
                        Logger2.log(TAG, "\u65e0\u6cd5\u521d\u59cb\u5316LivenessDetector...", e);
                        // The handshake with release() runs on failure too; a null result means
                        // release() came first, so the partly built detectors are freed inside
                        // finishInitialization and nothing is reported.
                        Handler handler = finishInitialization();
                        if (handler == null) {
                            return;
                        }
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Exceptions thrown by the listener are caught and logged
                                        // so they do not escape into the Handler's thread.
                                        try {
                                            mCallback.onInitializeFail(e);
                                        } catch (Exception exception) {
                                            Logger2.log(TAG, "onInitializeFail\u51fd\u6570\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u4e8b\u4ef6\u5904\u7406\u4ee3\u7801", exception);
                                        }
                                    }
                                });
                        return;
                    }

                    Handler handler = finishInitialization();
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mCallback.onInitializeSucc();
                                } catch (Exception e) {
                                    Logger2.log(TAG, "onInitializeSucc\u51fd\u6570\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u4e8b\u4ef6\u5904\u7406\u4ee3\u7801", e);
                                }
                            }
                        });
                }
            });

        initializationThread.setName("InitControllerThread");
        initializationThread.start();
    }

    /**
     * Called by the initialization thread as it ends. Returns the handler to post the outcome to,
     * or null when release() came first; the detectors made meanwhile are then freed here.
     */
    private synchronized Handler finishInitialization() {
        // Setting this under the lock tells a later release() that freeing the detectors is now
        // its job.
        mInitFinished = true;
        // mHandler is null only if release() already ran; that call skipped the detectors, so they
        // must be freed here.
        if (mHandler == null) {
            releaseDetectors();
        }
        return mHandler;
    }

    /**
     * Frees the validator and then the detector, each in its own try so a failure in one still
     * lets the other be released; both fields end up null either way, so a second call does
     * nothing.
     */
    private void releaseDetectors() {
        try {
            if (mPrestartValidator != null) {
                mPrestartValidator.release();
            }
        } catch (Exception e) {
            Logger2.log(TAG, "\u65e0\u6cd5\u9500\u6bc1\u9884\u68c0\u6d4b\u5bf9\u8c61...", e);
        }

        try {
            if (mLivenessDetector != null) {
                mLivenessDetector.uninit();
            }
        } catch (Exception e) {
            Logger2.log(TAG, "\u65e0\u6cd5\u9500\u6bc1\u6d3b\u4f53\u68c0\u6d4b\u5bf9\u8c61...", e);
        }

        mPrestartValidator = null;
        mLivenessDetector = null;
    }

    /**
     * Returns 0 before initialization, then 1 for prestart, 2 for liveness, 3 when finished.
     */
    public int getState() {
        return this.mState;
    }

    /**
     * Detector feedback goes to the view listener unchanged, each argument kept in the position it
     * arrived in.
     */
    @Override
    public void onFeedback(int actionId, int status, int errorCode, int valueType) {
        mCallback.onFeedback(actionId, status, errorCode, valueType);
    }

    @Override
    public void onFeedbackWithIndices(
            int actionId, int status, int errorCode, int valueType, ArrayList<Integer> progress) {
        mCallback.onFeedbackWithIndices(actionId, status, errorCode, valueType, progress);
    }

    @Override
    public void onDetectionResult(int errorCode, ModelData modelData) {
        mCallback.onDetectionResult(errorCode, modelData);
    }

    @Override
    public void onPrestartFrameDetected(
            ActionInfo actionInfo, int actionIndex, ArrayList<Integer> progressArray) {
        mCallback.onPrestartFrameDetected(actionInfo, actionIndex, progressArray);
    }

    @Override
    public void onPrestartSuccess(ModelData resultModel) {
        Logger2.log(TAG, "[BEGIN] onPrestartSuccess");
        // The flag is set before the listener runs, so a listener that calls advanceAfterPrestart
        // from inside onPrestartSuccess already sees it.
        mPrestartSuccess = true;
        mCallback.onPrestartSuccess(resultModel);
        Logger2.log(TAG, "[END] onPrestartSuccess");
    }

    @Override
    public void onPrestartFail(int errorCode) {
        Logger2.log(TAG, "[BEGIN] onPrestartFail");
        Logger2.log(TAG, "[END] onPrestartFail");
    }

    @Override
    public void onPreviewFrame(byte[] imgData, CameraProxy camera, int cameraId) {
        boolean pushed = false;
        // Frames are ignored until a detector init has created the shared static session config,
        // because the rotation below is written into it.
        if (FrameData.sessionConfig == null) {
            return;
        }

        // The result is cached in mRotation, so this block runs for one frame only and every later
        // frame reuses it.
        if (mRotation == -1) {
            // find out the rotation angle
            CameraInfo info = new CameraInfo();
            int count = Camera.getNumberOfCameras();
            // The loop stops at the first front-facing camera; if there is none, info keeps the
            // data of the last camera queried.
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    break;
                }
            }

            WindowManager wm = mActivity.getWindowManager();
            int degrees = 0;
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }

            int result;

            // Front or only camera, for example orientation 270: display rotation 0 gives (360 -
            // 270 % 360) % 360 = 90, and display rotation 90 gives (360 - 360 % 360) % 360 = 0.
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT || count == 1) {
                result = (360 - (degrees + info.orientation) % 360) % 360; // compensate
            } else {
                // Back camera, for example orientation 90 with display rotation 270: (90 - 270 +
                // 360) % 360 = 180; adding 360 keeps the left operand of % non-negative.
                result = (info.orientation - degrees + 360) % 360;
            }

            // An exception from setRotation is swallowed; mRotation is already set, so the
            // computation is not retried on later frames.
            try {
                mRotation = result;
                if(FrameData.sessionConfig != null) {
                    FrameData.sessionConfig.setRotation(mRotation);
                }
            } catch(Exception e) { }

            Logger2.log(TAG, "Camera Rotation: " + mRotation + " & info.facing: " + info.facing);
        }

        mNumOfFrame++;
        // Frames 1 to 9 are only logged; detection starts with the tenth frame.
        if (mNumOfFrame < 10) {
            Logger2.log(TAG, "onPreviewFrame, drop frame id: " + mNumOfFrame);
        } else {
            Logger2.log(TAG, "[BEGIN] onPreviewFrame, frame id: " + mNumOfFrame);
            // The preview size is read from the camera for every processed frame; the liveness
            // detector throws if it ever differs from the size of its first frame.
            Size previewSize = camera.getParameters().getPreviewSize();

            // States 0 and 3 match no case, so in those states frames are counted but fed to
            // neither detector.
            switch (mState) {
                case STATE_RECORDING_PRESTART:
                    // A frame that throws is logged and skipped, and the next frame is handled
                    // normally.
                    try {
                        Logger2.log(TAG, "mPrestartValidator.doDetection...");
                        // The current ROI, -1 on every side until setFaceRoi is called, is applied
                        // before the frame is pushed.
                        mPrestartValidator.checkFrameQuality(mRoiLeft, mRoiTop, mRoiRight, mRoiBottom);
                        pushed = mPrestartValidator.pushFrame(
                                imgData, previewSize.width, previewSize.height);
                    } catch (Exception e) {
                        Logger2.log(TAG, "[\u9884\u68c0\u6a21\u5757] \u65e0\u6cd5\u5904\u7406\u5f53\u524d\u5e27...", e);
                    }
                    break;
                case STATE_RECORDING_LIVENESS:
                    try {
                        Logger2.log(TAG, "mLivenessDetector.doDetection...");
                        mLivenessDetector.setRoi(mRoiLeft, mRoiTop, mRoiRight, mRoiBottom);

                        // doDetection only queues the frame and always returns false, so in this
                        // phase the closing log line always reports false.
                        pushed = mLivenessDetector.doDetection(
                                imgData, previewSize.width, previewSize.height);
                    } catch (Exception e) {
                        Logger2.log(TAG, "[\u6d3b\u4f53\u68c0\u6d4b] \u65e0\u6cd5\u5904\u7406\u5f53\u524d\u5e27...", e);
                    }
                    break;
            }

            Logger2.log(TAG, "[END] onPreviewFrame, \u5f53\u524d\u5e27\u5904\u7406\u662f\u5426\u5904\u7406\u6210\u529f: " + pushed);
        }
    }

    @Override
    public void onLivenessResult(ModelData modelData) {
        mCallback.onLivenessResult(modelData);
    }

    /**
     * Moves one step: 0 to 1, 1 to 2 while freeing the validator, 2 to 3; in state 3 it does
     * nothing.
     */
    public void advanceState() {
        switch (mState) {
            case 0:
                // 0表示当前状态未初始化，1表示当前处于预检测录制阶段，2表示当前处于活体检测录制阶段，3表示流程结束
                mState = STATE_RECORDING_PRESTART;
                break;
            case STATE_RECORDING_PRESTART:
                mState = STATE_RECORDING_LIVENESS;

                try {
                    // If release() throws, the field keeps its reference, but mState has already
                    // moved on, so the validator gets no more frames.
                    mPrestartValidator.release();
                    mPrestartValidator = null;
                } catch (Exception e) {
                    Logger2.log(TAG, "\u65e0\u6cd5\u9500\u6bc1\u9884\u68c0\u6d4b\u5bf9\u8c61...", e);
                }
                break;

            case STATE_RECORDING_LIVENESS:
                mState = STATE_FINISHED;
                break;
        }
    }

    public void advanceAfterPrestart() {
        // Ignored unless the manager is in prestart and onPrestartSuccess has fired.
        if (mState == STATE_RECORDING_PRESTART && mPrestartSuccess) {
            advanceState();
        }
    }

    /**
     * Holds the same lock as finishInitialization; while initialization is still running it only
     * clears the references, and the cleared mHandler tells that thread to free the detectors
     * itself.
     */
    public synchronized void release() {
        try {
            if (mInitFinished) {
                releaseDetectors();
                mLivenessDetector = null;
                mPrestartValidator = null;
            }

            // finishInitialization checks mHandler; once it is null, no initialization outcome is
            // posted.
            mActivity = null;
            mHandler = null;
            mCallback = null;
        } catch (Exception e) {
            Logger2.log(TAG, "\u65e0\u6cd5\u9500\u6bc1VerificationManager...", e);
        }
    }

    /**
     * Only stores the ROI; it reaches a detector on the next processed frame. Always returns true.
     */
    public boolean setFaceRoi(float roiLeft, float roiTop, float roiRight, float roiBottom) {
        this.mRoiLeft = roiLeft;
        this.mRoiTop = roiTop;
        this.mRoiRight = roiRight;
        this.mRoiBottom = roiBottom;
        return true;
    }
}
