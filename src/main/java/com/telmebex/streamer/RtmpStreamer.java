/*
 * Captures camera preview frames and microphone audio, encodes them with VideoEncoder and
 * AudioEncoder, and sends the result through native FfmpegNdk calls. onPreviewFrame copies
 * accepted frames into pooled packets on packetQueue, FrameConsumerTask feeds them to the video
 * encoder, and AudioCaptureTask reads the microphone into the audio encoder. The encoders call
 * onVideoPacket and onAudioPacket, which start SenderTask once both streams have data, or audio
 * alone in cameraless mode. Public request methods send numbered actions to StreamerService, while
 * startStreaming and stopStreaming do the work. setStateListener must come before init, since
 * setState calls the listener unchecked, and init must come before any method that reads
 * currentState or appContext.
 */
package com.telmebex.streamer;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.telmebex.util.Log;
import com.telmebex.streamer.callback.StreamEventListener;
import com.telmebex.streamer.capture.CameraManager;
import com.telmebex.streamer.error.StreamException;
import com.telmebex.streamer.model.EncodedPacket;
import com.telmebex.streamer.model.StreamConfig;
import com.telmebex.streamer.test.AudioEncoder;
import com.telmebex.streamer.test.VideoEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements PreviewCallback so buffered camera frames arrive in onPreviewFrame, and
 * PictureCallback so a taken picture goes to the data listener.
 */
public class RtmpStreamer implements Camera.PictureCallback, Camera.PreviewCallback {

    public static final String LOG_TAG = "RtmpStreamer";

    /**
     * Each state string must also have an entry in STATE_CODES, because setState reports the
     * mapped integer and unboxes it without a null check.
     */
    public static final String STATE_READY = "STATE_READY";
    public static final String STATE_STARTING = "STATE_STARTING";
    public static final String STATE_STREAMING = "STATE_STREAMING";
    public static final String STATE_STOPPING = "STATE_STOPPING";
    public static final String STATE_STOPPED = "STATE_STOPPED";
    public static final String STATE_INVALID = "STATE_INVALID";
    public static final String STATE_LIB_EXPIRED = "STATE_LIB_EXPIRED";
    public static final String STATE_ERROR_STARTING = "STATE_ERROR_STARTING";
    public static final String STATE_ERROR_STREAMING = "STATE_ERROR_STREAMING";
    public static final String STATE_RECONNECTING = "STATE_RECCONNECTING";
    public static final String STATE_RECONNECTED = "STATE_RECCONNECTED";
    public static final String STATE_ERROR_RECONNECT = "STATE_ERROR_RECCONNECT";


    public static final int CODE_NONE = -1;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    /**
     * Event codes passed to StreamEventListener.onEvent. The 9–13 group comes from start, audio
     * capture and sender failures, the 100–102 group from onConnectStatus, and the 200–202 group
     * from disconnect timeouts, notifySendStalled and a server stop.
     */
    public static final int EVENT_RECONNECTING = 9;
    public static final int EVENT_RECONNECTED = 10;
    public static final int EVENT_RECONNECT_FAILED = 11;
    public static final int EVENT_AUDIO_FAILED = 12;
    public static final int EVENT_CAMERA_FAILED = 13;
    public static final int EVENT_CONNECTION_LOST = 100;
    public static final int EVENT_CONNECTION_RESTORED = 101;
    public static final int EVENT_CONNECTED = 102;

    public static final int EVENT_CONNECTION_TIMEOUT = 200;
    public static final int EVENT_SEND_STALLED = 201;
    public static final int EVENT_STOPPED_BY_SERVER = 202;

    /**
     * Status values that onConnectStatus compares against lastConnectStatus. Status 3 is handled
     * there as well.
     */
    public static final int CONNECT_STATUS_CONNECTED = 0;
    public static final int CONNECT_STATUS_DISCONNECTED = 1;

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;



    /**
     * 44100 is the default audioSampleRate, and createAudioRecord tries these two rates before the
     * lower ones.
     */
    public static final int SAMPLE_RATE_44100 = 44100;
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int BITRATE_96000 = 96000;
    private static final int VERSION_2014 = 2014;
    /**
     * Floor applied by updateAvgFrameRate, so the rate given to the video encoder never drops
     * below 10.
     */
    private static final int MIN_AVG_FRAME_RATE = 10;
    /**
     * onConnectStatus sends EVENT_CONNECTION_TIMEOUT once reconnectAttempts passes this while
     * disconnected reports keep arriving.
     */
    private static final int MAX_DISCONNECTED_REPORTS = 30;
    private static final int OPTION_2 = 2;
    private static final int OPTION_2_ALT = 2;
    /**
     * Static, so every instance shares the same state-to-code table. Only STATE_LIB_EXPIRED maps
     * to a negative code.
     */
    private static Map<String, Integer> STATE_CODES = new HashMap<String, Integer>();
    /**
     * Static flag: the native init in loadNativeLibrary runs once per process, with the output
     * size of whichever instance calls it first.
     */
    private static boolean libLoaded = false;

    private static int cameraId;

    public static int getCameraId() {
        return cameraId;
    }

    static {
        STATE_CODES.put(STATE_READY, 1);
        STATE_CODES.put(STATE_STARTING, 2);
        STATE_CODES.put(STATE_STREAMING, 3);
        STATE_CODES.put(STATE_STOPPING, 4);
        STATE_CODES.put(STATE_STOPPED, 5);
        STATE_CODES.put(STATE_INVALID, 6);
        STATE_CODES.put(STATE_LIB_EXPIRED, -1);
        STATE_CODES.put(STATE_ERROR_STARTING, 7);
        STATE_CODES.put(STATE_ERROR_STREAMING, 8);
        STATE_CODES.put(STATE_RECONNECTING, 9);
        STATE_CODES.put(STATE_RECONNECTED, 10);
        STATE_CODES.put(STATE_ERROR_RECONNECT, 11);
    }


