package com.telmebex.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telmebex.streamer.capture.CameraManager;

/**
 * Shows the camera preview on its surface. The camera manager may be attached before or after the
 * surface exists; the preview starts once both are there.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    protected CameraManager cameraManager;
    protected RtmpStreamer streamer;
    private boolean surfaceReady = false;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public CameraPreview(Context context, CameraManager manager, RtmpStreamer streamer) {
        super(context);
        getHolder().addCallback(this);
        attach(manager, streamer);
    }

    public void attach(CameraManager manager, RtmpStreamer streamer) {
        this.cameraManager = manager;
        this.streamer = streamer;
        if (surfaceReady) {
            showPreview(getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        showPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        showPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (cameraManager != null) {
            cameraManager.stopPreview();
        }
    }

    private void showPreview(SurfaceHolder holder) {
        if (cameraManager != null) {
            cameraManager.setPreviewDisplay(holder);
            cameraManager.startPreview();
        }
    }
}
