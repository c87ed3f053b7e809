/*
 * Ties a SurfaceView's lifecycle to a CameraManager: surfaceCreated and attach each try to show
 * the preview, and it starts only on the call that finds both the surface ready and a manager set,
 * so the two may come in either order. Destroying the surface stops the preview but keeps the
 * manager, so a new surface opens it again.
 */
package com.telmebex.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telmebex.streamer.capture.CameraManager;
import com.telmebex.util.Log;

import java.io.IOException;

/**
 * Shows the camera preview on its surface. The camera manager may be attached before or after the
 * surface exists; once both are there, the camera is opened and its preview started.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    protected CameraManager cameraManager;
    protected RtmpStreamer streamer;
    /**
     * True between surfaceCreated and surfaceDestroyed; attach uses it to decide whether to start
     * at once.
     */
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
            try {
                // An I/O failure is only logged; the preview stays off until the surface is
                // created again or attach is called.
                cameraManager.openAndStartPreview(holder);
            } catch (IOException e) {
                Log.error(TAG, "failed to start the preview");
            }
        }
    }
}
