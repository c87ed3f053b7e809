package com.telmebex.yzbsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.telmebex.streamer.CameraPreview;
import com.telmebex.streamer.RtmpStreamer;
import com.telmebex.streamer.capture.CameraManager;

/**
 * Every override only delegates to CameraPreview, so behaviour lives there. This class exposes the
 * preview under the SDK package.
 */
public class YZBCameraPreview extends CameraPreview implements SurfaceHolder.Callback {

    /**
     * Used when inflated from layout XML. The camera manager and streamer are then supplied later
     * through attach.
     */
    public YZBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Typical constructor the camera preview view.
     *
     * @param context The context
     * @param manager The camera manager {@link CameraManager}
     * @param streamer The streamer {@link RtmpStreamer}
     */
    public YZBCameraPreview(Context context, CameraManager manager, RtmpStreamer streamer) {
        super(context, manager, streamer);
    }

    /**
     * Attach the camera and streamer to the camera preview view late if not provided with attached instances on construction
     *
     * @param manager The camera manager
     * @param streamer The streamer
     */
    @Override
    public void attach(CameraManager manager, RtmpStreamer streamer) {
        super.attach(manager, streamer);
    }

    /**
     * Surface lifecycle callbacks are forwarded unchanged, with arguments untouched.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }
}
