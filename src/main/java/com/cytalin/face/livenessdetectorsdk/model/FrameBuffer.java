/*
 * Holds captured frames in a bounded blocking deque between a producer calling put() and a
 * consumer calling take(). put() thins the incoming stream as the queue fills: each call bumps a
 * running counter, and shouldSample() uses the fill ratio to decide whether that frame is offered.
 * take() waits briefly for a frame and returns null when none arrives, and clear() empties the
 * queue while holding a lock.
 */
package com.cytalin.face.livenessdetectorsdk.model;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import com.cytalin.libcommon.util.Logger2;

/**
 * description : 活体检测帧缓存队列, 实现了自适应采样
 */
public class FrameBuffer {
    private long createdTime;
    private LinkedBlockingDeque<FrameData> queue;
    private Long putCount = 0l;
    private int capacity;
    private Object lock = new Object();

    /**
     * @param capacity 队列的最大容量
     */
    public FrameBuffer(int capacity) {
        createdTime = System.currentTimeMillis();
        queue = new LinkedBlockingDeque<FrameData>(capacity);
        this.capacity = capacity;
    }

    /**
     * Returns true when the frame should be queued. Below half full, every frame passes; otherwise
     * frameCount must be a multiple of the weight. Example with capacity 10: size 6 gives ratio
     * 0.6 and weight 2, so count 7 is dropped and count 8 is kept; size 8 gives ratio 0.8 and
     * weight 3.
     */
    private boolean shouldSample(long frameCount) {
        final float ratio = (float) queue.size() / capacity;
        final int sampleWeight;
        final boolean skipReason;
        if (ratio < 0.5) {
            skipReason = true;
        } else {
            if (ratio >= 0.5 && ratio < 0.8) {
                sampleWeight = 2;
            } else if (ratio >= 0.8) {
                sampleWeight = 3;
            } else if (ratio >= 0.9) {
                sampleWeight = 4;
            } else {
                sampleWeight = 100000;  // magic number
            }
            skipReason = frameCount % sampleWeight == 0;
        }
        return skipReason;
    }

    private boolean isWarmingUp() {
        return System.currentTimeMillis() < createdTime;
    }

    /**
     * 从队列出来一帧
     *
     * @return null表示队列为空
     */
    public FrameData take() throws InterruptedException {
        if (queue == null) {
            return null;
        }

        return _take1Frame();
    }

    private FrameData _take1Frame() throws InterruptedException {
        FrameData frameData = null;
        try {
            // Waits at most 200 ms; a null result means the deque stayed empty, and take() passes
            // that null on to the caller.
            frameData = queue.poll(200L, TimeUnit.MILLISECONDS);
            if (frameData == null) {
                return null;
            }
        } catch (NullPointerException e) {
            Logger2.error("FrameBuffer", "buffer take: ", e);
        }
        return frameData;
    }

    /**
     * 向队列填一帧,容量不足则丢弃
     *
     * @return false表示这一帧没有放入队列
     */
    public boolean put(FrameData frameData) {
        if (queue == null) {
            return false;
        }

        boolean success = false;
        try {
            boolean sample = shouldSample(++putCount);  // true表示应该采样这一帧
            boolean warmup = isWarmingUp();
            if (sample && !warmup) {
                // offer() does not block: on a full deque it returns false and the frame is
                // dropped.
                success = queue.offer(frameData);
            }
        } catch (NullPointerException e) {
            Logger2.error("FrameBuffer", "buffer put:", e);
        }
        return success;
    }

    public void clear() {
        if (queue == null) {
            return;
        }
        synchronized (lock) {
            try {
                queue.clear();
            } catch (NullPointerException e) {
            }
        }
    }
}
