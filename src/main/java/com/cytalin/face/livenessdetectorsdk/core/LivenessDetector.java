/*
 * Turns camera frames into detection requests for a native session that a worker thread processes.
 * init loads the facial_action library, creates the shared FrameData.sessionConfig if it is
 * absent, unpacks the model archive, initializes a NativeSession with the config's string form,
 * deletes the unpacked files, and starts a LivenessWorker and an executor pool. doDetection checks
 * each frame against the size fixed by the first frame, wraps it in a FrameData with a timestamp
 * and index, and puts it into a FrameBuffer, optionally also queuing a task that saves the frame.
 * mSyncLock serializes init, uninit and doDetection, and uninit tears everything down so init may
 * run again.
 */
package com.cytalin.face.livenessdetectorsdk.core;

import android.app.Activity;
import android.os.Handler;

import com.cytalin.face.livenessdetectorsdk.model.FrameBuffer;
import com.cytalin.face.livenessdetectorsdk.model.FrameData;
import com.cytalin.face.livenessdetectorsdk.model.ImageProcessParameter;
import com.cytalin.face.livenessdetectorsdk.model.LivenessDetectorConfig;
import com.cytalin.face.livenessdetectorsdk.core.worker.LivenessWorker;
import com.cytalin.face.livenessdetectorsdk.core.worker.SaveFrameWorker;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.NativeSession;
import com.cytalin.face.livenessdetectorsdk.nativecode.session_manager.NativeSessionConfig;
import com.cytalin.libcommon.util.FileUtil;
import com.cytalin.libcommon.util.Logger2;
import com.cytalin.libcommon.util.PackageUtil;
import com.cytalin.libcommon.util.SdkConstants;
import com.cytalin.libcommon.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 活体检测类, 具体使用流程如下:
 * <p>
 * 1. 实例化该类;
 * 2. 调用{@link #init(android.app.Activity, android.os.Handler, LivenessResultListener,
 * com.cytalin.face.livenessdetectorsdk.model.ImageProcessParameter,
 * com.cytalin.face.livenessdetectorsdk.model.LivenessDetectorConfig)} 方法进行初始化;
 * 3. 若初始化成功, 则调用{@link #doDetection(byte[], int, int)} 传入一帧图像;
 * 4. 检测结束后, 都需要用户调用{@link #uninit()}方法进行原生代码状态的清除和销毁.
 * <p>
 */
public class LivenessDetector {

    /**
     * 用于读取资源的Activity
     */
    private Activity mActivity;

    /**
     * 用来处理DoDetection反馈信息的类
     */
    private LivenessResultListener mListener;

    /**
     * 用来处理所有结果的Handler
     */
    private Handler mHandler;

    /**
     * 当前图像的宽度
     */
    private int mWidth = 0;

    /**
     * 当前图像的高度
     */
    private int mHeight = 0;

    /**
     * 同步锁，用于初始化、析构和检测操作之间互斥
     */
    private Object mSyncLock = new Object();

    /**
     * 当前类的初始化状态
     */
    private static final int STATE_UNINITED = 1000;

    private static final int STATE_INITED = 1001;

    /**
     * init throws when the state is already inited; uninit and doDetection throw when it is not.
     */
    private int mInitState = STATE_UNINITED;

    /**
     * 记录当前处理的帧Id
     */
    private int mFrameIndex = 0;

    /**
     * 内容的名字，传给计算模块
     */
    private String mContentName = "";

    /**
     * 原生Session对象
     */
    private NativeSession mSessionManager;

    /**
     * 输入帧的队列
     */
    private FrameBuffer mFrameQueue;

    /**
     * 计算模块
     */
    private LivenessWorker mEngine;

    /**
     * 异步处理（保存图像等）的模块
     */
    private ExecutorService mAsyncProcessor;

    /**
     * 解压raw资源中的模型文件
     */
    private void extractModel() throws IOException {
        try {
            // The archive is written into WORK_DIR under a fixed name, replacing any earlier copy
            // because append is false, and is then unpacked into MODEL_DIR.
            String modelFileName_all = SdkConstants.WORK_DIR + "/" + "cytalin_face_model" + ".zip";
            String modelFolderName_all = SdkConstants.MODEL_DIR;
            String packageName = PackageUtil.getPackageName();

            // The raw resource id is looked up by name at run time in the package PackageUtil
            // reports; a missing resource gives Resources.NotFoundException, which is not caught
            // here and propagates out of init.
            InputStream inputStream = mActivity.getResources().openRawResource(
                    mActivity.getResources().getIdentifier(
                            "cytalin_face_model", "raw", packageName));
            FileOutputStream fileOutputStream = new FileOutputStream(new File(modelFileName_all), false);
            FileUtil.copy(inputStream, fileOutputStream);

            ZipUtil.unzip(modelFileName_all, modelFolderName_all);
        } catch (IOException e) {
            // The IOException is logged and rethrown, which aborts init before the session is
            // created.
            Logger2.log(TAG, "\u65e0\u6cd5\u52a0\u8f7d\u8d44\u6e90\u6587\u4ef6\uff0c\u8bf7\u68c0\u67e5sdcard\u662f\u5426\u6709\u8bfb\u5199\u6743\u9650", e);
            throw e;
        }
    }

    /**
     * 删去模型
     */
    private void deleteModelFiles() throws IOException {
        // Any failure here is only logged, so init continues even if the files stay on disk; the
        // folder's contents are removed first because File.delete fails on a non-empty directory.
        try {
            File modelFolder = new File(SdkConstants.MODEL_DIR);
            FileUtil.deleteContents(modelFolder);
            modelFolder.delete();

            new File(SdkConstants.MODEL_ZIP_PATH).delete();
        } catch (Exception e) {
            Logger2.log(TAG, "", e);
        }
    }


    /**
     * 执行初始化操作
     * <p>
     * 该方法应在一切图片信息传入前调用
     *
     * @param activity    当前正在互动的Activity
     * @param handler     用来处理所有结果的Handler
     * @param listener    一个实现了LivenessResultListener接口的对象, 用于处理doDetection方法的反馈信息
     * @param config      图像处理参数
     * @param sConfig 配置类
     * @throws Exception 若调用该方法软件执行出错，将抛出错误
     */
    public void init(Activity activity,
                     Handler handler,
                     LivenessResultListener listener,
                     ImageProcessParameter config,
                     LivenessDetectorConfig sConfig) throws Exception {
        synchronized (mSyncLock) {
            Logger2.log(TAG, "[BEGIN] LivenessDetector::init");

            // Calling init a second time without uninit throws and leaves the running instance
            // untouched.
            if (mInitState == STATE_INITED) {
                throw new Exception("LivenessDetector \u5df2\u521d\u59cb\u5316, \u4e0d\u518d\u8fdb\u884c\u521d\u59cb\u5316\u64cd\u4f5c");
            }

            if (activity == null) {
                throw new IllegalArgumentException("Activity\u4e0d\u80fd\u4e3a\u7a7a");
            }

            if (handler == null) {
                throw new IllegalArgumentException("Handler\u4e0d\u80fd\u4e3a\u7a7a");
            }

            if (listener == null) {
                throw new IllegalArgumentException("LivenessResultListenerIf\u4e0d\u80fd\u4e3a\u7a7a");
            }

            System.loadLibrary("facial_action");

            mActivity = activity;
            mHandler = handler;
            mListener = listener;
            mFrameQueue = new FrameBuffer(1);
            mContentName = "custemer_content";

            // A null parameter is replaced by a fixed default instead of causing a failure.
            if(config == null) {
                config = new ImageProcessParameter(false, 1.0f, 0.0f, 90);
            }

            // The config is static and shared, so only the first init to get here creates it; its
            // size is 0 by 0 because mWidth and mHeight are always 0 at init and are filled in by
            // the first doDetection call.
            if (FrameData.sessionConfig == null) {
                FrameData.sessionConfig = new NativeSessionConfig(
                        mWidth, mHeight,
                        SdkConstants.WIDE_TARGET_WIDTH, SdkConstants.WIDE_TARGET_HEIGHT,
                        config.getCropWidthPercent(),
                        config.getVerticalOffsetPercent(),
                        config.getPreRotationDegree(),
                        SdkConstants.SESSION_OPTION,
                        config.isMirrored()
                );
            }

            LivenessDetectorConfig pConfig = sConfig == null? new LivenessDetectorConfig(): sConfig;

            // 解压模型文件
            extractModel();

            // 初始化Session
            mSessionManager = new NativeSession();
            // The model files are extracted just before this call and deleted just after it, so
            // they are on disk only while the session initializes; a nonzero return aborts init
            // before the delete.
            int rtn = mSessionManager.init(pConfig.toString());
            if (rtn != 0) {
                throw new Exception("Can't initialize session manager, rtn: " + rtn);
            }

            // 删去模型文件
            deleteModelFiles();

            mAsyncProcessor = Executors.newFixedThreadPool(SdkConstants.ASYNC_THREAD_COUNT);

            // The worker receives this detector and is started only after the session and frame
            // queue exist.
            mEngine = new LivenessWorker(this, mContentName);
            mEngine.start();

            // Reached only if nothing above threw; otherwise the state stays uninited, so uninit
            // refuses and init may be retried.
            mInitState = STATE_INITED;

            Logger2.log(TAG, "[END] LivenessDetector::init");
        }
    }

    /**
     * 销毁当前的检测器
     *
     * @return 当内部数据都被成功销毁时, 该方法返回true
     * @throws Exception 若该类未初始化或已被析构, 无法进行析构, 则抛出异常
     */
    public boolean uninit() throws Exception {
        synchronized (mSyncLock) {
            // A second uninit, or one before init, throws.
            if (mInitState == STATE_UNINITED) {
                throw new Exception("LivenessDetector \u672a\u521d\u59cb\u5316\u6216\u5df2\u88ab\u6790\u6784, \u65e0\u6cd5\u8fdb\u884c\u6790\u6784");
            }

            if (mEngine != null) {
                // The worker is interrupted and given at most 400 ms to end; the method then
                // releases the session whether or not the thread has stopped.
                mEngine.interrupt();
                try {
                    mEngine.join(400);
                    Logger2.log(TAG, "[UNINIT] WorkerThread Ended.");
                } catch (InterruptedException e) {
                    Logger2.log(TAG, "InterruptedException at LivenessDetector::uninit", e);
                }

                mEngine = null;
            }

            if (mSessionManager != null) {
                mSessionManager.release();
                mSessionManager = null;
            }

            if (mFrameQueue != null) {
                mFrameQueue.clear();
                mFrameQueue = null;
            }

            if (mAsyncProcessor != null) {
                // shutdownNow drops queued save tasks and interrupts running ones.
                mAsyncProcessor.shutdownNow();
                mAsyncProcessor = null;
            }

            // mHandler is not cleared here, so getHandler still returns it after uninit.
            mActivity = null; // release this potential leak
            mListener = null; // release this potential leak

            // Resetting the size lets the first frame after the next init set a new one.
            mWidth = 0;
            mHeight = 0;

            mInitState = STATE_UNINITED;
            Logger2.log(TAG, "[END] LivenessDetector::uninit");
            return true;
        }
    }

    /**
     * 设置ROI信息
     */
    public boolean setRoi(float roiLeft, float roiTop, float roiRight, float roiBottom) {
        // This method does not take mSyncLock; it returns false before init and after uninit, when
        // the session is null.
        if (mSessionManager != null) {
            mSessionManager.setRoi(roiLeft, roiTop, roiRight, roiBottom);
        } else {
            Logger2.warn(TAG, "mSessionManagerSync \u8fd8\u672a\u521d\u59cb\u5316");
            return false;
        }

        return true;
    }

    /**
     * 执行一次检测
     *
     * @param yuvData 当前帧的YUV数据
     * @param width   当前帧的宽度(lanscape模式下)
     * @param height  当前帧的高度(landscape模式下)
     * @return 总是返回false;
     * 特别注意: 该方法仅仅是发送给检测线程一帧图像的Request, 并不是等待该帧处理结束后返回处理结果
     * @throws Exception 若该类未初始化或已被析构, 则抛出异常;
     *                   若传入方法的yuv数据为空或长度为0, 则抛出异常;
     *                   若宽高与之前收到的图像不一致, 则抛出异常;
     */
    public boolean doDetection(byte[] yuvData, int width, int height) throws Exception {
        // Holding the lock stops a frame from being queued while uninit tears the queue and
        // session down.
        synchronized (mSyncLock) {
            if (mInitState == STATE_UNINITED) {
                throw new Exception("LivenessDetector \u672a\u521d\u59cb\u5316\u6216\u5df2\u88ab\u6790\u6784, \u65e0\u6cd5\u8fdb\u884c\u68c0\u6d4b");
            }

            Logger2.debug(TAG, "[BEGIN] LivenessDetector::doDetection, with width=" + width + ", height=" + height);

            // The first frame after init fixes the size and picks the target size.
            if (mWidth == 0 && mHeight == 0) {
                mHeight = height;
                mWidth = width;
                FrameData.sessionConfig.setHeight(mHeight);
                FrameData.sessionConfig.setWidth(mWidth);

                // 16:9 check without division: 1920x1080 gives 17280 on both sides and selects the
                // wide target, while 640x480 gives 5760 against 7680 and selects the default.
                if (mWidth * 9 == mHeight * 16) {
                    FrameData.sessionConfig.setTargetWidth(SdkConstants.WIDE_TARGET_WIDTH);
                    FrameData.sessionConfig.setTargetHeight(SdkConstants.WIDE_TARGET_HEIGHT);
                } else {
                    FrameData.sessionConfig.setTargetWidth(SdkConstants.DEFAULT_TARGET_WIDTH);
                    FrameData.sessionConfig.setTargetHeight(SdkConstants.DEFAULT_TARGET_HEIGHT);
                }

            } else if (mWidth != width || mHeight != height) {
                // Any later frame of another size is rejected, so callers must keep the preview
                // size fixed for the whole session.
                throw new IllegalArgumentException("\u56fe\u50cf\u5bbd\u9ad8\u4e0d\u5e94\u8be5\u6539\u53d8");
            }

            // This runs after the size step, so a null or empty first frame still fixes the size
            // before being rejected.
            if (yuvData == null || yuvData. length == 0) {
                throw new NullPointerException("yuv\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a");
            }

            if (mFrameQueue != null) {
                FrameData newDetectionTask = new FrameData();
                newDetectionTask.data = yuvData;
                newDetectionTask.timestamp = System.currentTimeMillis();
                // The index rises for each non-empty frame handed to the buffer, whether or not
                // the buffer takes it, and uninit does not reset it.
                newDetectionTask.frameIndex = mFrameIndex++;

                // put reports whether the buffer took the frame; when SAVE_FRAMES is on, the frame
                // is saved under frames_processed or frames_dropped to match.
                boolean capturedByQueue = mFrameQueue.put(newDetectionTask);
                if (SdkConstants.SAVE_FRAMES) {
                    if (capturedByQueue) {
                        Logger2.debug(TAG, "[SAVE FRAME]-> Ready To Save Frame #" + newDetectionTask.frameIndex);
                        mAsyncProcessor.submit(
                                new SaveFrameWorker(mSessionManager, newDetectionTask, "frames_processed"));
                    } else {
                        Logger2.debug(TAG, "[SAVE FRAME]------> About To Drop Frame #" + newDetectionTask.frameIndex);
                        mAsyncProcessor.submit(
                                new SaveFrameWorker(mSessionManager, newDetectionTask, "frames_dropped"));
                    }
                }
            }
        }

        Logger2.debug(TAG, "[END] LivenessDetector::doDetection");
        // Always false: the frame is only queued, and results arrive later through the listener.
        return false;
    }

    /**
     * 内部日志ID
     */
    private static final String TAG = "LivenessDetector";

    // = = = = = = = = = = Getter And Setter = = = = = = = = = =

    public Handler getHandler() {
        // Returns null before init; unlike the other getters it keeps returning the handler after
        // uninit.
        return mHandler;
    }

    public LivenessResultListener getListener() {
        // getListener, getFrameQueue and getSessionManager return null before init and after
        // uninit.
        return mListener;
    }

    public FrameBuffer getFrameQueue() {
        return mFrameQueue;
    }

    public NativeSession getSessionManager() {
        return mSessionManager;
    }
}
