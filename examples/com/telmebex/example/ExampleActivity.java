/*
 * Runs one full pass through the SDK as a chain of callbacks, each step started by the previous
 * one's success. onCreate builds the preview and video views, wires the SDK listeners and requests
 * an SMS. onSmsCode then verifies, registers and logs in, and login starts a live stream. Info
 * codes are re-posted to the main-thread handler, where onSdkInfo moves on: streaming schedules
 * the stop, a successful stop starts watching that video, and playback completion stops watching
 * and begins the upload. The fields smsId, session and vid carry results between steps, and the
 * upload listeners end the activity on failure or once publishing is done.
 */
package com.telmebex.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.telmebex.yzbsdk.IYZBSdk;
import com.telmebex.yzbsdk.IYZBUpload;
import com.telmebex.yzbsdk.UploadTask;
import com.telmebex.yzbsdk.YZBCameraPreview;
import com.telmebex.yzbsdk.YZBSdk;
import com.telmebex.yzbsdk.YZBSdkFactory;
import com.telmebex.yzbsdk.YZBUpload;
import com.telmebex.yzbsdk.YZBVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An app using the SDK: it signs up a phone number, goes live for a few seconds, watches that
 * video, uploads a small file, printing every callback and info or error code on the way. The app
 * key and secret come in the intent; the SMS code comes from the user through onSmsCode.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible because ExampleHost reads it to fetch the matching SMS code; the same number
     * goes to requestSms, register and userLogin.
     */
    static final String PHONE = "13700000042";
    /**
     * Milliseconds the live stream runs, counted from the STREAMER_INFO_STREAMING info until
     * liveStop is called.
     */
    private static final long LIVE_MS = 3000;

    /**
     * Bound to the main looper, so onSdkInfo and the delayed liveStop run on the main thread
     * whatever thread the SDK reports on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private YZBSdk sdk;
    /**
     * Set by the requestSms success callback; waitsForSmsCode reports whether it is set, and
     * verifySms needs it.
     */
    private String smsId;
    /**
     * Session from userLogin, passed to liveStart, liveStop, watchStart and watchStop.
     */
    private String session;
    /**
     * Video id read once streaming stopped, so watchStart and watchStop use the same id.
     */
    private String vid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview is added first; ExampleHost finds its surface as child 0 of this layout.
        YZBCameraPreview preview = new YZBCameraPreview(this, null);
        YZBVideoView videoView = new YZBVideoView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(preview);
        layout.addView(videoView);
        setContentView(layout);

        sdk = YZBSdkFactory.getInstance().getYZBSdkInstance(this, "example");
        sdk.setOnInfoListener(new IYZBSdk.OnInfoListener() {
            @Override
            public boolean onInfo(int what) {
                print("info " + what);
                // onInfo only prints; the flow step runs later on the main thread, outside the
                // SDK's callback.
                handler.post(() -> onSdkInfo(what));
                return true;
            }
        });
        sdk.setOnErrorListener(new IYZBSdk.OnErrorListener() {
            @Override
            public boolean onError(int what) {
                print("error " + what);
                return true;
            }
        });
        // The key and secret come from the intent extras and are read again for the uploader.
        sdk.registerApp(getIntent().getStringExtra("key"), getIntent().getStringExtra("secret"));
        sdk.initStreamer();
        sdk.setCameraPreview(preview);
        sdk.initPlayer();
        sdk.setVideoView(videoView);
        sdk.onCreate();

        // Starts the chain: success stores the SMS id, after which the host can hand in the code
        // through onSmsCode.
        sdk.requestSms(PHONE, new Callback("requestSms") {
            @Override
            public void onSuccess(String id) {
                super.onSuccess(id);
                smsId = id;
            }
        });
    }

    /** The code the user read from the SMS. */
    public void onSmsCode(String code) {
        // Each success callback calls super first, so the result is printed, then starts the next
        // request; an error or failure only prints and the chain stops there.
        sdk.verifySms(smsId, code, new Callback("verifySms") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                sdk.register(PHONE, "example", new Callback("register") {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        login();
                    }
                });
            }
        });
    }

    public boolean waitsForSmsCode() {
        return smsId != null;
    }

    private void login() {
        // Success stores the session, sets the title and starts the live stream, whose progress
        // then comes back as info codes to onSdkInfo.
        sdk.userLogin(PHONE, sdk.getUserNumber(), new Callback("userLogin") {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                session = s;
                sdk.setTitle("example live");
                sdk.liveStart(session);
            }
        });
    }

    /**
     * Runs on the main thread for every info code; codes other than these three were only printed.
     */
    private void onSdkInfo(int what) {
        if (what == IYZBSdk.STREAMER_INFO_STREAMING) {
            // The lambda reads session and getVid when the delay ends, not when the streaming info
            // arrived.
            handler.postDelayed(() -> sdk.liveStop(session, sdk.getVid()), LIVE_MS);
        } else if (what == IYZBSdk.STREAMER_INFO_STOP_SUCCESS) {
            vid = sdk.getVid();
            sdk.watchStart(session, vid);
        } else if (what == IYZBSdk.PLAYER_INFO_COMPLETE) {
            sdk.watchStop(session, vid);
            // The upload starts only after watching was stopped.
            upload();
        }
    }

    private void upload() {
        // Writes 150,000 zero bytes to the cache directory as the upload's content; an I/O failure
        // is rethrown unchecked and ends the flow.
        File file = new File(getCacheDir(), "example.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[150_000]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The uploader is registered with the same key and secret and initialized with the user
        // number; the file upload starts only after init returns a token, and an init failure
        // finishes the activity.
        YZBUpload upload = YZBUpload.getInstance(this);
        upload.registerApp(getIntent().getStringExtra("key"), getIntent().getStringExtra("secret"));
        upload.init(sdk.getUserNumber(), new IYZBUpload.InitListener() {
            @Override
            public void onSuccess(String token) {
                print("upload init " + token);
                upload.upload(file.getPath(), new UploadPrinter());
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                print("upload init failed " + errorCode);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The SDK gets its destroy call before the activity's own teardown.
        sdk.onDestroy();
        super.onDestroy();
    }

    /**
     * Static so the static Callback class and ExampleHost can print too; output goes to standard
     * out with a fixed prefix.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Prints progress as a percentage; the activity finishes on an upload failure, a publish
     * failure or a finished publish, each posted to the handler so finish runs on the main thread,
     * while a finished upload or a cancel only prints.
     */
    private class UploadPrinter implements IYZBUpload.UploadListener {
        @Override
        public void onUploading(UploadTask task) {
            print("uploading " + task.getUploadProgress() + "%");
        }

        @Override
        public void onUploadFailed(UploadTask task, int errorCode) {
            print("upload failed " + errorCode);
            handler.post(ExampleActivity.this::finish);
        }

        @Override
        public void onUploadDone(UploadTask task) {
            print("upload done, task " + task.getTaskId());
        }

        @Override
        public void onUploadCancelled(UploadTask task) {
            print("upload cancelled");
        }

        @Override
        public void onPublishing(UploadTask task) {
            print("publishing");
        }

        @Override
        public void onPublishFailed(UploadTask task, int errorCode) {
            print("publish failed " + errorCode);
            handler.post(ExampleActivity.this::finish);
        }

        @Override
        public void onPublishDone(UploadTask task) {
            print("published as " + task.getVid() + ", thumb " + task.getThumbUrl());
            handler.post(ExampleActivity.this::finish);
        }
    }

    /**
     * Prints every result under the request's name; subclasses override onSuccess, call super to
     * keep the print, then take the next step.
     */
    private static class Callback extends YZBSdk.ApiRequestCallBack<String> {
        private final String name;

        Callback(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(String s) {
            print(name + " ok: " + s);
        }

        @Override
        public void onError(String err) {
            print(name + " error: " + err);
        }

        @Override
        public void onFailure(String err) {
            print(name + " failed: " + err);
        }
    }
}
