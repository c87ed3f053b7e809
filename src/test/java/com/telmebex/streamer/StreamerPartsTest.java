/*
 * Exercises streamer pieces without a live connection: QueueManager's enable switch, capacity and
 * empty notice, AudioCapture feeding an AudioEncoder whose packets land in FfmpegNdk's audio
 * buffer, and TestEncoder's run over YUV frames through a shadowed MediaCodec. The
 * ConfigFirstCodec shadow is installed for every test in the class, so the video path meets a
 * codec-config buffer before its first frame. FfmpegNdk's packet queue is reached through static
 * calls and outlives a test, so tearDown flushes it, and the TestEncoder test flushes it again
 * before counting.
 */
package com.telmebex.streamer;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import com.telmebex.SdkHost;
import com.telmebex.streamer.capture.AudioCapture;
import com.telmebex.streamer.model.AudioFrame;
import com.telmebex.streamer.model.VideoFrame;
import com.telmebex.streamer.queue.QueueManager;
import com.telmebex.streamer.test.AudioEncoder;
import com.telmebex.streamer.test.TestEncoder;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamerPartsTest.ConfigFirstCodec.class)
public class StreamerPartsTest {

    /**
     * The device's part: like a hardware H.264 encoder, the codec gives a codec-config buffer
     * before the output of its first frame.
     */
    @Implements(MediaCodec.class)
    public static class ConfigFirstCodec extends ShadowMediaCodec {
        /**
         * Per codec instance: only its first queued input triggers the extra config buffer.
         */
        private boolean configSent;

        @Override
        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long pts, int flags) {
            if (!configSent) {
                configSent = true;
                // Five bytes go into a free input slot, taken with a zero timeout, and are queued
                // with time 0 and BUFFER_FLAG_CODEC_CONFIG ahead of the real frame; this is the
                // 5-byte packet the pass-through test sees first.
                int config = native_dequeueInputBuffer(0);
                getBuffer(true, config).put(new byte[]{0, 0, 0, 1, 0x67});
                super.native_queueInputBuffer(config, 0, 5, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            // The caller's input follows, unchanged.
            super.native_queueInputBuffer(index, offset, size, pts, flags);
        }
    }

    @After
    public void tearDown() {
        // Without this, packets left by one test would be counted by the next.
        FfmpegNdk.flushPacketQueue();
    }

    @Test
    public void queuesNotifyOnEmptyAndRespectCapacity() {
        // A single shared instance, so its enabled state and queues carry across tests unless
        // reset.
        QueueManager queues = QueueManager.getInstance();
        AtomicInteger dataNotices = new AtomicInteger();
        AtomicInteger eventNotices = new AtomicInteger();
        queues.setDataListener(listener(dataNotices));
        queues.setEventListener(listener(eventNotices));
        AudioFrame audio = new AudioFrame(ShortBuffer.allocate(4), 4, 0);
        VideoFrame video = new VideoFrame(ByteBuffer.allocate(4), 0, 0);

        // While disabled, offers are refused and polling gives null.
        queues.setEnabled(false);
        assertFalse(queues.offerData(audio));
        assertNull(queues.pollData());

        queues.setEnabled(true);
        assertTrue(queues.offerData(audio));
        // Two offers into the empty data queue yield one onBufferEmpty notice, not one per offer.
        assertTrue(queues.offerData(new AudioFrame(ShortBuffer.allocate(4), 4, 1)));
        assertEquals(1, dataNotices.get());
        assertSame(audio, queues.pollData());
        // The same frame may be offered repeatedly; the event queue takes five and refuses the
        // sixth.
        for (int i = 0; i < 5; i++) {
            assertTrue(queues.offerEvent(video));
        }
        assertFalse(queues.offerEvent(video));
        assertEquals(1, eventNotices.get());

        // Clearing the data queue leaves the event queue alone, whose head is still the first
        // frame offered.
        queues.clearData();
        assertNull(queues.pollData());
        assertSame(video, queues.pollEvent());
        queues.clearEvents();
        assertNull(queues.pollEvent());
        queues.setEnabled(false);
    }

    /**
     * Only onBufferEmpty is counted; the other two notices are ignored.
     */
    private static QueueManager.QueueListener listener(AtomicInteger notices) {
        return new QueueManager.QueueListener() {
            @Override
            public void onBufferEmpty() {
                notices.incrementAndGet();
            }

            @Override
            public void onDataReady() {
            }

            @Override
            public void onBufferFull() {
            }
        };
    }

    @Test
    public void audioCaptureFeedsItsEncoder() throws Exception {
        // Fakes a rear and front camera and a microphone that blocks at real-time pace, so the
        // capture loop runs as on a device.
        SdkHost.devices();
        // A streamer that always reports streaming as active, with no connection behind it; 44100
        // matches the capture rate configured below.
        AudioEncoder encoder = new AudioEncoder(new RtmpStreamer() {
            @Override
            public boolean isStreamingActive() {
                return true;
            }
        }, 44100);
        assertTrue(encoder.initCodec());
        encoder.start();
        AudioCapture capture = AudioCapture.getInstance();
        capture.configure(44100);
        capture.start();
        // capture() loops until stopCapture, so it runs on its own thread while this one waits for
        // audio to reach FfmpegNdk.
        Thread loop = new Thread(() -> capture.capture(encoder));
        loop.start();
        idleUntil(() -> FfmpegNdk.getAudioBufferUse()[0] > 0, 5000);
        // Shutdown goes loop first, then encoder, and the capture is released only after its loop
        // has ended.
        capture.stopCapture();
        loop.join(2000);
        encoder.stop();
        encoder.waitForWorker();
        capture.release();
        assertFalse(loop.isAlive());
        assertTrue(FfmpegNdk.getAudioBufferUse()[0] > 0);
        assertTrue(encoder.getPacketCount() > 0);
    }

    @Test
    public void testEncoderRunsEachFrameAndRemovesItsNoiseFrame() {
        // A pass-through codec: each packet handed to FfmpegNdk is as long as the codec's input.
        List<Integer> packetLengths = new ArrayList<>();
        // The registered encoder copies input to output and records each input length, so packet
        // sizes show what TestEncoder fed the codec.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(
                500_000, 500_000, (in, out) -> {
                    packetLengths.add(in.remaining());
                    out.put(in);
                }));
        FfmpegNdk.flushPacketQueue();
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // 320 × 240 × 3 / 2 = 115,200 bytes, one 4:2:0 frame at that size.
            frames.add(new byte[320 * 240 * 3 / 2]);
        }
        new TestEncoder(320, 240, 21).runTest(frames);
        // TestEncoder adds a noise frame of its own but takes it out again, leaving the caller's
        // list at three.
        assertEquals(3, frames.size());
        // Five video packets in FfmpegNdk: the config buffer and four encoded frames.
        assertEquals(5, FfmpegNdk.getVideoBufferUse()[0]);
        // The config buffer, then three frames and the noise frame, each padded once: the
        // 76,800-byte Y plane to 77,824, the next multiple of 2048.
        assertEquals(List.of(5, 116_224, 116_224, 116_224, 116_224), packetLengths);
    }
}
