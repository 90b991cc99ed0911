package com.cytalin.camerasdk;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.View;

import com.cytalin.camerasdk.camera.CameraProxy;
import com.cytalin.camerasdk.camera.PreviewFrameListener;
import com.cytalin.camerasdk.device.CameraHolder;
import com.cytalin.face.livenessdetectionviewsdk.listener.LivenessViewListener;

/**
 * Stand-in for the camera SDK's CameraController. There is no camera here: while resumed it hands
 * the preview listener, on the given handler, one NV21 frame every FRAME_MS taken from {@link #scene}
 * (what the lens sees; runs and tests may set it), and tells a LivenessViewListener activity that
 * the preview started.
 */
public class CameraController {
    /** What the camera sees: the NV21 bytes of frame number index. */
    public interface Scene {
        byte[] frame(int width, int height, int index);
    }

    /** A lit, textured picture (a face in front of the lens); a flat picture stands for none. */
    public static final Scene FACE = (w, h, i) -> {
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f[y * w + x] = (byte) (64 + ((x * 7 + y * 5 + i) & 127));
        return f;
    };
    public static final Scene EMPTY = (w, h, i) -> new byte[w * h * 3 / 2];

    public static volatile Scene scene = FACE;
    public static final int FRAME_MS = 40;

    private Activity activity;
    private PreviewFrameListener listener;
    private Handler handler;
    private CameraProxy camera;
    private volatile boolean running;
    private int index;
    private Thread feeder;

    public void init(Activity activity, View previewView) {
        this.activity = activity;
    }

    public void configure(boolean mirror, boolean landscape) {
    }

    public void create() {
        camera = new CameraProxy(0);
        CameraHolder.instance = camera;
    }

    public void setPreviewCallback(PreviewFrameListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        startFrames();
    }

    public void resume() {
        running = true;
        if (activity instanceof LivenessViewListener) {
            ((LivenessViewListener) activity).onPreviewStart();
        }
        startFrames();
    }

    public synchronized void pause() {
        running = false;
        if (feeder != null) {
            feeder.interrupt();
            feeder = null;
        }
    }

    public void destroy() {
        pause();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** A plain timer thread hands one frame every FRAME_MS to the preview handler while resumed. */
    private synchronized void startFrames() {
        if (!running || listener == null || handler == null || feeder != null) return;
        feeder = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
                handler.post(this::nextFrame);
            }
        }, "CameraStandInFrames");
        feeder.setDaemon(true);
        feeder.start();
    }

    private void nextFrame() {
        CameraProxy cam = camera;
        if (!running || cam == null || listener == null) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        listener.onPreviewFrame(scene.frame(size.width, size.height, index++), cam, 0);
    }
}
