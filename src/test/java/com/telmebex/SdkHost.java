package com.telmebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telmebex.streamer.StreamerService;

import com.telmebex.yzbsdk.IYZBSdk;
import com.telmebex.yzbsdk.YZBSdk;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import stubserver.SdkApiServer;

/**
 * The host's part in tests: one stand-in server for the whole run, with ApiConstant pointed at it
 * before it is first loaded, and the main looper run until an answer arrives.
 */
public final class SdkHost {
    public static final String KEY = "test-key";
    public static final String SECRET = "test-secret";
    private static SdkApiServer server;

    private SdkHost() {
    }

    public static synchronized SdkApiServer server() {
        if (server == null) {
            server = new SdkApiServer(KEY, SECRET);
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("yzbsdk.host", server.apiHost());
            System.setProperty("yzbsdk.statistics.host", server.statisticsHost());
        }
        return server;
    }

    /**
     * Runs the main looper, and the StreamerService intents the SDK started, until condition
     * holds; fails after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Application app = RuntimeEnvironment.getApplication();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i = shadowOf(app).getNextStartedService(); i != null;
                    i = shadowOf(app).getNextStartedService()) {
                Robolectric.buildService(StreamerService.class, i).create().startCommand(0, 1);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The actions of the statistics reports that carry the given parameter value. */
    public static List<String> reportActions(String key, String value) {
        return server().reports().stream().filter(r -> value.equals(r.get(key)))
                .map(r -> r.get("action")).collect(Collectors.toList());
    }

    /** Registers, verifies and signs up phone through the SDK; returns the new session. */
    public static String signUp(YZBSdk sdk, String phone) {
        sdk.registerApp(KEY, SECRET);
        Result sms = new Result();
        sdk.requestSms(phone, sms);
        idleUntil(() -> sms.success != null, 5000);
        Result verified = new Result();
        sdk.verifySms(sms.success, server().smsCode("86_" + phone), verified);
        idleUntil(() -> verified.success != null, 5000);
        Result user = new Result();
        sdk.register(phone, "nick", user);
        idleUntil(() -> user.success != null, 5000);
        return user.success;
    }

    /** A rear and a front camera, and a microphone that gives a tone at the pace of real time. */
    public static void devices() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i / 8.0));
                }
                try {
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** The window system's part: the shown preview gets its surface. */
    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.getHolder());
        }
    }

    /** Records the info and error codes an SDK reports. */
    public static final class Codes {
        public final List<Integer> infos = new CopyOnWriteArrayList<>();
        public final List<Integer> errors = new CopyOnWriteArrayList<>();

        public Codes(YZBSdk sdk) {
            sdk.setOnInfoListener(new IYZBSdk.OnInfoListener() {
                @Override
                public boolean onInfo(int what) {
                    return infos.add(what);
                }
            });
            sdk.setOnErrorListener(new IYZBSdk.OnErrorListener() {
                @Override
                public boolean onError(int what) {
                    return errors.add(what);
                }
            });
        }
    }

    /** An ApiRequestCallBack that keeps the last value of each kind. */
    public static final class Result extends YZBSdk.ApiRequestCallBack<String> {
        public volatile String success, error, failure;

        @Override
        public void onSuccess(String s) {
            success = s;
        }

        @Override
        public void onError(String err) {
            error = err;
        }

        @Override
        public void onFailure(String err) {
            failure = err;
        }
    }
}
