/*
 * Full-screen liveness screen that opens the front camera, shows a frame-rate counter and a hint
 * text, and feeds preview frames to a VerificationManager that reports back through the
 * LivenessViewListener callbacks. onCreate sets the package name first, because every layout, view
 * and string is looked up by resource name within it, then builds views, camera and controller in
 * that order. onResume attaches the controller to the camera on a handler thread. onStop tears
 * down camera, thread, speaker and controller, and onRestart rebuilds them. A spoken hint repeats
 * every six seconds until a liveness result arrives or the activity stops.
 */
package com.cytalin.liveness.sample;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.camerasdk.CameraController;
import com.cytalin.camerasdk.device.CameraHolder;
import com.cytalin.face.livenessdetectionviewsdk.listener.LivenessViewListener;
import com.cytalin.face.livenessdetectionviewsdk.verification.VerificationManager;
import com.cytalin.face.livenessdetectorsdk.model.DetectedHintKeys;
import com.cytalin.face.livenessdetectorsdk.model.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.model.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.face.livenessdetectorsdk.prestart.model.ActionInfo;
import com.cytalin.libcommon.util.Logger2;
import com.cytalin.libcommon.util.PackageUtil;
import com.cytalin.liveness.sample.helper.HintSpeaker;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * 活体检测控制类
 */
public class LivenessDetectionMainActivity extends Activity implements LivenessViewListener {

    /**
     * Package used for every getIdentifier lookup; it is set in onCreate before any view is
     * inflated.
     */
    private String packageName;

