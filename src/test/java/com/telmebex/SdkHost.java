package com.telmebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmebex.yzbsdk.IYZBSdk;
import com.telmebex.yzbsdk.YZBSdk;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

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

    /** Runs the main looper until condition holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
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
