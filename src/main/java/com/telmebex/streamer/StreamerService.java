/*
 * Takes the intents RtmpStreamer.sendServiceAction starts, looks up the streamer by the intent's
 * streamerindex in StreamerManager and queues the action on one static daemon thread. An unknown
 * index is only logged, and START_NOT_STICKY keeps the system from recreating the service after it
 * is killed.
 */
package com.telmebex.streamer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telmebex.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the actions RtmpStreamer.sendServiceAction asks for, in the order they arrive, on one
 * worker thread, since starting and stopping a stream block.
 */
public class StreamerService extends Service {

    private static final String TAG = "StreamerService";

    /**
     * Static, so actions keep their order across separate service instances; daemon, so the thread
     * does not keep the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "StreamerService");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final int action = intent.getIntExtra("action", -1);
            final int index = intent.getIntExtra("streamerindex", -1);
            // Looked up when the intent arrives, not when the action runs; a missing extra gives
            // -1, which no index handed out by StreamerManager.create matches.
            final RtmpStreamer streamer = StreamerManager.getInstance().getStreamer(index);
            if (streamer == null) {
                Log.warn(TAG, "no streamer " + index + " for action " + action);
            } else {
                worker.execute(() -> runAction(streamer, action));
            }
        }
        return START_NOT_STICKY;
    }

    private static void runAction(RtmpStreamer streamer, int action) {
        try {
            // Codes 0 and 7 both stop; 4 and any other code reach the default and are only logged.
            switch (action) {
                case 0:
                case 7:
                    streamer.stopStreaming();
                    break;
                case 1:
                    streamer.startStreaming();
                    break;
                case 2:
                    streamer.updateBitrateStatus();
                    break;
                case 3:
                    streamer.toggleAudioMute();
                    break;
                case 5:
                    streamer.switchFlashlight();
                    break;
                case 6:
                    streamer.requestSnapshot();
                    break;
                default:
                    Log.warn(TAG, "unknown action " + action);
                    break;
            }
        } catch (IllegalStateException e) {
            Log.error(TAG, "action " + action + " failed", e);
        }
    }
}