    /**
     * Passed unchanged to each VideoEncoder this class builds in doStartStreaming.
     */
    private static int videoEncoderOption;
    /**
     * Milliseconds for the current preview frame, from either the audio clock or the start time,
     * as chosen by useWallClock. updateAvgFrameRate divides by it.
     */
    long frameTimestamp;
    long frameDelta;
    long frameIntervalMs = 50;
    long lastFrameTimestamp = -frameIntervalMs;
    /**
     * Stream target. buildFullUrl combines it with user and password into fullUrl, which is the
     * value handed to FfmpegNdk.startStreaming.
     */
    private String baseUrl;
    /**
     * The user.
     */
    private String user = null; // for authentication
    /**
     * The password.
     */
    private String password = null; // for authentication
    /**
     * The full url.
     */
    private String fullUrl;
    private int displayOrientation = 0;
    private int audioChannels = 0;
    private boolean frameMirror = false;
    private boolean audioMuted = false;
    private int backWidth;
    private int backHeight;
    private int frontWidth;
    private int frontHeight;
    /**
     * Size of one NV21 frame, width*height*3/2. New pool packets are allocated at this size, and
     * onPreviewFrame raises it when a larger frame arrives.
     */
    private int frameBytes;
    private int audioSampleRate = SAMPLE_RATE_44100;
    private int videoFrameRate = 22;
    /**
     * Average accepted frames per second, recomputed for each queued frame. Bitrate updates send
     * it along with the bitrate.
     */
    private int avgFrameRate = 15;
    /**
     * Frames per second over the last two-second stats window, written by the stats timer task.
     */
    private int currentFrameRate = 15;
    /**
     * frameCount counts only frames that made it onto packetQueue. lastFrameCount is its value at
     * the previous stats tick.
     */
    private long frameCount = 0;
    private long lastFrameCount = 0;
    private long queuedCount = 0;
    private long deliveredCount = 0;
    /**
     * Totals of sender failures since the last start. SenderTask keeps separate local counters for
     * its give-up check.
     */
    private long videoFailCount = 0;
    private long audioFailCount = 0;
    private int consecutiveFailures = 0;
    private int bitrate;
    private int keyFrameInterval = 45;
    private boolean frontCamera = false;
    private AudioRecord audioRecord;
    private Thread audioThread = null;
    private Thread senderThread = null;
    private ExecutorService executor;
    private BlockingQueue<Runnable> taskQueue;
    private volatile boolean audioLoopRunning = false;
    /**
     * Microseconds of audio captured so far, derived from the sample count. audioSystemTimeMs
     * records the wall clock when it was last set, so onPreviewFrame can extrapolate a frame time
     * from the audio clock.
     */
    private AtomicLong audioPtsUs = new AtomicLong(0);
    private AtomicLong audioSystemTimeMs = new AtomicLong(0);
    private long startTimeMs = 0;
    /**
     * Timestamp of the last frame that passed the spacing check. Zero means none yet, so the first
     * frame is never dropped by shouldDropFrame.
     */
    private long lastAcceptedTimestamp = 0;
    /**
     * Frames waiting for FrameConsumerTask. Its fullness sets the drop spacing in shouldDropFrame.
     */
    private BlockingQueue<EncodedPacket> packetQueue;
    /**
     * Pool of spent packets that onPreviewFrame reuses before allocating new ones.
     */
    private BlockingQueue<EncodedPacket> freePacketQueue;
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    /**
     * When true, doStartStreaming reapplies camera settings before starting. Size, frame-rate and
     * markFrameAvailable changes set it.
     */
    private boolean settingsDirty;
    private int audioBitrateIndex;
    private String currentState;
    private StateCallback stateListener;
    private DataCallback dataListener;
    private StatsCallback statsListener;
    private Context appContext;
    private int minBitrate;
    private int maxBitrate;
    private BitrateCallback bitrateListener = null;
    private int previousBitrate;
    /**
     * Gates both the start of the bitrate controller and the step changes in increaseBitRate and
     * decreaseBitRate.
     */
    private AtomicBoolean adaptiveEnabled = new AtomicBoolean(false);
    /**
     * Bitrate at the moment streaming started. doStopStreaming restores it, so adaptive changes do
     * not carry over into the next start.
     */
    private int savedBitrate;
    /**
     * First-packet flags for each stream. onVideoPacket and onAudioPacket use them to start
     * senderThread exactly once, and doStopStreaming clears them for the next run.
     */
    private AtomicBoolean hadVideoPacket = new AtomicBoolean(false);
    private AtomicBoolean hadAudioPacket = new AtomicBoolean(false);
    /**
     * Set by requestSnapshot. The next frame that passes the spacing check is JPEG-encoded, then
     * the flag clears.
     */
    private AtomicBoolean captureSnapshot = new AtomicBoolean(false);
    /**
     * Becomes true after the first audio block is encoded and false when the audio loop ends.
     * Until then, preview frames are handed back without being queued, so video never starts ahead
     * of audio.
     */
    private volatile boolean audioReady = false;
    /**
     * Loop condition for SenderTask and the value isStreamingActive reports.
     */
    private volatile boolean streaming = false;
    private StreamEventListener eventListener;
    private Thread frameConsumerThread;
    private volatile boolean videoLoopRunning = false;
    private CameraManager cameraWrapper;
    private Timer statsTimer;
    /**
     * When true, frame timestamps follow the audio clock and the average frame rate uses wall time
     * since start. When false, timestamps are milliseconds since start and the rate divides by
     * them.
     */
    private boolean useWallClock = false;
    private List<Size> supportedSizes;
    private List<Size> fallbackSizes;
    /**
     * Passed to videoEncoder.setRotation when a stream starts.
     */
    private int reconnectCount = 0;
    /**
     * Failure counter shared by doStartStreaming, which counts failed native starts, and
     * onConnectStatus, which counts disconnected reports. A connected report or a reconnect clears
     * it.
     */
    private int reconnectAttempts = 0;
    /**
     * Minus one until a reconnect event happens. After that it holds the last of
     * EVENT_RECONNECTING, EVENT_RECONNECTED or EVENT_RECONNECT_FAILED.
     */
    private int reconnectState = -1;
    /**
     * Minus one means this streamer was never registered. Every service intent carries this value,
     * and StreamerManager uses it for release and removal.
     */
    private int streamerIndex = -1;
    private boolean deleteOnStop = false;
    private AdaptiveBitrateController bitrateController;
    /**
     * Output size used for native library init, encoder frame size and stream headers. The default
     * is 360x640.
     */
    private int previewWidth = 360;
    private int previewHeight = 640;
    /**
     * Audio-only mode. Every camera and video-encoder step is skipped, and audio alone starts the
     * sender.
     */
    private boolean cameraless = false;
    /**
     * Minus one until the first onConnectStatus call, which makes the first report act as a fresh
     * transition.
     */
    private int lastConnectStatus = -1;

    /**
     * Bounded queues cap memory: at most 20 frames wait for encoding. A failed offer in
     * onPreviewFrame sends the packet back to the pool instead of blocking the camera thread.
     */
    public RtmpStreamer() {

        packetQueue = new LinkedBlockingDeque<EncodedPacket>(20);
        freePacketQueue = new LinkedBlockingQueue<EncodedPacket>(21);
        supportedSizes = new ArrayList<Size>();
        fallbackSizes = new ArrayList<Size>();
    }

    /**
     * Reads currentState without a null check, so it needs init to have run.
     */
    public boolean isStopped() {
        if (currentState.equals(STATE_STOPPED) || currentState.equals(STATE_STOPPING)) return true;
        return false;
    }

    public void setStreamerIndex(int index) {
        this.streamerIndex = index;
    }

    public int getStreamerIndex() {
        return this.streamerIndex;
    }

    /**
     * Initializes the native library once.
     *
     * @param forceLoad Currently ignored.
     */
    synchronized public void loadNativeLibrary(boolean forceLoad) {
        if (!libLoaded) {

            // Uses this instance's current output size. Any later instance, or a later
            // setOutputSize, has no effect on the already initialised library.
            FfmpegNdk.initIfNeeded(previewWidth, previewHeight);
            libLoaded = true;
        }
    }

    public void enableAdaptiveBitrate() {
        adaptiveEnabled.set(true);
    }

    public void disableAdaptiveBitrate() {
        adaptiveEnabled.set(false);
    }

    public void setCameraWrapper(CameraManager wrap) {
        this.cameraWrapper = wrap;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        buildFullUrl();
    }

    /**
     * min and max bound the 100-step changes made by increaseBitRate and decreaseBitRate.
     */
    public void setBitrateRange(int bitrate, int min, int max) {
        this.bitrate = bitrate;
        this.minBitrate = min;
        this.maxBitrate = max;
    }

