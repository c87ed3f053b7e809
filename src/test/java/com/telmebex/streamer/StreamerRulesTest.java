/*
 * Checks RtmpStreamer's rules without a server: how connect statuses turn into events, the limit
 * on retried starts, that muting audio keeps the video size, that VideoEncoder finishes with a
 * bitrate change pending, and how AdaptiveBitrateController reacts to the fill of FfmpegNdk's
 * video packet queue. Statuses are fed in directly, and the queue is filled with one-byte packets;
 * tearDown flushes it so no fill carries into another test.
 */
package com.telmebex.streamer;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodecInfo;

import com.telmebex.streamer.test.VideoEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamerRulesTest {

    @After
    public void tearDown() {
        FfmpegNdk.flushPacketQueue();
    }

    @Test
    public void connectStatusGivesReconnectEvents() {
        List<Integer> events = new ArrayList<>();
        RtmpStreamer streamer = new RtmpStreamer();
        streamer.setEventListener(events::add);
        streamer.onConnectStatus(0);
        streamer.onConnectStatus(1);
        // Thirty repeats of status 1 add a single event, 200, not one per call.
        for (int i = 0; i < 30; i++) {
            streamer.onConnectStatus(1);
        }
        assertEquals(Arrays.asList(102, 100, 200), events);
        streamer.onConnectStatus(0);
        // These three calls add exactly 101, 102 and 202, in that order.
        streamer.onConnectStatus(3);
        streamer.onConnectStatus(0);
        assertEquals(Arrays.asList(102, 100, 200, 101, 102, 202), events);
    }

    @Test
    public void failedStartRetriesFourTimesThenGivesUp() {
        List<Integer> events = new ArrayList<>();
        RtmpStreamer streamer = new RtmpStreamer();
        streamer.setStateListener(state -> { });
        streamer.setEventListener(events::add);
        streamer.init(RuntimeEnvironment.getApplication());
        // Starts without a camera, against an address where the connection cannot succeed, so
        // every start fails.
        streamer.setCameraless(true);
        streamer.setBaseUrl("rtmp://127.0.0.1:1/live/unreachable");
        // The first four failed starts each give event 9; the fifth gives 11 and leaves streaming
        // inactive.
        for (int i = 0; i < 5; i++) {
            streamer.startStreaming();
        }
        assertEquals(Arrays.asList(9, 9, 9, 9, 11), events);
        assertFalse(streamer.isStreamingActive());
    }

    @Test
    public void muteAudioKeepsTheCameraSide() {
        RtmpStreamer streamer = new RtmpStreamer();
        streamer.setVideoSizes(640, 480, 320, 240, null, null);
        streamer.muteAudio();
        // The first pair of sizes, 640 × 480, is what getVideoWidth still reports after muting.
        assertEquals(640, streamer.getVideoWidth());
    }

    @Test
    public void videoEncoderStopsWithABitrateChangePending() throws Exception {
        VideoEncoder encoder = new VideoEncoder(null, 320, 240, 320, 240, 15, 300, 15, true,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        encoder.setFrameSize(320, 240);
        encoder.start();
        // The bitrate change is requested just after start and left pending when stop comes.
        encoder.setBitrate(400, 15);
        Thread.sleep(50);
        encoder.stop();
        // finish runs on its own thread so a hang fails the test after two seconds instead of
        // blocking it.
        Thread finish = new Thread(() -> {
            try {
                encoder.finish();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        finish.start();
        finish.join(2000);
        assertFalse(finish.isAlive());
    }

    @Test
    public void bitrateFollowsVideoBufferBands() throws Exception {
        List<Integer> rates = new CopyOnWriteArrayList<>();
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // Records the controller's calls instead of touching a codec or connection.
        RtmpStreamer streamer = new RtmpStreamer() {
            @Override
            public void setBitrate(int bitRate) {
                rates.add(bitRate);
            }

            @Override
            public void onConnectStatus(int status) {
                statuses.add(status);
            }
        };
        // 400 packets are queued before the controller starts; its first status under that fill
        // must be 1.
        fillVideoQueue(400);
        AdaptiveBitrateController controller = new AdaptiveBitrateController(streamer);
        controller.start();
        idleUntil(() -> statuses.size() >= 1, 5000);
        fillVideoQueue(200);
        idleUntil(() -> statuses.size() >= 2, 5000);
        // Waits for one more status under the same 200-packet fill before the queue is emptied.
        idleUntil(() -> statuses.size() >= 3, 5000);
        fillVideoQueue(0);
        idleUntil(() -> statuses.size() >= 4, 5000);
        controller.stop();
        // Across the three fills the controller changes the bitrate just twice, to 300 and then
        // 500.
        assertEquals(Arrays.asList(300, 500), rates);
        assertEquals(1, (int) statuses.get(0));
    }

    private static void fillVideoQueue(int packets) {
        FfmpegNdk.flushPacketQueue();
        for (int i = 0; i < packets; i++) {
            FfmpegNdk.enqueuePacketRawBuffer(new byte[1], 1, 0, 0, i);
        }
    }
}
