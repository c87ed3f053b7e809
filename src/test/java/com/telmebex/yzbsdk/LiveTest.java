/*
 * Tests the broadcast path of YZBSdk under Robolectric: sign up, open the camera through onCreate,
 * start a live session, then push preview frames through the shadow camera so the streamer sends
 * media to the stub server's sink. setUp installs a YZBCameraPreview whose attach override
 * captures the CameraManager and RtmpStreamer. Tests poll those captures because attach happens
 * some time after onCreate. Assertions check the order of the info and error codes that Codes
 * collects, and tearDown stops any stream a test left running before destroying the sdk and the
 * factory.
 */
package com.telmebex.yzbsdk;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;

import com.telmebex.SdkHost;
import com.telmebex.SdkHost.Codes;
import com.telmebex.streamer.RtmpStreamer;
import com.telmebex.streamer.StreamerManager;
import com.telmebex.streamer.capture.CameraManager;
import com.telmebex.util.PrefsCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stubserver.SdkApiServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private SdkApiServer server;
    private YZBSdk sdk;
    private Codes codes;
    /**
     * These are set only by the attach override and read by polling lambdas. A test that never
     * gets an attach leaves them null, which tearDown checks before stopping.
     */
    private final AtomicReference<CameraManager> liveCamera = new AtomicReference<>();
    private final AtomicReference<RtmpStreamer> liveStreamer = new AtomicReference<>();

    @Before
    public void setUp() {
        server = SdkHost.server();
        SdkHost.devices();
        Context context = RuntimeEnvironment.getApplication();
        sdk = YZBSdkFactory.getInstance().getYZBSdkInstance(context, "live");
        codes = new Codes(sdk);
        sdk.initStreamer();
        sdk.setCameraPreview(new YZBCameraPreview(context, null) {
            @Override
            public void attach(CameraManager manager, RtmpStreamer s) {
                super.attach(manager, s);
                SdkHost.createSurface(this);
                liveCamera.set(manager);
                liveStreamer.set(s);
            }
        });
    }

    @After
    public void tearDown() {
        if (liveStreamer.get() != null) {
            liveStreamer.get().stopStreamingAlt();
        }
        sdk.onDestroy();
        YZBSdkFactory.destroyInstance();
    }

    /** The camera's part: preview frames every 40 ms while condition is false. */
    private void feedFramesUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // The frame is a 640x480 4:2:0 frame of 460800 bytes, filled with a non-zero value.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0x40);
        // A one-element array is used because the lambda can only capture effectively final
        // locals. It throttles frames to one every 40 ms, however often idleUntil polls.
        long[] next = {0};
        idleUntil(() -> {
            Camera c = liveCamera.get().getCamera();
            // While no camera is open yet (or none is open at the moment), no frame is sent and
            // only the condition is evaluated.
            if (c != null && System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 40;
                shadowOf(c).invokePreviewCallback(frame);
            }
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Signs phone up and goes live; returns the session once streaming is up (101 and 106). */
    private String goLive(String phone) {
        String session = SdkHost.signUp(sdk, phone);
        // Clearing removes the codes from sign-up, so the live assertions see only codes from
        // onCreate onward.
        codes.infos.clear();
        sdk.onCreate();
        // liveStart waits for the attach so the streamer exists before the session starts. The
        // caller gets the session only after both 101 and 106 have arrived.
        idleUntil(() -> liveStreamer.get() != null, 5000);
        sdk.setTitle("live");
        sdk.liveStart(session);
        idleUntil(() -> codes.infos.contains(101) && codes.infos.contains(106), 10000);
        return session;
    }

    @Test
    public void goesLiveSendsMediaToTheSinkAndStops() throws Exception {
        String session = goLive("13900000001");
        String vid = sdk.getVid();
        // Frames keep flowing until the sink holds more than 100000 bytes for this vid.
        feedFramesUntil(() -> server.videoData(vid).length > 100_000, 10000);
        // A larger preview size than the pooled packets were made for.
        Thread.sleep(60);
        // This 1280x720 frame is 1382400 bytes. The error list is checked as empty afterwards, so
        // the oversized frame must not fail the stream.
        shadowOf(liveCamera.get().getCamera()).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);

        sdk.liveStop(session, vid);
        idleUntil(() -> codes.infos.contains(105), 10000);
        List<Integer> infos = codes.infos;
        // The liveStart reply code 104 comes first and 105 comes last after the stop. No error may
        // appear anywhere in the run.
        assertEquals(104, (int) infos.get(0));
        assertEquals(105, (int) infos.get(infos.size() - 1));
        assertTrue(codes.errors.isEmpty());
        idleUntil(() -> SdkHost.reportActions("vid", vid).contains("livestop"), 5000);
        // The server receives exactly the two reports for this vid, "livestart" then "livestop".
        assertEquals(Arrays.asList("livestart", "livestop"), SdkHost.reportActions("vid", vid));

        // Stopping an already stopped session reports error 107.
        sdk.liveStop(session, vid);
        idleUntil(() -> codes.errors.contains(107), 5000);
    }

    /** A device with one rear camera, and no camera sizes cached yet. */
    private static void rearOnlyFirstLaunch() {
        // Only camera 0, facing back, remains. Clearing PrefsCache drops the cached camera sizes,
        // so onCreate has to query the camera again.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        PrefsCache.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    @Test
    public void goesLiveOnARearOnlyDeviceOnFirstLaunch() {
        rearOnlyFirstLaunch();
        String session = goLive("13900000003");
        String vid = sdk.getVid();
        // The wait ends once the sink has received both video (0) and audio (1) records after the
        // header.
        feedFramesUntil(() -> packetTypes(server.videoData(vid)).size() == 2, 10000);
        // 106 comes from the bitrate timer's first tick, which races the streaming state's 101.
        assertEquals(104, (int) codes.infos.get(0));
        // Positions 1 and 2 hold 101 and 106, in either order.
        assertTrue(codes.infos.subList(1, 3).containsAll(Arrays.asList(101, 106)));
        assertTrue(codes.errors.isEmpty());

        sdk.liveStop(session, vid);
        idleUntil(() -> codes.infos.contains(105), 10000);
    }

    @Test
    public void goesLiveWithoutAPreviewOnARearOnlyDevice() {
        rearOnlyFirstLaunch();
        // With no preview there is no attach, so liveStreamer stays null and tearDown skips the
        // stop.
        sdk.setCameraPreview(null);
        String session = SdkHost.signUp(sdk, "13900000004");
        sdk.onCreate();
        sdk.setTitle("no preview");
        sdk.liveStart(session);
        // The wait accepts 101 in either list, so a failure shows up in the assertion below rather
        // than as a timeout.
        idleUntil(() -> codes.infos.contains(101) || codes.errors.contains(101), 10000);
        assertTrue(codes.infos.contains(101));
        idleUntil(() -> codes.infos.contains(106), 10000);
        sdk.liveStop(session, sdk.getVid());
        idleUntil(() -> codes.infos.contains(105), 10000);
    }

    @Test
    public void liveStartReplyBeforeTheStreamerIsBuiltStillGoesLive() {
        String session = SdkHost.signUp(sdk, "13900000005");
        sdk.setTitle("early reply");
        // Holding the StreamerManager instance's monitor until 104 arrives keeps any code that
        // synchronizes on it waiting. That makes the liveStart reply land first, and 101 must
        // still follow once the lock is released.
        synchronized (StreamerManager.getInstance()) {
            sdk.onCreate();
            sdk.liveStart(session);
            idleUntil(() -> codes.infos.contains(104), 5000);
        }
        idleUntil(() -> codes.infos.contains(101), 10000);
    }

    @Test
    public void pauseStopsTheNextBroadcastToo() {
        String session = goLive("13900000006");
        sdk.liveStop(session, sdk.getVid());
        idleUntil(() -> codes.infos.contains(105), 10000);

        // The reference is reset so that the next wait sees the streamer attached by the second
        // onCreate, not the old one.
        liveStreamer.set(null);
        codes.infos.clear();
        sdk.onCreate();
        idleUntil(() -> liveStreamer.get() != null, 5000);
        sdk.liveStart(session);
        idleUntil(() -> codes.infos.contains(101) && codes.infos.contains(106), 10000);
        sdk.onPause();
        // This is checked with no wait, so onPause stops streaming before it returns.
        assertFalse(liveStreamer.get().isStreamingActive());
    }

    /** The packet types, 0 video and 1 audio, of the records the sink received after the header. */
    private static Set<Integer> packetTypes(byte[] data) {
        // Records are read until the end of data. A header record is 'H', four ints (16 bytes),
        // then two length-prefixed blobs. Any other record is its type byte, an 8-byte pts, a
        // 4-byte length and the payload. The EOFException at the end stops the loop and returns
        // the types seen.
        Set<Integer> types = new HashSet<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (true) {
                int type = in.readByte();
                if (type == 'H') {
                    in.skipBytes(16);
                    in.skipBytes(in.readInt());
                    in.skipBytes(in.readInt());
                } else {
                    in.readLong();
                    in.skipBytes(in.readInt());
                    types.add(type);
                }
            }
        } catch (IOException endOfData) {
            return types;
        }
    }

    @Test
    public void switchesCameraAndTorchWhileLive() {
        String session = SdkHost.signUp(sdk, "13900000002");
        sdk.onCreate();
        idleUntil(() -> liveStreamer.get() != null, 5000);
        sdk.setTitle("camera live");
        sdk.liveStart(session);
        idleUntil(() -> codes.infos.contains(101), 10000);

        sdk.switchCamera();
        assertTrue(liveCamera.get().isFrontCamera());
        // Each switch opens a camera again, first id 1 (front) and then id 0 (rear).
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        sdk.switchCamera();
        assertFalse(liveCamera.get().isFrontCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        sdk.switchFlashlight();
        // The flash mode changes asynchronously, so the test polls the camera parameters until it
        // shows torch.
        idleUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()), 5000);
        sdk.switchFlashlight();
        idleUntil(() -> Camera.Parameters.FLASH_MODE_OFF.equals(flashMode()), 5000);
        sdk.liveStop(session, null);
    }

    private String flashMode() {
        return liveCamera.get().getCamera().getParameters().getFlashMode();
    }

    @Test
    public void streamerEventsMapToSdkCodes() {
        sdk.onCreate();
        idleUntil(() -> liveStreamer.get() != null, 5000);
        RtmpStreamer rtmp = liveStreamer.get();
        // The status callbacks are called directly and post their codes synchronously, so both
        // lists are checked without waiting.
        rtmp.onConnectStatus(1);
        rtmp.onConnectStatus(0);
        rtmp.onConnectStatus(0);
        rtmp.onConnectStatus(3);
        rtmp.notifySendStalled();
        assertEquals(Arrays.asList(102, 103, 106), codes.infos);
        assertEquals(Arrays.asList(108, 103), codes.errors);
    }

    @Test
    public void previewSizesPreferWidest16by9WithinLimits() {
        PrefsCache prefs = PrefsCache.getInstance(RuntimeEnvironment.getApplication());
        prefs.clear();
        Camera rear = Camera.open(0);
        Camera.Parameters params = rear.getParameters();
        // 1280x720 is chosen over 1920x1080, which is also 16:9. 1280x768 is 5:3 and 960x540 is
        // narrower, so 1280x720 is the widest 16:9 size the selection accepts.
        for (int[] size : new int[][]{{1920, 1080}, {1280, 720}, {1280, 768}, {960, 540}}) {
            shadowOf(params).addSupportedPreviewSize(size[0], size[1]);
        }
        rear.setParameters(params);
        // The camera is released so that onCreate can open camera 0 with these added sizes.
        rear.release();

        sdk.onCreate();
        assertEquals(1280, prefs.getInt(PrefsCache.KEY_CAMERA_REAR_WIDTH, 0));
        assertEquals(720, prefs.getInt(PrefsCache.KEY_CAMERA_REAR_HEIGHT, 0));
        assertEquals(640, prefs.getInt(PrefsCache.KEY_CAMERA_FRONT_WIDTH, 0));
        assertEquals(6, prefs.getMapList(PrefsCache.KEY_CAMERA_REAR_RESOLUTION).size());
    }

    @Test
    public void liveStartNeedsTitleAndSession() {
        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        // Without a title, liveStart reports 109 at once. With a title but an unknown session, the
        // server's reply leads to error 7.
        sdk.liveStart("no-session");
        assertEquals(Arrays.asList(109), codes.errors);
        sdk.setTitle("title");
        sdk.liveStart("no-session");
        idleUntil(() -> codes.errors.contains(7), 5000);
    }
}
