/*
 * Tests YZBSdk playback. setUp attaches a YZBVideoView as the player's view and calls onCreate
 * before each test. One test plays a 2 MiB video from the stub server, checks that onStop freezes
 * the position and onStart resumes it, and checks the watch reports. The other maps failures to
 * error codes. The same number, 202, appears as an info code in one test and as an error code in
 * the other, since Codes keeps the two lists apart.
 */
package com.telmebex.yzbsdk;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmebex.SdkHost;
import com.telmebex.SdkHost.Codes;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SdkApiServer;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private SdkApiServer server;
    private YZBSdk sdk;
    private Codes codes;
    private YZBVideoView view;

    @Before
    public void setUp() {
        server = SdkHost.server();
        Context context = RuntimeEnvironment.getApplication();
        sdk = YZBSdkFactory.getInstance().getYZBSdkInstance(context, "watch");
        codes = new Codes(sdk);
        view = new YZBVideoView(context);
        sdk.initPlayer();
        sdk.setVideoView(view);
        sdk.onCreate();
    }

    @After
    public void tearDown() {
        sdk.onDestroy();
        YZBSdkFactory.destroyInstance();
    }

    @Test
    public void playsTheVideoKeepsPositionAcrossStopAndReports() throws Exception {
        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        String vid = server.addVideo(new byte[2 * 1024 * 1024]);
        sdk.watchStart(null, vid);
        // Playback must reach position 100 before the lifecycle checks start.
        idleUntil(() -> view.getCurrentPosition() >= 100, 5000);

        sdk.onStop();
        // The position is read after a short pause and must stay the same for another 100 ms while
        // the main looper idles, so onStop really pauses playback.
        Thread.sleep(50);
        long position = view.getCurrentPosition();
        Thread.sleep(100);
        idleUntil(() -> true, 100);
        assertEquals(position, view.getCurrentPosition());
        sdk.onStart();
        idleUntil(() -> codes.infos.contains(202), 10000);
        assertTrue(view.getCurrentPosition() > position);
        // Playback posts 201, 203 and 204 first, and the resume ends with 202.
        assertEquals(Arrays.asList(201, 203, 204), codes.infos.subList(0, 3));
        assertEquals(202, (int) codes.infos.get(codes.infos.size() - 1));
        int infos = codes.infos.size();
        // A second onStart while playing adds no info code within 300 ms.
        sdk.onStart();
        long settled = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > settled, 1000);
        assertEquals(infos, codes.infos.size());

        sdk.watchStop(null, vid);
        idleUntil(() -> SdkHost.reportActions("vid", vid).size() == 2, 5000);
        assertEquals(Arrays.asList("watchstart", "watchstop"), SdkHost.reportActions("vid", vid));
        assertTrue(codes.errors.isEmpty());
    }

    @Test
    public void watchErrorsMapToSdkErrors() {
        // Before registerApp, watchStart reports error 8 immediately, with no wait.
        sdk.watchStart(null, "v1");
        assertEquals(Collections.singletonList(8), codes.errors);

        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        // A null vid and an unknown vid each report error 202.
        sdk.watchStart(null, null);
        sdk.watchStart(null, "no-such-video");
        idleUntil(() -> codes.errors.size() == 3, 5000);

        sdk.registerApp(SdkHost.KEY, "wrong");
        sdk.watchStart(null, server.addVideo(new byte[16]));
        idleUntil(() -> codes.errors.size() == 4, 5000);

        // A path that cannot be opened on the view itself reports error 201, which completes the
        // list 8, 202, 202, 8, 201.
        view.setVideoPath("/no/such/file.flv");
        idleUntil(() -> codes.errors.size() == 5, 5000);
        assertEquals(Arrays.asList(8, 202, 202, 8, 201), codes.errors);
    }
}
