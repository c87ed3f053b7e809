/*
 * Checks CameraManager's tap focus and zoom on the shadowed rear camera. openRear gives the camera
 * auto focus, one focus and one metering area and zoom up to 30, so both paths have capabilities
 * to act on. Touches arrive as down/up events, and the main looper is advanced to run the delayed
 * focus reset.
 */
package com.telmebex.streamer.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    private CameraManager openRear() {
        CameraManager manager = new CameraManager();
        Camera camera = manager.openCamera(false);
        Camera.Parameters p = camera.getParameters();
        shadowOf(p).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        shadowOf(p).setMaxNumFocusAreas(1);
        shadowOf(p).setMaxNumMeteringAreas(1);
        // Raw parameter keys: getMaxZoom reads "max-zoom", and "zoom-supported" makes
        // isZoomSupported true.
        p.set("max-zoom", 30);
        p.set("zoom-supported", "true");
        // Changes on the Parameters copy apply only once set back on the camera.
        camera.setParameters(p);
        return manager;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void tapFocusSetsAreasThenResetsAfterTwoSeconds() {
        CameraManager manager = openRear();
        manager.onTouch(300, 200, touch(MotionEvent.ACTION_DOWN, 300, 200));
        manager.onTouch(300, 200, touch(MotionEvent.ACTION_UP, 300, 200));
        assertEquals(CameraManager.FOCUS_ACTIVE, manager.getFocusState());
        assertNotNull(manager.getFocusAreas());
        // Areas use the Camera.Area scale, with coordinates from -1000 to 1000 and 1000 the top
        // weight.
        assertEquals(1000, manager.getFocusAreas().get(0).weight);
        assertEquals(new Rect(-531, -583, 406, 250), manager.getFocusAreas().get(0).rect);
        Camera camera = manager.getCamera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());

        // A failed autofocus marks the state FOCUS_FAILED; the reset to idle and the clearing of
        // areas come only after about two seconds of looper time.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(CameraManager.FOCUS_FAILED, manager.getFocusState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(CameraManager.FOCUS_IDLE, manager.getFocusState());
        assertNull(manager.getFocusAreas());
    }

    @Test
    public void dragAndQuickSecondTapDoNotFocus() {
        CameraManager manager = openRear();
        manager.onTouch(300, 200, touch(MotionEvent.ACTION_DOWN, 300, 200));
        // Moving 100 pixels between down and up turns the touch into a drag, which starts no
        // focus.
        manager.onTouch(400, 200, touch(MotionEvent.ACTION_MOVE, 400, 200));
        manager.onTouch(400, 200, touch(MotionEvent.ACTION_UP, 400, 200));
        assertEquals(CameraManager.FOCUS_IDLE, manager.getFocusState());

        // A tap made right after the previous gesture is also ignored.
        manager.onTouch(300, 200, touch(MotionEvent.ACTION_DOWN, 300, 200));
        manager.onTouch(300, 200, touch(MotionEvent.ACTION_UP, 300, 200));
        assertEquals(CameraManager.FOCUS_IDLE, manager.getFocusState());
    }

    @Test
    public void zoomIsClampedToTheCameraRange() {
        CameraManager manager = openRear();
        // 40 is cut to the maximum 30, -5 is raised to 0, and 12 is kept.
        manager.setZoom(40);
        assertEquals(30, manager.getZoom());
        manager.setZoom(-5);
        assertEquals(0, manager.getZoom());
        manager.setZoom(12);
        assertEquals(12, manager.getZoom());
    }
}
