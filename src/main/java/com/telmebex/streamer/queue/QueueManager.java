/*
 * Buffers captured frames in two bounded FIFO queues: audio frames (up to 100) and video frames
 * (up to 5). They are shared through one lazily created instance. Producers call offerData or
 * offerEvent, which accept frames only while enabled. When a frame lands in an empty queue, the
 * matching listener's onBufferEmpty is called so the consumer knows to start draining with
 * pollData or pollEvent. Both listeners must be set before any frame is offered while enabled,
 * because the empty-queue path calls them directly.
 */
package com.telmebex.streamer.queue;

import com.telmebex.streamer.model.AudioFrame;
import com.telmebex.streamer.model.VideoFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 由缓存音视频帧的队列组成
 *
 * 仅仅维护当前的状态。
 *
 */
public class QueueManager {

    private static final String TAG = "QueueManager";

    private static QueueManager instance = null;

    /**
     * Both flags start false and are changed together by setEnabled, so every offer is rejected
     * until setEnabled(true); polling and clearing ignore these flags.
     */
    private AtomicBoolean dataEnabled = new AtomicBoolean(false);
    private AtomicBoolean eventEnabled = new AtomicBoolean(false);

    private BlockingQueue<AudioFrame> dataQueue;
    private BlockingQueue<VideoFrame> eventQueue;

    private QueueListener dataListener;
    private QueueListener eventListener;

    /**
     * 两个队列都是有限队列
     */
    private QueueManager() {
        // offer on a full LinkedBlockingQueue returns false instead of blocking, so the newest
        // frame is dropped once 100 are waiting.
        dataQueue = new LinkedBlockingQueue<>(100);
        // With room for only 5 video frames, a slow consumer causes drops much sooner here than on
        // the audio side.
        eventQueue = new LinkedBlockingQueue<>(5);
    }

    /**
     * 初始化为单件实例
     */
    public static QueueManager getInstance() {
        if (instance == null) {
            instance = new QueueManager();
        }
        return instance;
    }

    /**
     * 队列状态
     */
    public void setEnabled(boolean enabled) {
        dataEnabled.set(enabled);
        eventEnabled.set(enabled);
    }

    /**
     * 通过该方法设置数据监听器
     */
    public void setDataListener(QueueListener listener) {
        this.dataListener = listener;
    }

    /**
     * 通过该方法设置事件监听器
     */
    public void setEventListener(QueueListener listener) {
        this.eventListener = listener;
    }

    /**
     * 推流者将数据通过该方法存入数据队列。队列为空时入队后通知监听器。
     *
     * @param audioFrame 要存入的帧
     * @return 是否存入
     */
    public boolean offerData(AudioFrame audioFrame) {
        if (this.dataEnabled.get()) {

            // The listener is notified after the frame is queued, so a consumer reacting to
            // onBufferEmpty finds it on its first poll.
            if (this.dataQueue.isEmpty()) {
                this.dataQueue.offer(audioFrame);
                this.dataListener.onBufferEmpty();
                return true;
            }

            // False here means the queue was full, for example a 101st audio frame while 100 are
            // still queued.
            return this.dataQueue.offer(audioFrame);
        }
        return false;
    }

    public boolean offerEvent(VideoFrame videoFrame) {
        if (this.eventEnabled.get()) {

            if (this.eventQueue.isEmpty()) {
                this.eventQueue.offer(videoFrame);
                this.eventListener.onBufferEmpty();
                return true;
            }

            return this.eventQueue.offer(videoFrame);
        }
        return false;
    }

    /**
     * Returns null when the queue is empty rather than waiting.
     */
    public AudioFrame pollData() {
        return this.dataQueue.poll();
    }

    public VideoFrame pollEvent() {
        return this.eventQueue.poll();
    }

    /**
     * Clearing leaves the enabled flags untouched, so offers keep being accepted afterwards.
     */
    public void clearEvents() {
        this.eventQueue.clear();
    }

    public void clearData() {
        this.dataQueue.clear();
    }

    /**
     * 回调接口，由队列通知。
     *
     */
    public interface QueueListener {

        /**
         * 向空队列入队时，队列通知消费者。
         */
        void onBufferEmpty();

        void onDataReady();

        /**
         * 队列满回调，队列暂时没有调用。
         */
        void onBufferFull();
    }

}
