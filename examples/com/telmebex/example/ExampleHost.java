/*
 * Runs ExampleActivity under Robolectric to completion while acting as its environment. It starts
 * SdkApiServer, points the SDK's two host properties at it and creates the activity with the key
 * and secret extras. Then it loops until the activity finishes: it advances the main looper by 40
 * ms, runs each StreamerService intent that was started, gives the SMS code once the activity
 * waits for it and feeds a preview frame to the camera that HostCamera recorded. Uncaught
 * exceptions from any thread fail the test at the end, as does running past 50 seconds.
 */
package com.telmebex.example;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.telmebex.SdkHost;
import com.telmebex.streamer.StreamerService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import stubserver.SdkApiServer;

/**
 * Hosts ExampleActivity under Robolectric and does only the host's part: the stand-in server and
 * the two ApiConstant properties, the main looper, the StreamerService intents, the preview's
 * surface, camera preview frames, microphone samples and the SMS code the user types. Run: mvn -q
 * -Pexample test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.HostCamera.class)
public class ExampleHost {
    private static final String KEY = "example-key";
    private static final String SECRET = "example-secret";

    /** Remembers the camera the SDK opened last, so the host can hand it frames. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * volatile so the test loop sees a camera stored from another thread.
         */
        static volatile Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera's own open and only records the result.
            last = ShadowCamera.open(cameraId);
            return last;
        }

        @Implementation
        protected static Camera open() {
            last = ShadowCamera.open();
            return last;
        }
    }

    /**
     * Lets the test run without a test runner; the exit status is 0 only when it passed.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(ExampleHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Keeps exceptions from other threads for the final assertNull; a later one overwrites an
        // earlier one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.set(e));
        SdkApiServer server = new SdkApiServer(KEY, SECRET);
        server.start();
        System.setProperty("yzbsdk.host", server.apiHost());
        System.setProperty("yzbsdk.statistics.host", server.statisticsHost());
        SdkHost.devices();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("key", KEY).putExtra("secret", SECRET);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content view is the activity's layout and its child 0 is the camera
        // preview, matching the order ExampleActivity adds them.
        SdkHost.createSurface((SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        // One 4:2:0 frame for 640x480: 307,200 luma bytes plus half as many chroma bytes, 460,800
        // in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        boolean codeGiven = false;
        long end = System.currentTimeMillis() + 50_000;
        while (!activity.isFinishing()) {
            assertTrue("the example did not finish in time", System.currentTimeMillis() < end);
            // Runs main-looper tasks due within the next 40 ms of looper time, which is what
            // brings the postDelayed liveStop due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            // Robolectric only records started services, so each queued intent is run here through
            // a fresh StreamerService, in the order queued.
            for (Intent i = shadowOf(activity.getApplication()).getNextStartedService(); i != null;
                    i = shadowOf(activity.getApplication()).getNextStartedService()) {
                Robolectric.buildService(StreamerService.class, i).create().startCommand(0, 1);
            }
            // The code is given once, as soon as smsId is set; the server looks it up by the
            // number with the 86_ prefix.
            if (!codeGiven && activity.waitsForSmsCode()) {
                codeGiven = true;
                activity.onSmsCode(server.smsCode("86_" + ExampleActivity.PHONE));
            }
            Camera camera = HostCamera.last;
            // Frames go only to a camera that is still open.
            if (camera != null && !shadowOf(camera).isReleased()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            // A real pause so the SDK's other threads, the StreamerService worker among them,
            // progress between looper steps.
            Thread.sleep(40);
        }
        ExampleActivity.print(server.reports().size() + " statistics reports received");
        server.stop();
        assertNull("the SDK threw", thrown.get());
    }
}