    /**
     * The two lists are searched by isFrameSizeMatching when a preview frame has an unexpected
     * length. Front frames check supportedSizes and then fallbackSizes, back frames check only
     * fallbackSizes.
     */
    public void setVideoSizes(int backWidth, int backHeight, int frontWidth, int frontHeight, List<Size> supportedSizes, List<Size> fallbackSizes) {
        this.backWidth = backWidth;
        this.backHeight = backHeight;
        this.frontWidth = frontWidth;
        this.frontHeight = frontHeight;
        this.supportedSizes = supportedSizes;
        this.fallbackSizes = fallbackSizes;
        // The pool buffer size follows the back camera. For example, 1280x720 gives 921600*3>>1 =
        // 1382400 bytes.
        frameBytes = this.backWidth * this.backHeight * 3 >> 1;
        settingsDirty = true;
    }


    /**
     * Must be called before init for the native library to use this size, because the library is
     * initialised only once.
     */
    public void setOutputSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }


    public void setStateListener(StateCallback listener) {
        this.stateListener = listener;
    }

    public void setDataListener(DataCallback dataListener) {
        this.dataListener = dataListener;
    }

    public void setEventListener(StreamEventListener listener) {
        this.eventListener = listener;
    }


    /**
     * The application context is kept so service intents work from any caller. A StreamException
     * from native init reports STATE_LIB_EXPIRED, and any other exception reports STATE_INVALID.
     */
    public void init(Context context) {
        try {
            appContext = context.getApplicationContext();
            loadNativeLibrary(frontCamera);
            setState(STATE_READY);
            
        } catch (Exception e) {
            if (e instanceof StreamException) {
                Log.info(LOG_TAG, String.format("library has expired: ") + e.getMessage());
                setState(RtmpStreamer.STATE_LIB_EXPIRED);
            } else {
                Log.info(LOG_TAG, String.format("failed initializing streamer: ") + e.getMessage());
                setState(RtmpStreamer.STATE_INVALID);
            }
        }
    }

    /**
     * Only takes effect in STATE_READY, so the mode cannot change while a stream is starting or
     * running.
     */
    public void setCameraless(boolean flag) {
        if (currentState.equalsIgnoreCase(STATE_READY)) {
            cameraless = flag;
        }
    }

    public void setStatsListener(StatsCallback listener) {
        this.statsListener = listener;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(int orientation) {
        this.displayOrientation = orientation;
    }

    /**
     * Returns the size of whichever camera frontCamera currently selects. switchCamera flips that
     * flag.
     */
    public int getVideoWidth() {

        if (frontCamera)
            return frontWidth;
        else
            return backWidth;
    }

    public int getAudioBitrateIndex() {
        return audioBitrateIndex;
    }

    public void setAudioBitrateIndex(int rate) {
        this.audioBitrateIndex = rate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public void setVideoFrameRate(int rate) {
        this.videoFrameRate = rate;
        settingsDirty = true;
    }

    /**
     * Like the other request methods, this only sends an action number to StreamerService. The
     * service decides what runs and on which thread.
     */
    public void requestStop() {
        sendServiceAction(0);
    }

    public void setDeleteOnStop(boolean flag) {
        this.deleteOnStop = flag;

    }

    public void requestMuteToggle() {
        sendServiceAction(3);

    }

    public void requestStart() {
        sendServiceAction(1);
    }

    /**
     * The intent carries "action" and "streamerindex" extras, so the service can find this
     * streamer. It needs appContext, which init sets.
     */
    private void sendServiceAction(int action) {
        Intent intent = new Intent(appContext, StreamerService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putInt("streamerindex", streamerIndex);
        intent.putExtras(bundle);
        appContext.startService(intent);
    }

    protected void startStreaming() throws IllegalStateException {
        doStartStreaming();
    }

    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }


    // Returns true only when the frame size differs from the current one and a matching size was applied.
    private boolean isFrameSizeMatching(int arraylen) {
        boolean ok = false;
        if (frontCamera) {
            if (arraylen == frontWidth * frontHeight * 3 / 2) {
                return ok;

            } else {
                if (null == supportedSizes) return ok;
                for (Size size : supportedSizes) {
                    if (arraylen == size.width * size.height * 3 / 2) {
                        if (null != videoEncoder) {
                            frontWidth = size.width;
                            frontHeight = size.height;
                            videoEncoder.setRotatedSize(size.width, size.height);

                        }
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    if (null == fallbackSizes) return ok;
                    for (Size size : fallbackSizes) {
                        if (arraylen == size.width * size.height * 3 / 2) {
                            if (null != videoEncoder) {
                                frontWidth = size.width;
                                frontHeight = size.height;
                                videoEncoder.setRotatedSize(size.width, size.height);

                            }
                            ok = true;
                            break;
                        }
                    }
                }
            }
        } else {
            if (arraylen == backWidth * backHeight * 3 / 2) {
                return ok;
            } else {

                if (null == fallbackSizes) return ok;
                for (Size size : fallbackSizes) {
                    if (arraylen == size.width * size.height * 3 / 2) {
                        if (null != videoEncoder) {

                            backWidth = size.width;
                            backHeight = size.height;
                            videoEncoder.setSourceSize(size.width, size.height);
                        }
                        ok = true;
                        break;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Polls every 100 ms while a start is in progress, so the stop never runs in the middle of
     * doStartStreaming. An interrupt only prints and the wait goes on.
     */
    protected void stopStreaming() throws IllegalStateException {

        if (null == currentState) {
            Log.error(LOG_TAG, "stop state e null");
            return;
        }
        if (currentState.equals(STATE_STARTING)) {
            while (currentState.equals(STATE_STARTING)) {
                try {
                    Thread.sleep(100);

                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();

                }


            }
        }
        Log.info(LOG_TAG, "execut stop streaming");
        doStopStreaming();

    }

    /**
     * Same wait-then-stop sequence as stopStreaming, exposed publicly.
     */
    public void stopStreamingAlt() throws IllegalStateException {

        if (null == currentState) {
            Log.error(LOG_TAG, "stop state e null");
            return;
        }
        if (currentState.equals(STATE_STARTING)) {
            while (currentState.equals(STATE_STARTING)) {
                try {
                    Thread.sleep(100);

                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();

                }


            }
        }
        Log.info(LOG_TAG, "execut stop streaming");
        doStopStreaming();

    }


    /**
     * Any failure from the camera wrapper is logged and swallowed, so the caller never sees it.
     */
    protected void switchFlashlight() throws IllegalStateException {
        try {
            cameraWrapper.toggleTorch();
        } catch (Exception e) {
            Log.error(LOG_TAG, "Failed to switch flashlight of camera");
        }
    }


    /**
     * Flips the same flag that enableAudioMute and disableAudioMute set. The audio loop reads it
     * for each block.
     */
    protected void toggleAudioMute() throws IllegalStateException {
        if (!audioMuted) {
            enableAudioMute();
        } else {
            disableAudioMute();
        }
    }


    protected void requestSnapshot() throws IllegalStateException {
        captureSnapshot.set(true);
    }


    /**
     * Only STOPPED, READY or ERROR_STARTING may return to READY. Any other state throws with the
     * allowed states in the message.
     */
    public void reset() throws IllegalStateException {
        if (!currentState.equals(STATE_STOPPED)
                && !currentState.equals(STATE_READY)
                && !currentState.equals(STATE_ERROR_STARTING)) {
            throw new IllegalStateException(
                    String.format(
                            "Cannot reset from [%s], need [%s] or [%s] or [%s]",
                            currentState,
                            STATE_STOPPED,
                            STATE_READY,
                            STATE_ERROR_STARTING
                    )
            );
        }

        setState(STATE_READY);
    }


    /**
     * Credentials are added only when both user and password are set, giving
     * "base?user=U&password=P". Otherwise fullUrl is the base alone.
     */
    private void buildFullUrl() {
        if ((user != null) && (password != null)) {
            {

                this.fullUrl =
                        String.format(
                                "%s?user=%s&password=%s",
                                baseUrl,
                                user,
                                password
                        );
            }
        } else {
            this.fullUrl =
                    String.format(
                            "%s",
                            baseUrl
                    );
        }
    }


    /**
     * Sets the same flag as enableAudioMute. Muting zeroes the captured samples, so audio packets
     * keep flowing with silence.
     */
    public void muteAudio() {
        this.audioMuted = true;
    }

    public void unmuteAudio() {
        this.audioMuted = false;
    }


    /**
     * Does nothing when no front camera is found. Otherwise the flag flips before the wrapper
     * switches, and that flag chooses the front or back size in the getters and frame matching.
     */
    public void switchCamera(CameraPreview preview) {
        try {
            if (cameraWrapper.findFrontCameraId() < 0) {
                return;
            }

            frontCamera = !frontCamera;
            cameraWrapper.switchCamera(preview);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestFlashlightSwitch() {
        sendServiceAction(5);
    }


    public void takeSnapshot() {
        sendServiceAction(6);
    }


    public void stopStreamingKeepAlive() {
        sendServiceAction(7);
    }



    /**
     * Sets the user name.
     *
     * @param user The user name.
     */
    public void setUser(String user) {
        this.user = user;
        buildFullUrl();
    }

    /**
     * Sets the password.
     *
     * @param pass The password.
     */
    public void setPassword(String pass) {
        this.password = pass;
        buildFullUrl();
    }


    public void enableFrameMirror() {
        this.frameMirror = true;
    }

    public void disableFrameMirror() {
        this.frameMirror = false;
    }


    public void enableAudioMute() {
        this.audioMuted = true;
    }

    public void disableAudioMute() {
        this.audioMuted = false;
    }


    /**
     * Sets the number of audio channels.
     *
     * @param channels The number of audio channels to
     *                 be encoded.
     */
    public void setAudioChannels(int channels) {
        this.audioChannels = channels;
    }

    /**
     * The new value is stored right away. While streaming, action 2 asks the service to apply it
     * as well.
     */
    public void setBitrate(int bitRate) {
        this.bitrate = bitRate;
        if (currentState.equals(RtmpStreamer.STATE_STREAMING))
            sendServiceAction(2);

    }

    public void setKeyFrameInterval(int interval) {
        this.keyFrameInterval = interval;
    }

    public void markFrameAvailable() {
        this.settingsDirty = true;

    }

    public void setAudioSampleRate(int sampleRate) {
        this.audioSampleRate = sampleRate;
    }

    private void notifyState(int state) {
        stateListener.onState(state);
    }

    /**
     * The code is looked up by the state string. A state missing from the map gives null, and
     * unboxing throws.
     */
    private void setState(String state) {
        this.currentState = state;
        notifyState(RtmpStreamer.STATE_CODES.get(state));

    }

    private void notifyData(byte[] data) {
        dataListener.onData(data);
    }

    /**
     * Only acts while STREAMING with video, and passes the current avgFrameRate. previousBitrate
     * is set only by increaseBitRate and decreaseBitRate.
     */
    protected void updateBitrateStatus() {

        if (null == currentState) {
            Log.info(LOG_TAG, "null state");
            return;
        }
        if (cameraless) return;

        if (currentState.equals(STATE_STREAMING)) {

            videoEncoder.setBitrate(bitrate, avgFrameRate);

            if (bitrateListener != null) {
                bitrateListener.onBitrateChanged(previousBitrate, bitrate);
            }
        }
    }

    public boolean isStreamingActive() {

        return streaming;
    }



    /**
     * Threads and encoders are built first, and every early failure returns with
     * STATE_ERROR_STARTING before any thread starts. Nothing runs until FfmpegNdk.startStreaming
     * succeeds.
     */
    void doStartStreaming() {
        setState(STATE_STARTING);
        if (!cameraless) {
            // Without a camera object there is nothing to attach the preview callback to, so the
            // start is rejected.
            if (null == cameraWrapper.getCamera()) {
                Log.error("StreamDebug", "camera was released, just return");
                setState(RtmpStreamer.STATE_ERROR_STARTING);
                return;
            }
        }

        if (!cameraless) {
            if (settingsDirty) {
                Log.info(LOG_TAG, "creez parametri camerei");
                try {
                    // The wrapper gets this instance to configure the camera from its sizes and
                    // frame rate. The dirty flag clears only on success, so a failed apply is
                    // retried on the next start.
                    cameraWrapper.applySettings(this);
                    settingsDirty = false;
                } catch (Exception e) {
                    setState(RtmpStreamer.STATE_ERROR_STARTING);
                    if (eventListener != null) {
                        eventListener.onEvent(RtmpStreamer.EVENT_CAMERA_FAILED);
                    }
                    return;
                }
            }
        }
        // Kept so doStopStreaming can undo adaptive bitrate changes made during the stream.
        savedBitrate = bitrate;
        // Loop flags are set before the threads are created, so each run method sees them true
        // once started.
        videoLoopRunning = true;
        frameConsumerThread = new Thread(new FrameConsumerTask());
        audioLoopRunning = true;
        audioThread = new Thread(new AudioCaptureTask(), "RA: audio");
        streaming = true;
        hadAudioPacket.set(false);
        hadVideoPacket.set(false);

        // The audio codec is initialised before any video work, and its failure ends the start
        // with EVENT_AUDIO_FAILED.
        audioEncoder = new AudioEncoder(this, audioSampleRate);
        boolean audioOk = audioEncoder.initCodec();
        if (!audioOk) {
            setState(RtmpStreamer.STATE_ERROR_STARTING);
            if (eventListener != null) {
                eventListener.onEvent(EVENT_AUDIO_FAILED);
            }
            return;

        }

        if (!cameraless) {
            videoEncoder = new VideoEncoder(this, backWidth, backHeight,
                    frontWidth, frontHeight, videoFrameRate, bitrate, keyFrameInterval,
                    useWallClock, videoEncoderOption);
            // The encoder gets both source sizes plus the output size. isFrameSizeMatching may
            // later change the source sizes.
            videoEncoder.setFrameSize(previewWidth, previewHeight);
            videoEncoder.setRotation(reconnectCount);
        }

        // Created but not started here. onVideoPacket or onAudioPacket starts it once the first
        // packets exist.
        senderThread = new Thread(new SenderTask(), "ndk loop");

        bitrateController = new AdaptiveBitrateController(this);

        if (!cameraless) {
            try {
                // Frames start arriving after this, but onPreviewFrame queues none until
                // audioReady is true.
                cameraWrapper.setBufferedPreviewCallback(this);
            } catch (Exception e) {
                setState(RtmpStreamer.STATE_ERROR_STARTING);
                if (eventListener != null) {
                    eventListener.onEvent(RtmpStreamer.EVENT_CAMERA_FAILED);
                }
                return;
            }
        }

        Log.info(LOG_TAG, String.format("Calling native method startStreaming"));
        int startResult = FfmpegNdk.startStreaming(fullUrl,
                (cameraless) ? 1 : 0);

        // After a failed native start, each failure sends EVENT_RECONNECTING after a 2 s sleep on
        // the calling thread until reconnectAttempts exceeds 3. Then it sends
        // EVENT_RECONNECT_FAILED and resets the counter. From zero that is four
        // EVENT_RECONNECTING events, then EVENT_RECONNECT_FAILED. onConnectStatus changes the same
        // counter.
        if (startResult != 0) {
            Log.error(LOG_TAG, "setez state ready");
            // Nothing was started, so only the audio codec and the preview callback prepared above
            // are undone.
            streaming = false;
            try {
                audioEncoder.waitForWorker();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cameraless) {
                cameraWrapper.setBufferedPreviewCallback(null);
            }
            setState(RtmpStreamer.STATE_ERROR_STARTING);

            if (eventListener != null) {
                if (reconnectAttempts > 3) {
                    reconnectAttempts = 0;
                    reconnectState = EVENT_RECONNECT_FAILED;
                    eventListener.onEvent(RtmpStreamer.EVENT_RECONNECT_FAILED);
                } else {
                    reconnectState = EVENT_RECONNECTING;
                    reconnectAttempts += 1;

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    eventListener.onEvent(EVENT_RECONNECTING);
                }
            }
        } else {
            Log.info(LOG_TAG, String.format("start streaming"));
            // Counters restart from zero for each stream, and avgFrameRate starts at 10 until real
            // frames are counted.
            startTimeMs = System.currentTimeMillis();
            frameCount = 0;
            lastFrameCount = 0;
            queuedCount = 0;
            deliveredCount = 0;
            videoFailCount = 0;
            audioFailCount = 0;
            consecutiveFailures = 0;
            avgFrameRate = 10;
            // Audio capture starts first, and frames only queue once it has produced a block.
            audioThread.start();

            if (!cameraless) {
                frameConsumerThread.start();
            }


            audioEncoder.start();
            if (!cameraless) {
                videoEncoder.start();
            }
            if (null == statsTimer) {
                // Created only once per streamer between stops. It first fires 2 s after start and
                // then every 2 s.
                statsTimer = new Timer();

                statsTimer.schedule(new TimerTask() {

                    public void run() {
                        // Frames queued over the 2 s window, halved. For example, 44 frames give a
                        // current rate of 22.
                        currentFrameRate = (int) ((frameCount - lastFrameCount) / 2);
                        lastFrameCount = frameCount;

                        int[] audioStats = FfmpegNdk.getAudioBufferUse();
                        int[] videoStats = FfmpegNdk.getVideoBufferUse();
                        double rtmpStats = FfmpegNdk.getSendRate();
                        float rate = (float) rtmpStats;
                        // The native send rate is in KB/s, as the log line shows, and times 8
                        // gives kilobits. For example, 50.0 becomes 400.
                        rate = rate * 8;
                        int pqSize = packetQueue.size();
                        String audioRatio = String.format("%d-%d", audioStats[0],
                                audioStats[1]);
                        String videoRatio = String.format("%d-%d", videoStats[0],
                                videoStats[1]);

                        reportStats(pqSize, rate, audioRatio, videoRatio);

                        Log.info("StreamDebug", "avg frame rate : " + avgFrameRate
                                + ", current frame rate : " + currentFrameRate);

                        String rateStr = String.format("rtmp send rate: %.2f KB/s",
                                rtmpStats);

                        Log.info("streamer_rtmpout", "Audio Buffer use <" + audioRatio + ">, Video Buffer use <" + videoRatio + ">" + ", Rate: " + rateStr);
                    }
                }, 2000, 2000);
            }

            // The controller is built on every start but only runs when adaptive bitrate is
            // enabled.
            if (adaptiveEnabled.get() && null != bitrateController) {
                bitrateController.start();
            }

            setState(RtmpStreamer.STATE_STREAMING);
            // A successful start after an EVENT_RECONNECTING reconnect reports EVENT_RECONNECTED and
            // clears the attempt counter.
            if (reconnectState == EVENT_RECONNECTING) {
                reconnectState = EVENT_RECONNECTED;
                reconnectAttempts = 0;
                if (eventListener != null) {
                    eventListener.onEvent(RtmpStreamer.EVENT_RECONNECTED);
                }
            }

            Log.info(LOG_TAG, String.format("All Threads have started"));
        }
        Log.info(LOG_TAG, String.format("Native method startStreaming finished"));
    }

    /**
     * Teardown runs in dependency order. Producers stop first (preview callback, controller,
     * timer, loop flags, encoders), then the worker threads are joined, and the native data is
     * released last.
     */
    private void doStopStreaming() {
        setState(STATE_STOPPING);
        if (!cameraless) {
            try {
                // Detaching the callback first stops new frames from reaching packetQueue while it
                // is being drained.
                cameraWrapper.setBufferedPreviewCallback(null);
            } catch (Exception e) {
                Log.error(LOG_TAG, "failed to setPreviewCallbackWithBuffer to null");
            }
        }
        if (null != bitrateController) {
            bitrateController.stop();
            bitrateController = null;
        }
        if (null != statsTimer) {
            statsTimer.cancel();
            statsTimer = null;
        }
        videoLoopRunning = false;
        audioLoopRunning = false;
        streaming = false;
        if (null != audioEncoder) {
            audioEncoder.stop();
        }
        if (!cameraless && null != videoEncoder) {
            videoEncoder.stop();
        }

        // Flushing the native queue lets a sender waiting on packets see an empty queue and reach
        // its streaming check.
        FfmpegNdk.flushPacketQueue();

        try {
            if (audioThread != null && audioThread.isAlive()) {
                Log.info(LOG_TAG, String
                        .format("stopRecording: joining audioThread"));
                audioThread.join();
                audioThread = null;
                Log.info(LOG_TAG, String
                        .format("stopRecording:  audioThread has joined"));
            }

            if (frameConsumerThread != null && frameConsumerThread.isAlive()) {
                Log.info(LOG_TAG, String
                        .format("stopRecording: joining framesConsumThread"));
                frameConsumerThread.join();
                frameConsumerThread = null;
            }
            // Both queues are cleared only after the frame consumer has joined, so it cannot take
            // a packet during the clear.
            packetQueue.clear();
            freePacketQueue.clear();

            Log.info(LOG_TAG, String.format("stopRecording: joining mediaCodecStreamer threads"));
            if (null != audioEncoder) {
                audioEncoder.waitForWorker();
            }
            if (!cameraless) {
                if (null != videoEncoder) {
                    videoEncoder.finish();
                }
            }
            
           
            
            // The sender is joined last, after the encoders have finished feeding it.
            if (senderThread != null && senderThread.isAlive()) {
                Log.info(LOG_TAG, String.format("stopRecording: joining senderThread"));
                senderThread.join();
                senderThread = null;
            }
            

            Log.info(LOG_TAG, String.format("stopRecording: all thread have ended"));
        } catch (InterruptedException e) {
            Log.info(
                    LOG_TAG,
                    String.format("stopRecording: interrupted while waiting for worker threads to finish")
            );
        }

        // Clearing the first-packet flags lets the next start run the sender thread again.
        hadAudioPacket.set(false);
        if (!cameraless) {
            hadVideoPacket.set(false);
        }

        FfmpegNdk.releaseData();
        // Restores the bitrate from the start of the stream.
        bitrate = savedBitrate;
        setState(STATE_STOPPED);

        // With deleteOnStop set, the manager releases this streamer's slot right after the STOPPED
        // state is reported.
        if (deleteOnStop) {
            StreamerManager.getInstance().release(streamerIndex);

        }
    }


    /**
     * Only a registered streamer, one whose index is not minus one, is removed from the manager.
     */
    public void releaseService() {
        if (-1 != streamerIndex) {
            StreamerManager.getInstance().removeStreamer(streamerIndex);
        }
    }


    public void onConnectStatus(int status) {
        if (null != eventListener) {
            switch (status) {
                case CONNECT_STATUS_CONNECTED:
                    // A status of 0 after no report sends EVENT_CONNECTED. After status 1 it sends
                    // EVENT_CONNECTION_RESTORED, then EVENT_CONNECTED. Either way it clears
                    // reconnectAttempts.
                    if (-1 == lastConnectStatus) {
                        eventListener.onEvent(EVENT_CONNECTED);

                    }
                    if (CONNECT_STATUS_DISCONNECTED == lastConnectStatus) {
                        eventListener.onEvent(EVENT_CONNECTION_RESTORED);
                        eventListener.onEvent(EVENT_CONNECTED);
                    }
                    reconnectAttempts = 0;
                    break;
                case CONNECT_STATUS_DISCONNECTED:
                    // Status 1 sends EVENT_CONNECTION_LOST only on entry. Staying at 1 counts
                    // attempts, and above 30 every further report sends EVENT_CONNECTION_TIMEOUT.
                    if (-1 == lastConnectStatus || CONNECT_STATUS_CONNECTED == lastConnectStatus) {
                        eventListener.onEvent(EVENT_CONNECTION_LOST);
                    }
                    // From a connected state, the first disconnected report only sends
                    // EVENT_CONNECTION_LOST. The 31st consecutive one is the first to also send
                    // EVENT_CONNECTION_TIMEOUT, unless a start changes the counter in between.
                    reconnectAttempts += 1;
                    if (CONNECT_STATUS_DISCONNECTED == lastConnectStatus
                            && reconnectAttempts > MAX_DISCONNECTED_REPORTS) {
                        eventListener.onEvent(EVENT_CONNECTION_TIMEOUT);
                    }
                    break;
                // Status 3 sends EVENT_STOPPED_BY_SERVER and falls through to default. It is then
                // stored as the last status, so a following 0 sends neither
                // EVENT_CONNECTION_RESTORED nor EVENT_CONNECTED.
                case 3:
                    eventListener.onEvent(EVENT_STOPPED_BY_SERVER);
                default:
                    break;
            }
        }

        // Stored even when no listener is set, so the next report is always compared with the
        // latest status.
        lastConnectStatus = status;
    }


    /**
     * Fires EVENT_SEND_STALLED to the listener, if one is set, and changes no state of its own.
     */
    public void notifySendStalled() {
        if (null != eventListener) {
            eventListener.onEvent(EVENT_SEND_STALLED);
        }
    }

    /**
     * Frames per second from the queued-frame count. For example, 300 frames at frameTimestamp
     * 20000 ms give 300/20 = 15, and any result of 10 or less becomes 10.
     */
    private void updateAvgFrameRate() {
        if (useWallClock) {
            avgFrameRate = (int) (frameCount / ((System.currentTimeMillis() - startTimeMs) / 1000f));
        } else {
            avgFrameRate = (int) (frameCount / (frameTimestamp / 1000F));
        }

        if (avgFrameRate <= MIN_AVG_FRAME_RATE) {
            avgFrameRate = MIN_AVG_FRAME_RATE;
        }
    }

    /**
     * Tries rates from high to low, 16-bit before 8-bit, and mono before stereo. The first
     * combination with a valid minimum buffer and an initialised recorder wins. Its buffer is five
     * times the minimum, and it returns null if no combination works.
     */
    private AudioRecord createAudioRecord() {

        int[] sampleRates = new int[]{SAMPLE_RATE_44100, SAMPLE_RATE_22050, 16000, 11025, 8000};
        short[] audioEncodings = new short[]{AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.ENCODING_PCM_8BIT};
        short[] channelConfigs = new short[]{AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.CHANNEL_IN_STEREO};

        for (int rate : sampleRates) {
            for (short encoding : audioEncodings) {
                for (short config : channelConfigs) {
                    try {
                        int bufSz = AudioRecord.getMinBufferSize(rate, config, encoding);
                        if (bufSz == AudioRecord.ERROR_BAD_VALUE
                                || bufSz == AudioRecord.ERROR
                                ) {
                            continue;

                        }

                        // The rate is stored before the recorder is built, so after a success
                        // audioSampleRate matches the rate the audio timestamps are divided by.
                        setAudioSampleRate(rate);
                        AudioRecord ra = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, config,
                                encoding, bufSz

                                        * 5);

                        if (ra.getState() != AudioRecord.STATE_INITIALIZED) {
                            ra.release();
                            continue;
                        }

                        return ra;
                    } catch (Exception e) {
                        Log.error(LOG_TAG, "AudioRecord exception, rate=" + rate + "err: " + e
                                .getMessage());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Synchronized so it does not overlap onPictureTaken. Each non-null buffer is handed back with
     * addCallbackBuffer when the wrapper is set, because with a buffered preview callback the
     * camera delivers frames only into buffers returned to it.
     */
    @Override
    synchronized public void onPreviewFrame(byte[] data, Camera camera) {
        if (null == data) {
            return;
        }
        if (cameraless) {
            if (null != cameraWrapper) {
                cameraWrapper.addCallbackBuffer(data);
            }
            return;
        }
        // In wall-clock mode the frame time is the audio clock plus the milliseconds since audio
        // last advanced, which keeps video close to audio.
        if (useWallClock) {
            frameTimestamp = audioPtsUs.get() + System.currentTimeMillis()
                    - audioSystemTimeMs.get();
        } else {
            frameTimestamp = System.currentTimeMillis() - startTimeMs;
        }

        // Frames that come too soon after the last accepted one are dropped before any copy, and
        // the allowed spacing grows as packetQueue fills.
        if (lastAcceptedTimestamp != 0) {
            int diff = (int) Math.abs(frameTimestamp - lastAcceptedTimestamp);

            if (shouldDropFrame(diff)) {
                if (null != cameraWrapper) {
                    cameraWrapper.addCallbackBuffer(data);
                }
                return;
            }
        }
        // Adjusts the stored size and the encoder when the frame length fits another known preview
        // size.
        isFrameSizeMatching(data.length);

        if (captureSnapshot.get()) {
            encodeJpegSnapshot(data);
            captureSnapshot.set(false);
        }

        // Frames are queued only after audio has started flowing. Earlier frames are just handed
        // back to the camera.
        if (audioReady

        ) {
            frameDelta = frameTimestamp - lastFrameTimestamp;
            EncodedPacket ed = null;
            // Set before the offer, so a frame that a full queue rejects still counts for the
            // spacing check.
            lastAcceptedTimestamp = frameTimestamp;
            // Reusing pooled packets avoids a new frame-sized allocation for most frames.
            if (freePacketQueue.size() > 0) {
                ed = freePacketQueue.poll();
                // A pooled packet from a smaller preview size grows to hold this frame.
                if (ed.data.length < data.length) {
                    ed.data = new byte[data.length];
                }
                System.arraycopy(data, 0, ed.data, 0, data.length);
                ed.pts = frameTimestamp;
                ed.rotated = frontCamera;

            } else {
                Log.info("StreamDebug", "Allocating new datapacket");
                // frameBytes grows to the largest frame seen, so later new packets are big enough.
                if (frameBytes < data.length) {
                    frameBytes = data.length;
                }
                ed = new EncodedPacket(frameBytes, frameTimestamp, frontCamera);
                System.arraycopy(data, 0, ed.data, 0, data.length);
            }
            if (null != ed) {
                // A non-blocking offer. If packetQueue holds 20 frames this one is dropped and its
                // packet goes back to the pool, and only queued frames count toward the frame
                // rate.
                boolean offerOk = packetQueue.offer(ed);

                if (offerOk) {
                    lastFrameTimestamp = frameTimestamp;
                    frameCount += 1;
                    updateAvgFrameRate();
                } else {
                    freePacketQueue.offer(ed);
                }
            }

        }
        if (null != cameraWrapper) {
            cameraWrapper.addCallbackBuffer(data);
        }

    }

    /**
     * The picture bytes go to the data listener, then the preview restarts, because Android camera
     * preview stops after a picture is taken.
     */
    @Override
    synchronized public void onPictureTaken(byte[] frame, Camera camera) {
        notifyData(frame);
        camera.startPreview();
    }

    /**
     * Like getVideoWidth, picks the front or back stored height by the current camera flag.
     */
    public int getPreviewHeight() {

        if (frontCamera)
            return frontHeight;
        else
            return backHeight;

    }

    /**
     * The step is 100 and never passes maxBitrate. previousBitrate is recorded so that
     * updateBitrateStatus can report the old and new values.
     */
    public void increaseBitRate() {
        Log.info("StreamDebug", "increaseBitRate");
        if (adaptiveEnabled.get() && bitrate + 100 <= maxBitrate) {
            int newBitRate = bitrate + 100;
            previousBitrate = bitrate;
            setBitrate(newBitRate);
            Log.info("StreamDebug", "previousBitRate: " + previousBitrate
                    + ", newBitrate: " + newBitRate);
        } else {
            // At the limit or with adaptive off, the same bitrate is set again, so while streaming
            // the service is still asked to apply it. For example, bitrate 500 with max 550 stays
            // 500.
            setBitrate(bitrate);
            Log.info("StreamDebug", "current bitrate: " + bitrate);
        }
    }

    /**
     * The step is 100 and never passes minBitrate.
     */
    public void decreaseBitRate() {
        Log.info("StreamDebug", "decreaseBitRate");
        if (adaptiveEnabled.get() && bitrate - 100 >= minBitrate) {
            int newBitRate = bitrate - 100;
            previousBitrate = bitrate;
            setBitrate(newBitRate);
        } else {
            // Same rule at the lower bound: with min 400, a bitrate of 450 stays 450 because 350
            // is below the minimum.
            setBitrate(bitrate);
            Log.info("StreamDebug", "current bitrate: " + bitrate);
        }
    }

    public void setBitrateListener(BitrateCallback listener) {
        this.bitrateListener = listener;
    }

    /**
     * A Thread can be started only once. This runs start only on the first video packet and only
     * if audio has already arrived, so the sender starts once both streams have produced data.
     * This and onAudioPacket are synchronized, so first packets arriving together on the two
     * encoder threads still start it once.
     */
    public synchronized void onVideoPacket() {
        if (hadAudioPacket.get() && !hadVideoPacket.get()) {
            senderThread.start();
            Log.info(LOG_TAG, "senderThread started by videoEncoder");
        }
        hadVideoPacket.set(true);
        Log.info(LOG_TAG, "hadFirstVideoPacket");
    }

    /**
     * In cameraless mode the first audio packet alone starts the sender. Otherwise video must have
     * arrived already. Synchronization with onVideoPacket keeps the sender from being started
     * twice.
     */
    public synchronized void onAudioPacket() {
        
        if (cameraless) {
            if (!hadAudioPacket.get()) {
                senderThread.start();
                Log.info("FFMPEG_NDK_C", "senderThread started by audioEncoder");
            }
        } else {
            if (hadVideoPacket.get() && !hadAudioPacket.get()) {
                senderThread.start();
                Log.info("FFMPEG_NDK_C", "senderThread started by audioEncoder");
            }
        }
        hadAudioPacket.set(true);
        Log.info(LOG_TAG, "hadFirstAudioPacket");
    }


    /**
     * The stream is stopped first, so the preview callback is detached before the camera is
     * released.
     */
    public void pauseAndRelease() {
        stopStreaming();
        cameraWrapper.release();
    }


    /**
     * Works only through videoEncoder.setBitrate with fixed values, so it needs a started stream
     * with video; in cameraless mode no encoder exists.
     */
    public void requestKeyFrame() {

        videoEncoder.setBitrate(100000, 15);
    }


    /**
     * Receives the integer that STATE_CODES maps to the new state, with STATE_LIB_EXPIRED as -1.
     */
    public interface StateCallback {

        public void onState(int newState);
    }

    public interface DataCallback {

        public void onData(byte[] data);
    }


    public interface StatsCallback {

        public void onStats(StreamConfig stats);

    }

    public interface BitrateCallback {

        public void onBitrateChanged(int prevBitrate, int newBitrate);
    }


    public static final String LOOP_THREAD_FINISHED = "loop_thread_finished";

    /**
     * Runs on the "RA: audio" thread. The audio timestamps and the audioReady flag it sets decide
     * when video frames may be queued.
     */
    class AudioCaptureTask implements Runnable {

        public void run() {

            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // If no recorder can be made, the thread ends with EVENT_AUDIO_FAILED. audioReady then
            // never becomes true, so no video frames are queued.
            audioRecord = createAudioRecord();

            int blockSize = 0;
            if (null == audioRecord) {
                Log.error(LOG_TAG, "failed to create AudioRecord");
                if (null != eventListener) {
                    eventListener.onEvent(RtmpStreamer.EVENT_AUDIO_FAILED);
                }
                return;
            }

            try {
                audioRecord.startRecording();
                // The encoder sets how many samples each read asks for. That count has to fit the
                // 8000-sample array below.
                blockSize = audioEncoder.reserveInputSamples();
                Log.info(LOG_TAG, "blockSize :" + blockSize);
            } catch (Exception e) {
                Log.error(LOG_TAG, "failed to start audio record or get the buffer size");
                if (null != eventListener) {
                    eventListener.onEvent(RtmpStreamer.EVENT_AUDIO_FAILED);
                }
                audioRecord.release();
                audioRecord = null;
                return;
            }

            final short[] audioData = new short[8000];
            final ShortBuffer audioBuffer = ShortBuffer.wrap(audioData);
            long audioSamples = 0;

            try {
                while (audioLoopRunning) {

                    int bufferReadResult = audioRecord.read(audioData, 0,
                            blockSize);

                    if (bufferReadResult > 0) {
                        audioSamples += bufferReadResult;
                        // The timestamp comes from the total sample count. For example, 44100
                        // samples at 44100 Hz give 1000000 µs.
                        audioPtsUs.set(audioSamples * 1000000 / audioSampleRate);
                        audioSystemTimeMs.set(System.currentTimeMillis());
                        // Muted blocks are zeroed but still encoded, so audio timestamps keep
                        // advancing.
                        if (audioMuted) {
                            for (int i = 0; i < bufferReadResult; i++) {
                                audioData[i] = 0;
                            }
                        }
                        audioEncoder.encodeSamples(audioBuffer, bufferReadResult, audioPtsUs.get());

                        if (!audioReady) {
                            audioReady = true;
                        }
                    }

                }
                Log.info(LOG_TAG, " AUDIO WORKER before releasing recorder");
                // Clearing this stops onPreviewFrame from queuing frames once audio has ended.
                audioReady = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != audioRecord) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                Log.debug(LOG_TAG, "audioRecord released");
            }
            // Resetting the audio clock makes the next stream's wall-clock timestamps start from
            // zero.
            audioPtsUs.set(0);
            Log.debug(LOG_TAG, "AudioThread Finished");

        }
    }

    /**
     * Runs on the "ndk loop" thread, which onVideoPacket or onAudioPacket starts. It writes the
     * stream headers once, then dequeues native packets until streaming ends, a -100 status
     * arrives, or too many failures pile up.
     */
    class SenderTask implements Runnable {

        public void run() {
            Log.info(LOG_TAG, "Sender Thread has started");
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Local counters of failures since the last success on each stream. The fields with
            // the same meaning keep totals for the whole run.
            int videoFailCounter = 0;
            int audioFailCounter = 0;
            int statusCode;

            // The headers use the bitrate and output size in force when the sender starts.
            final boolean flag = FfmpegNdk.writeHeaders(32000,
                    bitrate, previewWidth, previewHeight);

            if (flag) {
                Log.info("StreamDebug", "headers are written");

                while (streaming) {

                    boolean dataPkResult = FfmpegNdk.haveDataPackets();
                    if (dataPkResult) {

                        // A status of -100 ends the loop and reports EVENT_RECONNECTING. A status
                        // of -1 or -2 counts as a video or audio failure. A status of 1 or 2 clears
                        // the matching counter.
                        statusCode = FfmpegNdk.deque();

                        if (statusCode < 0) {

                            if (statusCode == -100) {
                                if (null != eventListener) {
                                    reconnectState = EVENT_RECONNECTING;
                                    eventListener.onEvent(EVENT_RECONNECTING);
                                }
                                break;
                            } else {
                                if (statusCode == -1) {
                                    videoFailCounter += 1;
                                    videoFailCount += 1;

                                } else {
                                    if (statusCode == -2) {
                                        audioFailCounter += 1;
                                        audioFailCount += 1;

                                    }
                                }

                                // Each failure waits 5 ms, so 1000 failures of one stream take at
                                // least about 5 s before the sender gives up.
                                consecutiveFailures += 1;
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {
                            consecutiveFailures = 0;
                            if (statusCode == 1) {
                                videoFailCounter = 0;
                            } else {
                                if (statusCode == 2) {
                                    audioFailCounter = 0;
                                }
                            }

                        }
                    } else {
                        try {
                            // Waits 10 ms when the native queue is empty, so the loop does not
                            // spin.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    // Reaching 1000 failures on either stream without a matching success sends
                    // EVENT_RECONNECTING and ends the loop.
                    if (videoFailCounter >= 1000 || audioFailCounter >= 1000) {
                        Log.info("StreamDebug", "failed to send packets continuously. "
                                + "video fail counter: " + videoFailCounter
                                + "audio" + " fail counter :" + audioFailCounter);
                        if (null != eventListener) {
                            reconnectState = EVENT_RECONNECTING;
                            eventListener.onEvent(EVENT_RECONNECTING);
                        }
                        break;
                    }
                }

                // Anything left in the native queue is discarded when the loop exits.
                FfmpegNdk.flushPacketQueue();
            } else {
                // With no headers, the stop is requested through the service and no packets are
                // sent.
                requestStop();
                Log.warn("StreamDebug", "terminating because headers could not be written");
            }

            Log.info("StreamDebug", "------senderThread ended");
        }
    }


    /**
     * Drains packetQueue into the video encoder for as long as videoLoopRunning is true. It polls
     * without waiting, so an empty queue just loops again.
     */
    public class FrameConsumerTask implements Runnable {


        public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (videoLoopRunning) {
                EncodedPacket ed = packetQueue.poll();

                if (null == ed) {
                    continue;
                }
                try {

                    videoEncoder.encodeFrame(ed.data, ed.pts, ed.rotated);
                    // The packet goes back to the pool only after the encoder is done with its
                    // bytes, so onPreviewFrame never overwrites a buffer still being encoded.
                    freePacketQueue.offer(ed);
                } catch (InterruptedException e) {
                    Log.error(LOG_TAG, "Error in encoding frame: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Encodes the NV21 frame as JPEG at quality 80 and sends the bytes to the data listener. The
     * frame is sized by the camera's current preview size, so it must match that size.
     */
    private void encodeJpegSnapshot(byte[] frame) {
        if (cameraWrapper != null) {
            Size size = cameraWrapper.getPreviewSize();
            int width = size.width;
            int height = size.height;
            YuvImage yuv_image = new YuvImage(frame, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
            yuv_image.compressToJpeg(new Rect(0, 0, width, height), 80, output_stream);
            notifyData(output_stream.toByteArray());
        }

    }

    /**
     * The minimum gap between accepted frames grows with the encode backlog: 30 ms below 5 queued,
     * 40 ms from 5 to 14, and 50 ms from 15 up. For example, with 8 queued, a frame 35 ms after
     * the last one is dropped.
     */
    private boolean shouldDropFrame(int diff) {
        boolean doSkip = false;

        int cqSize = packetQueue.size();
        if (cqSize < 5) {
            if (diff < 30) {
                doSkip = true;
            }
        } else if (cqSize >= 5 && cqSize < 15) {
            if (diff < 40) {

                doSkip = true;
            }
        } else {
            if (diff < 50) {
                doSkip = true;

            }
        }
        return doSkip;
    }


    /**
     * Gathers the bitrate, the current frame rate, the frame backlog, native buffer use and both
     * encoders' last timestamps into one StreamConfig. A timestamp stays 0 when its encoder does
     * not exist.
     */
    private void reportStats(int videoEncoderQueue, float rtmpClientRate, String audioBufferRatio,
                             String videoBufferRatio) {
        long lastAudioPts = 0;
        long lastVideoPts = 0;

        if (null != videoEncoder) {
            lastVideoPts = videoEncoder.getLastPts();
        }

        if (null != audioEncoder) {
            lastAudioPts = audioEncoder.getLastPts();
        }

        StreamConfig stats = new StreamConfig(bitrate, currentFrameRate,
                videoEncoderQueue, audioBufferRatio, videoBufferRatio,
                lastVideoPts, lastAudioPts, rtmpClientRate);

        if (null != statsListener) {
            statsListener.onStats(stats);
        }
    }

    /**
     * Keeps only the camera's preview sizes of at least 320x240, and returns an empty list when
     * there is no camera wrapper or camera.
     */
    private List<Size> getSupportedPreviewSizes() {
        List<Size> list = new ArrayList<Size>();

        Camera c = null;
        if (cameraWrapper != null) {
            c = cameraWrapper.getCamera();
            if (c != null) {
                List<Size> supportedSizes = c.getParameters()
                        .getSupportedPreviewSizes();
                for (Size size : supportedSizes) {
                    if (size.width >= 320 && size.height >= 240) {
                        list.add(size);
                    }

                }

            }
        }
        return list;
    }


}
