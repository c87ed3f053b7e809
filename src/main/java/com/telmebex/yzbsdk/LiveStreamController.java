/*
 * Runs one live broadcast from the device camera: prepareStreamer checks for MediaCodec, opens the
 * rear camera, settles preview sizes through PrefsCache and builds an RtmpStreamer on a background
 * thread. startLive fetches the live URL from the server through ApiHelper, and recording is
 * started by whichever of the server reply or the streamer build comes second. Streamer state
 * events and network events are turned into numeric states and error codes for the three
 * listeners. The fields reconnecting, stopRequested, networkWarned and state are shared between
 * the public calls and those callbacks. setContext must come before prepareStreamer, since
 * configureCameras reaches PrefsCache through the context, and setPreview must come before the
 * build finishes for the preview to be attached.
 */
package com.telmebex.yzbsdk;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.telmebex.apihelper.ApiHelper;
import com.telmebex.apihelper.MyRequestCallBack;
import com.telmebex.apihelper.bean.LiveInfoEntity;
import com.telmebex.apihelper.bean.VideoEntity;
import com.telmebex.streamer.RtmpStreamer;
import com.telmebex.streamer.StreamerManager;
import com.telmebex.streamer.callback.StreamEventListener;
import com.telmebex.streamer.capture.CameraManager;
import com.telmebex.util.Log;
import com.telmebex.util.PrefsCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamController
{
    private static final String TAG = LiveStreamController.class.getSimpleName();

    /**
     * Fixed portrait output frame given to setOutputSize, independent of the camera preview sizes
     * chosen in configureCameras.
     */
    private static final int OUTPUT_WIDTH = 360;
    private static final int OUTPUT_HEIGHT = 640;
    /**
     * Used both for the camera preview config and for the streamer's display orientation, so the
     * two stay in step; nothing in this class changes it.
     */
    private static final int DEFAULT_ROTATION = 90;

    /**
     * Defaults for setBitrateRange; they are read only when the background build in startStreamer
     * runs, so setBitrates has to come before prepareStreamer to reach the streamer.
     */
    private int initBitrate = 300;
    private int minBitrate = 300;
    private int maxBitrate = 900;
    /**
     * Chosen preview sizes for each camera, loaded from PrefsCache or picked by selectPreviewSize;
     * a zero in either dimension makes configureCameras query that camera again.
     */
    private int rearWidth;
    private int rearHeight;
    private int frontWidth;
    private int frontHeight;
    private int rotation = DEFAULT_ROTATION;
    /**
     * Set by the reconnecting and connection-lost events. Cleared by stopLive, by the reconnected
     * and restored events, and by the reconnect-failed, timeout, stalled and stopped-by-server
     * events. It gates state 8 and the restart on streamer event 5.
     */
    private boolean reconnecting = false;
    private boolean networkWarned = false;
    private boolean stopRequested = false;
    /**
     * Last raw event number passed to streamerListener, including 7, 8 and unknown values; pause,
     * resume and the reconnect handler compare it with 3, 5 and 7.
     */
    private int state;

    /**
     * Null until the live-start reply arrives; both onLiveInfo and onPostExecute read it to decide
     * whether recording can start.
     */
    private String liveUrl;
    private String vid;
    /**
     * Sent unchanged with each live-start request; setExtraParams replaces it.
     */
    private String extraParams = "";

    /**
     * Full lists of supported preview sizes, rebuilt from PrefsCache or queried from the camera,
     * and passed to the streamer along with the chosen sizes.
     */
    private List<Camera.Size> rearSizes;
    private List<Camera.Size> frontSizes;
    private RtmpStreamer streamer;
    private Context context;
    private LiveCallbacks.StateListener stateListener;
    private LiveCallbacks.ErrorListener errorListener;
    private LiveCallbacks.LiveListener liveListener;

    private YZBCameraPreview preview;
    private CameraManager cameraManager;

    public void setContext(Context context)
    {
        this.context = context;
    }

    public String getVid()
    {
        return vid;
    }

    public String getLiveUrl()
    {
        return liveUrl;
    }

    public int getFrontWidth()
    {
        return frontWidth;
    }

    public int getFrontHeight()
    {
        return frontHeight;
    }

    public int getRearWidth()
    {
        return rearWidth;
    }

    public int getRearHeight()
    {
        return rearHeight;
    }

    public void setBitrates(int initBitrate, int minBitrate, int maxBitrate)
    {
        this.initBitrate = initBitrate;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
    }

    public void setStateListener(LiveCallbacks.StateListener stateListener)
    {
        this.stateListener = stateListener;
    }

    public void setErrorListener(LiveCallbacks.ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public void setLiveListener(LiveCallbacks.LiveListener liveListener)
    {
        this.liveListener = liveListener;
    }

    public void setPreview(YZBCameraPreview preview)
    {
        this.preview = preview;
    }

    /**
     * Reports error 104 and stops before touching any camera when MediaCodec is missing; otherwise
     * opens the rear camera, settles sizes and starts the background build.
     */
    public void prepareStreamer()
    {
        try
        {
            // MediaCodec appeared in API level 16, so on older systems this lookup throws and no
            // camera is opened.
            Class.forName("android.media.MediaCodec");
        }
        catch (ClassNotFoundException e)
        {
            Log.error(TAG, "NoClassDefFoundError: android.media.MediaCodec");
            notifyError(104);
            return;
        }

        cameraManager = new CameraManager();
        // The || skips configureCameras when openCamera already returned null; either failure
        // reports error 105.
        if (null == cameraManager.openCamera(false) || !configureCameras())
        {
            Log.error(TAG, "Failed to open camera");
            notifyError(105);
        }
        startStreamer();
    }

    public void stop()
    {

    }

    public void resume()
    {
        // Acts only when the last streamer event was 5, and restarts with reset then requestStart
        // without any new server request.
        if (state == 5 && streamer != null)
        {
            streamer.reset();
            streamer.requestStart();
        }
    }

    /**
     * Stops streaming only while the last streamer event was 3 and no stopLive is pending;
     * cancelReset on the camera runs whether or not a stream was stopped.
     */
    public void pause()
    {
        if (state == 3 && !stopRequested)
        {
            if (null != streamer)
            {
                streamer.stopStreamingAlt();
            }
        }

        if (null != cameraManager)
        {
            cameraManager.cancelReset();
        }
    }

    public void destroy()
    {

    }

    /**
     * Releases the camera and unregisters the preview as a callback of its own SurfaceHolder, so
     * surface events no longer reach it.
     */
    public void release()
    {
        if (null != cameraManager)
        {
            cameraManager.release();
        }

        if (null != preview)
        {
            preview.getHolder().removeCallback(preview);
        }
    }

    public boolean isValid(String vid)
    {
        return true;
    }

    public void setExtraParams(String paramKeys)
    {
        extraParams = paramKeys;
    }

    /**
     * Always returns true. The outcome arrives later: state 9 on success, or error 107 or 111.
     * A new broadcast clears the stop request and the network warning of the last one.
     */
    public boolean startLive(String appKey, String appSecret, String uid)
    {
        stopRequested = false;
        networkWarned = false;
        requestLiveStart(appKey, appSecret, uid);

        return true;
    }

    /**
     * Both flags are set before the server request. The streamer callbacks check stopRequested and
     * then leave streaming alone. Only the next startLive clears stopRequested.
     */
    public void stopLive(String appKey, String appSecret, String uid, String vid)
    {
        reconnecting = false;
        stopRequested = true;
        if (null != streamer)
        {
            // Delete-on-stop is set true here and on every terminal network failure; only the
            // reconnecting branch passes false before its requestStop.
            streamer.setDeleteOnStop(true);
            streamer.requestStop();
        }
        // The stop request goes out with the vid argument, not the stored field.
        requestLiveStop(appKey, appSecret, uid, vid);
    }

    public void switchCamera()
    {
        if (null != streamer && null != preview)
        {
            streamer.switchCamera(preview);
        }
    }

    public void switchFlashlight()
    {
        if (null != streamer)
        {
            streamer.requestFlashlightSwitch();
        }
    }

    /**
     * On success this stores liveUrl and vid, reports state 9 and hands the URL to the streamer.
     * If the streamer is not built yet, the URL is only stored; startStreamer hands it on and
     * starts recording once the streamer is built.
     */
    private void requestLiveStart(String appKeyId, String appKeySecret, String uid)
    {
        ApiHelper.getInstance(context).sdkLiveStart(uid, appKeyId, appKeySecret,
                extraParams, false, new MyRequestCallBack()
                {
                    public void onLiveInfo(LiveInfoEntity liveInfo)
                    {
                        liveUrl = liveInfo.getLive_url();
                        vid = liveInfo.getVid();
                        Log.debug(TAG, "live url: " + liveUrl);

                        // State 9 is reported as soon as the URL is known, whether or not the
                        // streamer exists yet.
                        notifyState(9);

                        if (null != streamer)
                        {
                            streamer.setBaseUrl(liveUrl);
                            startRecording();
                        }
                        else
                        {
                            Log.debug(TAG, "Streamer not built yet, recording starts once it is");
                        }
                    }

                    @Override
                    public void onFailure(String error)
                    {
                        Log.error(TAG, "Failure: " + error);
                        // A failure of the request itself maps to 107; the stop request uses the
                        // same code.
                        notifyError(107);
                    }

                    @Override
                    public void onError(String error)
                    {
                        // Only E_SESSION reaches the error listener, as 111; any other error
                        // string is just logged.
                        super.onError(error);

                        Log.error(TAG, "Error: " + error);
                        if ("E_SESSION".equals(error))
                        {
                            notifyError(111);
                        }
                    }

                    @Override
                    public void onSuccess(Object result)
                    {
                        // The callback is a raw MyRequestCallBack, so the result comes in as
                        // Object and is cast; a result of another type would throw
                        // ClassCastException here.
                        onLiveInfo((LiveInfoEntity) result);
                    }
                });
    }

    /**
     * Reports state 10 on success, 107 when the request fails and 112 for E_VIDEO_ALREADY_STOPPED;
     * other server errors reach no listener.
     */
    private void requestLiveStop(String appKeyId, String appKeySecret, String uid, String vid)
    {
        ApiHelper.getInstance(context).sdkLiveStop(uid, appKeyId, appKeySecret, vid,
                new MyRequestCallBack()
                {
                    public void onVideoStopped(VideoEntity videoEntity)
                    {
                        notifyState(10);
                    }

                    @Override
                    public void onFailure(String error)
                    {
                        notifyError(107);
                    }

                    @Override
                    public void onError(String error)
                    {
                        super.onError(error);

                        if ("E_VIDEO_ALREADY_STOPPED".equals(error))
                        {
                            notifyError(112);
                        }
                    }

                    @Override
                    public void onSuccess(Object result)
                    {
                        onVideoStopped((VideoEntity) result);
                    }
                });
    }

    /**
     * Picks the widest size of about 16:9 with a width between 320 and 1280,
     * else the widest size in that width range.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> allSizes)
    {
        // Example: 1920x1080, 1280x720 and 640x480 give 1280x720, as 1920 is over the limit. With
        // 800x600, 640x480 and 1920x1080 no 16:9 size fits, so the fallback returns 800x600. The
        // result is null for an empty list or when no width lies in 320..1280.
        Camera.Size sizePreview = null;
        float defRatio = 1.7778f;
        int minWidth = 320;
        int maxWidth = 1280;
        for (Camera.Size s : allSizes)
        {
            float nRatio = (float) s.width / s.height;
            // The 0.01 tolerance lets 854x480 (ratio 1.779) through but rejects 960x544 (ratio
            // 1.765).
            if (Math.abs(nRatio - defRatio) <= 0.01f && s.width >= minWidth && s.width <= maxWidth)
            {
                if (sizePreview == null)
                {
                    sizePreview = s;
                }

                // The strict > keeps the first of several sizes with the same width.
                if (s.width > sizePreview.width)
                {
                    sizePreview = s;
                }
            }
        }

        if (null == sizePreview)
        {
            for (Camera.Size s : allSizes)
            {
                if (s.width >= minWidth && s.width <= maxWidth)
                {
                    if (sizePreview == null)
                    {
                        sizePreview = s;
                    }

                    if (s.width > sizePreview.width)
                    {
                        sizePreview = s;
                    }
                }
            }
        }

        return sizePreview;
    }

    /**
     * Returns false only when a queried size list comes back empty; a negative front camera id or
     * a null pick still returns true, possibly with zero dimensions.
     */
    private boolean configureCameras()
    {
        PrefsCache sp =
                PrefsCache.getInstance(context.getApplicationContext());
        rearWidth = sp.getInt("camera_rear_width", 0);
        rearHeight = sp.getInt("camera_rear_height", 0);
        frontWidth = sp.getInt("camera_front_width", 0);
        frontHeight = sp.getInt("camera_front_height", 0);
        List<Map<String, String>> rearSize = sp.getMapList("camera_rear_resolution");
        List<Map<String, String>> frontSize = sp.getMapList("camera_front_resolution");
        // Cached lists are used only when the rear list is present; the front list is then
        // converted too, empty or not, and otherwise frontSizes keeps its earlier value.
        if (!rearSize.isEmpty())
        {
            rearSizes = mapsToSizes(rearSize);
            frontSizes = mapsToSizes(frontSize);
        }

        // The rear cache is redone when either dimension is 0 or the list is missing.
        if (rearHeight == 0 || rearWidth == 0 || rearSize.isEmpty())
        {
            cameraManager.release();
            rearSizes = cameraManager.getPreviewSizes(false);
            if (rearSizes.isEmpty())
            {
                // An empty rear list ends setup here, before setPreviewConfig, and prepareStreamer
                // reports 105.
                return false;
            }

            sp.putMapList("camera_rear_resolution", sizesToMaps(rearSizes));
            Camera.Size preViewSize = selectPreviewSize(rearSizes);
            // With no width in 320..1280 the rear dimensions keep their loaded values, which may
            // be 0, and nothing is stored for them.
            if (preViewSize != null)
            {
                rearWidth = preViewSize.width;
                rearHeight = preViewSize.height;
                sp.putInt("camera_rear_width", rearWidth);
                sp.putInt("camera_rear_height", rearHeight);
            }

            cameraManager.release();
        }

        // Checked apart from the rear cache; when findFrontCameraId returns a negative id nothing
        // is queried and the front dimensions stay as loaded, possibly 0.
        if (frontHeight == 0 || frontWidth == 0 || frontSize.isEmpty()) {
            int id = cameraManager.findFrontCameraId();
            if (id >= 0) {
                try {
                    frontSizes = cameraManager.getPreviewSizes(true);
                    if (frontSizes.isEmpty()) {
                        // Returning here also skips the release and reopen below and
                        // setPreviewConfig.
                        return false;
                    }

                    sp.putMapList("camera_front_resolution", sizesToMaps(frontSizes));
                    Camera.Size previewSize = selectPreviewSize(frontSizes);
                    if (previewSize != null) {
                        frontWidth = previewSize.width;
                        frontHeight = previewSize.height;
                        sp.putInt("camera_front_width", frontWidth);
                        sp.putInt("camera_front_height", frontHeight);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cameraManager.release();
                cameraManager.openCamera(false);
            }
        }

        // Reopens the rear camera where a query above left it released.
        cameraManager.openCamera(false);
        // Receives the final sizes for both cameras, which can include zeros when nothing was
        // picked.
        cameraManager.setPreviewConfig(rearWidth, rearHeight, frontWidth, frontHeight,
                rotation);

        return true;
    }

    /**
     * Stores sizes as string maps under width and height keys, the form PrefsCache list entries
     * take; mapsToSizes reads them back.
     */
    private List<Map<String, String>> sizesToMaps(List<Camera.Size> sizes)
    {
        List<Map<String, String>> list = new ArrayList<>();
        for (Camera.Size s : sizes)
        {
            Map<String, String> m = new HashMap<>();
            m.put("width", s.width + "");
            m.put("height", s.height + "");
            list.add(m);
        }

        return list;
    }

    private List<Camera.Size> mapsToSizes(List<Map<String, String>> sizes)
    {
        // The local list, named rearSizes, is used for the front list too and shadows the field.
        List<Camera.Size> rearSizes = new ArrayList<>();
        for (int i = 0; i < sizes.size(); i++)
        {
            Map<String, String> sizeMap = sizes.get(i);
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric entry.
            int width = Integer.parseInt(sizeMap.get("width"));
            int height = Integer.parseInt(sizeMap.get("height"));
            // Camera.Size is an inner class of Camera, so building one needs a Camera instance,
            // taken here from cameraManager.getCamera().
            rearSizes.add(cameraManager.getCamera().new Size(width, height));
        }

        return rearSizes;
    }

    /**
     * Builds the streamer on a pool thread. The field is set, and the preview attached, only in
     * onPostExecute, which runs on the UI thread, so the live-start reply never sees a streamer
     * that is still being configured.
     */
    private void startStreamer()
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                // Runs on a pool thread and reads the size, bitrate and URL fields as they are at
                // that moment; liveUrl may still be null here.
                RtmpStreamer streamer = StreamerManager.getInstance().create();
                streamer.setCameraWrapper(cameraManager);
                streamer.setBaseUrl(liveUrl);
                streamer.setBitrateRange(initBitrate, minBitrate, maxBitrate);
                streamer.setVideoSizes(rearWidth, rearHeight,frontWidth, frontHeight,frontSizes,
                        rearSizes);
                streamer.setOutputSize(OUTPUT_WIDTH, OUTPUT_HEIGHT);
                streamer.setDisplayOrientation(rotation);
                streamer.setStateListener(streamerListener);
                streamer.setEventListener(netStateListener);
                // init comes last, after every setting and both listeners are in place.
                streamer.init(context);

                return streamer;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                // Assigned on the UI thread; until then switchCamera, switchFlashlight, pause,
                // resume and startRecording leave the streamer alone.
                streamer = (RtmpStreamer) result;
                if (null != preview)
                {
                    preview.attach(cameraManager, streamer);
                }
                // A live URL that arrived while the streamer was built starts it now.
                if (null != liveUrl && !stopRequested)
                {
                    streamer.setBaseUrl(liveUrl);
                    startRecording();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Events are dropped when no state listener is set; notifyError does the same for errors.
     */
    private void notifyState(int state)
    {
        if (null != stateListener)
        {
            stateListener.onStateChanged(state);
        }
    }

    private void notifyError(int error)
    {
        if (null != errorListener)
        {
            errorListener.onError(error);
        }
    }

    /**
     * Events 1 to 6 pass through as the same state numbers, 7 and 8 become errors 101 and 102, and
     * anything else is logged.
     */
    private RtmpStreamer.StateCallback streamerListener = new RtmpStreamer
            .StateCallback()
    {
        @Override
        public void onState(int event)
        {
            if (event == 1)
            {
                notifyState(1);
            }
            else if (event == 2)
            {
                notifyState(2);
            }
            else if (event == 3)
            {
                notifyState(3);
            }
            else if (event == 4)
            {
                notifyState(4);
            }
            else if (event == 5)
            {
                notifyState(5);

                // While reconnecting and not stopping, event 5 triggers the same reset and
                // requestStart pair that resume uses after state 5.
                if (reconnecting && !stopRequested && null != streamer)
                {
                    streamer.reset();
                    streamer.requestStart();
                }
            }
            else if (event == 6)
            {
                notifyState(6);
            }
            else if (event == 7)
            {
                notifyError(101);
            }
            else if (event == 8)
            {
                notifyError(102);
            }
            else
            {
                Log.debug(TAG, "Invalid event :" + event);
            }

            // Updated after the listener calls, so a listener that calls pause or resume still
            // sees the previous event in state.
            state = event;
        }
    };

    /**
     * Network events: 9 and 100 mark a reconnect (state 7). 10 and 101 report state 8 once per
     * reconnect. 11, 200 and 201 end it with error 103. 12, 13 and 202 report 109, 110 and 113.
     * 102 reports state 11 at most once a broadcast, because only startLive clears networkWarned.
     */
    private StreamEventListener netStateListener = new StreamEventListener()
    {
        @Override
        public void onEvent(int event)
        {
            // Which branch runs depends on the last streamer event: after 3 the stream is stopped
            // with delete-on-stop off, after 7 it is reset and restarted unless a stop was
            // requested; otherwise only reconnecting changes.
            if (event == RtmpStreamer.EVENT_RECONNECTING)
            {
                notifyState(7);
                reconnecting = true;

                if (3 == state && null != streamer)
                {
                    streamer.setDeleteOnStop(false);
                    streamer.requestStop();
                }

                if (7 == state && !stopRequested)
                {
                    if (null != streamer)
                    {
                        streamer.reset();
                        streamer.requestStart();
                    }
                }
            }
            else if (event == RtmpStreamer.EVENT_RECONNECTED)
            {
                if (reconnecting)
                {
                    notifyState(8);
                    reconnecting = false;
                }
            }
            else if (event == RtmpStreamer.EVENT_RECONNECT_FAILED)
            {
                reconnecting = false;
                if (null != streamer)
                {
                    streamer.setDeleteOnStop(true);
                    streamer.requestStop();
                }
                notifyError(103);
            }
            else if (event == RtmpStreamer.EVENT_AUDIO_FAILED)
            {
                if (null != streamer)
                {
                    streamer.setDeleteOnStop(true);
                    streamer.requestStop();
                }
                notifyError(109);
            }
            else if (event == RtmpStreamer.EVENT_CAMERA_FAILED)
            {
                if (null != streamer)
                {
                    streamer.setDeleteOnStop(true);
                    streamer.requestStop();
                }

                notifyError(110);
            }
            else if (event == RtmpStreamer.EVENT_CONNECTION_LOST)
            {
                notifyState(7);
                reconnecting = true;
            }
            else if (event == RtmpStreamer.EVENT_CONNECTION_RESTORED)
            {
                if (reconnecting)
                {
                    notifyState(8);
                    reconnecting = false;
                }
            }
            else if (event == RtmpStreamer.EVENT_CONNECTION_TIMEOUT
                    || event == RtmpStreamer.EVENT_SEND_STALLED)
            {
                Log.error("StreamDebug", "net state: failed reconnect");
                reconnecting = false;

                if (null != streamer)
                {
                    streamer.setDeleteOnStop(true);
                    streamer.requestStop();
                }

                notifyError(103);
            }
            else if (event == RtmpStreamer.EVENT_STOPPED_BY_SERVER)
            {
                reconnecting = false;
                if (null != streamer)
                {
                    streamer.setDeleteOnStop(true);
                    streamer.requestStop();
                }

                notifyError(113);

            }
            else if (event == RtmpStreamer.EVENT_CONNECTED)
            {
                if (!networkWarned)
                {
                    notifyState(11);
                    networkWarned = true;
                }
            }
        }
    };

    /**
     * Called from the live-start reply and from onPostExecute; before the streamer is built it
     * does nothing, which is why onPostExecute checks liveUrl itself.
     */
    private void startRecording()
    {
        if (null != streamer)
        {
            // Adaptive bitrate is enabled before requestStart is called.
            streamer.enableAdaptiveBitrate();
            streamer.requestStart();
        }
    }
}