    /**
     * Background thread created in initCamera whose looper backs cameraHandler; it is quit and
     * joined in onStop.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private TextView frameRateText;
    private TextView hintText;
    private ImageButton closeButton;
    private AnimationDrawable backgroundAnimation;
    private ImageView backgroundImage;
    private ImageProcessParameter detectorParams;
    private LivenessDetectorConfig livenessDetector;
    private HintSpeaker hintSpeaker;

    /**
     * Created on the main thread together with the instance, so hintRunnable runs there; it is set
     * to null by onLivenessResult or onStop and replaced in onRestart.
     */
    private Handler hintHandler = new Handler();
    private VerificationManager livenessController;

    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            // Plays the voice hint and reposts itself, so it repeats every 6000 ms until it is
            // removed in onLivenessResult or onStop.
            hintSpeaker.play(LivenessDetectionMainActivity.this, "cytalin_step_hint_eyeclose");
            hintHandler.postDelayed(this, 6000);
        }
    };

    /**
     * Start of the current one-second window for the frame-rate display; frameCount counts the
     * callbacks inside it.
     */
    private long lastFrameTime = System.currentTimeMillis();
    private int frameCount = 0;
    private CameraController cameraController;
    /**
     * Static count of instances not yet finalized, raised in countInstance and lowered in
     * finalize, and shared by this class and its subclasses.
     */
    private static int instanceCount = 0;

    /**
     * 初始化相机
     */
    private void initCamera() {
        Logger2.debug("Live", "[BEGIN] initCamera");
        // Stays 0 when no camera faces front, and then no extras are written to the intent.
        int cameraId = 0;
        int cameraCount = android.hardware.Camera.getNumberOfCameras();
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

        // The loop does not stop on a match, so with several front cameras the id of the last one
        // is the one written to the intent.
        for (int i = 0; i < cameraCount; ++i) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            Logger2.debug("Live", "camera id: " + i + ", facing: " + cameraInfo.facing + ", expect facing: " + android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;

                this.getIntent().putExtra("android.intent.extras.CAMERA_FACING", cameraId);
                this.getIntent().putExtra("target-preview-ratio", 1.77f);
            }
        }
        cameraController = new CameraController();
        // Needs the layout set by initViews, since the preview view is found by id inside it.
        cameraController.init(this, findViewById(getResources().getIdentifier("cytalin_cameraPreviewView", "id", packageName)));
        cameraController.configure(false, false);
        cameraController.create();
        // cameraHandler built on this thread is handed to the camera in onResume along with the
        // preview callback.
        cameraThread = new HandlerThread("CameraHandlerThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        Logger2.debug("Live", "[END] initCamera");
    }

    private void initViews() {
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                      // set any needed flag
        // make it full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("cytalin_activity_liveness_detection_main", "layout", packageName));  // Change your xml layout file name here

        backgroundImage = (ImageView) findViewById(getResources().getIdentifier("cytalin_background_image", "id", packageName));
        // Requires the layout to give this image an AnimationDrawable background; the cast fails
        // otherwise.
        backgroundAnimation = (AnimationDrawable) backgroundImage.getBackground();

        hintSpeaker = new HintSpeaker();

        // Starts the repeating voice hint only after the speaker exists.
        hintHandler.post(hintRunnable);

        frameRateText = (TextView) findViewById(getResources().getIdentifier("cytalin_frame_rate_text", "id", packageName));

        hintText = (TextView) findViewById(getResources().getIdentifier("cytalin_detected_hint_text", "id", packageName));  // Change detected hint id here
        hintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        hintText.getPaint().setFakeBoldText(true);

        closeButton = (ImageButton) findViewById(getResources().getIdentifier("cytalin_close_image_button", "id", packageName));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化活体检测具体参数
     */
    private void initDetector() throws Exception {
        detectorParams = new ImageProcessParameter(false, 1.0f, 0.0f, 90);

        // 活体检测参数
        livenessDetector = new LivenessDetectorConfig();

        // 使用预设参数
        livenessDetector.applyPreset(6);
        if (livenessDetector != null) {
            livenessDetector.validate();
        }
    }

    /**
     * 初始化活体检测
     * 在 onCreate() 中调用
     */
    private void initLivenessController() {
        // A failure here is only logged; the manager is still built below, with any field the
        // failed step did not assign left null.
        try {
            initDetector();
        } catch (Exception e) {
            Logger2.error("Live", "初始化参数失败", e);
        }

        livenessController = new VerificationManager(this,
                detectorParams,
                livenessDetector,
                this,
                new Handler(Looper.getMainLooper())
        );

        livenessController.setFaceRoi(0.15f, 0.25f, 0.7f, 0.5f);

    }


    /**
     * Trace: with nine instances not yet finalized, the next onCreate raises the count to 10; if
     * the forced finalization lowers it the assertion passes, otherwise Assert throws.
     */
    private void countInstance() {
        instanceCount++;
        Logger2.debug("Live", "LivenessDetectionMainActivity classObjectCount onCreate: " + instanceCount);
        // A GC is requested when the count reaches 10, and pending finalizers are run before the
        // assertion checks the count.
        if (10 == instanceCount) {
            System.gc();
            System.runFinalization();
        }
        Assert.assertTrue(instanceCount < 10);
    }

    /**
     * 相机预览成功的回调
     */
    @Override
    public void onPreviewStart() {
    }

    /**
     * 预动作失败的回调
     *
     * @param lastResultCode 未通过预动作的原因码
     */
    @Override
    public void onPrestartFail(int lastResultCode) {
        Logger2.info("Live", "[END] onPrestartFail");
    }

    /**
     * 预动作成功的回调
     */
    @Override
    public void onPrestartSuccess(ModelData dataModel) {
        Logger2.warn("Live", "[BEGIN] onPrestartSuccess");


        // Moves the manager past the pre-start stage once pre-start succeeds.
        livenessController.advanceAfterPrestart();


        Logger2.warn("Live", "[END] onPrestartSuccess");
    }

    /**
     * 相机预览帧被算法处理后的回调
     *
     * @param info 每一帧活体检测的结果
     */
    @Override
    public void onPrestartFrameDetected(ActionInfo info, int actionIndex, ArrayList<Integer> detectedHintList) {
        Logger2.debug("Live", "[BEGIN] onPrestartFrameDetected");
        // Frames are counted on every callback, but the texts and animation change at most once
        // per window: 25 callbacks in a window just over 1000 ms show "FrameRate: 25 FPS" and
        // reset the count.
        frameCount++;
        long curFrameTime = System.currentTimeMillis();
        if (curFrameTime - lastFrameTime > 1000) {
            lastFrameTime = curFrameTime;

            frameRateText.setText("FrameRate: " + frameCount + " FPS");
            frameCount = 0;
            // The first hint code is mapped to a string resource name and resolved in packageName;
            // the list must hold at least one entry.
            hintText.setText(getString(
                    getResources().getIdentifier(
                            DetectedHintKeys.hintKeyFor(
                                    detectedHintList.get(0)),
                            "string",
                            packageName)));

            // A nonzero first hint starts the background animation and 0 stops it; start and stop
            // are called only when the running state must change.
            if (detectedHintList.get(0) != 0) {
                if (!backgroundAnimation.isRunning()) {
                    backgroundAnimation.start();
                }
            } else {
                if (backgroundAnimation.isRunning()) {
                    backgroundAnimation.stop();
                }
            }

        }
        Logger2.debug("Live", "[END] onPrestartFrameDetected");
    }

    /**
     * 相机预览帧被算法处理后的回调
     *
     * @param detectedHintList 每一帧检测到的提示
     */
    @Override
    public void onFeedbackWithIndices(int actionIndex, int livenessAll, int imageCount, int netCode, ArrayList<Integer> detectedHintList) {
        Logger2.debug("Live", "[BEGIN] onFrameDetected " + netCode);

        // Shares frameCount and lastFrameTime with onPrestartFrameDetected, so both callbacks feed
        // one frame-rate figure.
        frameCount++;
        long curFrameTime = System.currentTimeMillis();
        if (curFrameTime - lastFrameTime > 1000) {
            lastFrameTime = curFrameTime;

            frameRateText.setText("FrameRate: " + frameCount + " FPS");
            frameCount = 0;
            hintText.setText(getString(
                    getResources().getIdentifier(
                            DetectedHintKeys.hintKeyFor(
                                    detectedHintList.get(0)),
                            "string",
                            packageName)));

            if (detectedHintList.get(0) != 0) {
                if (!backgroundAnimation.isRunning()) {
                    backgroundAnimation.start();
                }
            } else {
                if (backgroundAnimation.isRunning()) {
                    backgroundAnimation.stop();
                }
            }

        }

        Logger2.debug("Live", "[END] onFrameDetected");
    }

    /**
     * 检测完成后的回调
     *
     * @param msgType      消息类型（从上层控制）
     * @param detectResult 检测完成后的结果
     */
    @Override
    public void onDetectionResult(int msgType, ModelData detectResult) {
    }

    @Override
    public void onFeedback(int actionIndex, int livenessAll, int imageCount, int netCode) {
    }

    @Override
    public void onError(Throwable error) {

    }

    /**
     * 用于开始活体检测
     */
    public void startLiveness() {
        try {
            // Advances only from state 0, so a call after detection has begun does nothing; errors
            // are logged, not rethrown.
            if (livenessController.getState() == 0) {
                livenessController.advanceState();
            }

        } catch (Exception e) {
            Logger2.error("Live", "无法开始活体检测...", e);
        }

    }


    /**
     * 活体检测成功的回调

     * @param dataModel 所有的检测结果
     */
    @Override
    public void onLivenessResult(ModelData dataModel) {
        // Stops the repeating hint and frees the speaker once a result arrives; the null checks
        // let onStop repeat this cleanup later without failing.
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintRunnable);
            hintHandler = null;
        }
        if (hintSpeaker != null) {
            hintSpeaker.release();
            hintSpeaker = null;
        }
    }

    /**
     * The finalize method is called on an object before it's garbage collected.
     */
    @Override
    public void finalize() {


        try {
            super.finalize();
        } catch (Throwable e) {
            Logger2.error("Live", "无法完成finalize...", e);
        }
        // Lowers the shared count when the collector finalizes an instance, so countInstance can
        // see freed activities.
        instanceCount--;
        Logger2.debug("Live", "LivenessDetectionMainActivity classObjectCount finalize: " + instanceCount);
    }

    /**
     * 重写 Activity 的 onCreate
     *
     * @param savedInstanceState 具体参看 Android Reference
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.debug("Live", "[BEGIN] LivenessDetectionMainActivity::onCreate()");

        // A package name already set elsewhere is kept rather than replaced by this activity's
        // own.
        if (!PackageUtil.isPackageNameSet())
            PackageUtil.setPackageName(getPackageName());
        PackageUtil.setPackageName(PackageUtil.getPackageName());
        // Runs before super.onCreate, so a failed assertion aborts creation before the activity is
        // initialized.
        countInstance();
        super.onCreate(savedInstanceState);

        // Must be read before initViews, whose resource lookups all use it.
        packageName = PackageUtil.getPackageName();


        // Views come first because initCamera looks up the preview view in the layout set here.
        initViews();


        // 开启相机 !
        initCamera();
        initLivenessController();


        Logger2.debug("Live", "[END] LivenessDetectionMainActivity::onCreate()");
    }

    /**
     * 重写 Activity 的 onPause
     */
    @Override
    protected void onPause() {
        Logger2.debug("Live", "[BEGIN] LivenessDetectionMainActivity::onPause()");
        super.onPause();
        if (cameraController != null) {
            // Only the camera is paused; controller, thread and hint loop stay in place until
            // onStop.
            cameraController.pause();
        }
        Logger2.debug("Live", "[END] LivenessDetectionMainActivity::onPause()");
    }

    /**
     * 重写 Activity 的 onResume
     */
    @Override
    protected void onResume() {
        Logger2.debug("Live", "[BEGIN] LivenessDetectionMainActivity::onResume()");
        super.onResume();
        // After onStop the controller is rebuilt in onRestart. If it is still null, that case is
        // reported through onDetectionResult, and the next call then throws a
        // NullPointerException, which is logged.
        if (cameraController != null) {
            cameraController.resume();
        } else {
            onDetectionResult(5, null);
        }
        try {
            // Repeated on every resume because onRestart builds a new camera, thread and
            // controller that must be linked again.
            cameraController.setPreviewCallback(livenessController, cameraHandler);
        } catch (NullPointerException e) {
            Logger2.error("Live", "PhotoModule set callback failed", e);
        }

        Logger2.debug("Live", "[END] LivenessDetectionMainActivity::onResume()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds what onStop released, before onResume attaches the preview callback.
        initCamera();
        initLivenessController();
        // A new handler and speaker replace those nulled in onStop, and the hint loop starts
        // again.
        hintHandler = new Handler();
        hintSpeaker = new HintSpeaker();
        hintHandler.post(hintRunnable);
    }

    @Override
    protected void onStop() {
        Logger2.debug("Live", "[BEGIN] LivenessDetectionMainActivity::onStop()");
        super.onStop();

        if (cameraController != null) {
            cameraController.destroy();
        }

        // The shared static CameraHolder instance is cleared even when no controller existed.
        CameraHolder.instance = null;
        cameraController = null;

        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintRunnable);
            hintHandler = null;
        }
        if (hintSpeaker != null) {
            hintSpeaker.release();
            hintSpeaker = null;
        }
        if (cameraThread != null) {
            try {
                // quit stops the looper and join waits for the thread to end, so the thread is
                // gone before the controller is released below.
                cameraThread.quit();
                cameraThread.join();
            } catch (InterruptedException ie) {
                Logger2.error("Live", "Fail to join CameraHandlerThread", ie);
            }
        }
        cameraThread = null;
        if (livenessController != null) {
            // Nulling after release lets later lifecycle calls see that no controller exists.
            livenessController.release();
            livenessController = null;
        }

        Logger2.debug("Live", "[END] LivenessDetectionMainActivity::onStop()");
    }
}
