/*
 * Polls the native video send buffer once a second and lowers the encoder bitrate of an
 * RtmpStreamer as the buffer fills, raising it again as the buffer drains. start builds a Timer
 * whose task runs adjustBitrate every intervalMs, and stop cancels that timer. adjustBitrate keeps
 * the last usage percentage, so setBitrate runs only when usage moves into another band. It also
 * counts consecutive high ticks to choose between reporting a stalled send and passing on the
 * native connect status.
 */
package com.telmebex.streamer;

import com.telmebex.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdaptiveBitrateController {
	
    private static final String TAG = "TrafficObserver";
	
	private final long intervalMs = 1000;
    private Timer timer;
    private TimerTask task;
    private int sampleCount;
    private int settleCount;
    private int holdCount;
    private AtomicBoolean started;
    private AtomicInteger runCount;
    private RtmpStreamer session;
    private static AdaptiveBitrateController instance=null;
    /**
     * Usage from the previous tick; it starts at 0, so the first tick above 10% always sets a
     * bitrate.
     */
    private int lastUsage;
    private int highUsageTicks;

    public AdaptiveBitrateController(RtmpStreamer s) {
    	settleCount = 0;
    	holdCount = 0;
        started = new AtomicBoolean(false);
        session=null;
        lastUsage=0;
        highUsageTicks=0;
        session=s;
    }
    
    /**
     * Later calls return the first instance and ignore s.
     */
    public static AdaptiveBitrateController getInstance(RtmpStreamer s) {
		if (instance==null) {
			instance=new AdaptiveBitrateController(s);
		}
		return instance;
	}

    public void start() {
        runCount = new AtomicInteger(1);
        sampleCount = 0;
        settleCount = 0;
        holdCount = 0;
        timer = new Timer();
        task = new TimerTask() {
            boolean flag = false;

            @Override
            public void run() {
            	adjustBitrate();
            }
        };
        if (timer != null && task != null) {
            timer.schedule(task, 0, intervalMs);
            started.set(true);
        }
    }

    public void stop() {
        if (started.get()) {
        	timer.cancel();
        }
    }
    
    private void adjustBitrate() {
    	int[] buffer=FfmpegNdk.getVideoBufferUse();
    	// Whole-number percentage: 35 of 50 gives 70, which lands in the 400 band because the top
    	// band needs more than 70.
    	int usage=buffer[0]*100/buffer[1];
    	if (session==null) {
    		return; // when there is no rtmp session
    	}
    	if (usage>70) {
    		if (lastUsage<=70) {
    			Log.info("streamer_rtmpout", "set encoder bitrate "+300+". "+lastUsage+" -> "+usage);
    			session.setBitrate(300);
    		}
    		highUsageTicks++;
    	} else if (usage>50) {
    		// Each band sets its bitrate only on entry from above or below: 45 then 55 sets 400,
    		// and a following 60 does nothing.
    		if (lastUsage<=50 || lastUsage>70) {
    			Log.info("streamer_rtmpout", "set encoder bitrate "+400+". "+lastUsage+" -> "+usage);
    			session.setBitrate(400);
    		}
    		highUsageTicks=0;
    	} else if (usage > 30) {
    		if (lastUsage<=30 || lastUsage>50) {
    			Log.info("streamer_rtmpout", "set encoder bitrate "+500+". "+lastUsage+" -> "+usage);
    			session.setBitrate(500);
    		}
    		highUsageTicks=0;
    	} else if (usage > 10) {
    		if (lastUsage<=10 || lastUsage>30) {
    			Log.info("streamer_rtmpout", "set encoder bitrate "+600+". "+lastUsage+" -> "+usage);
    			session.setBitrate(600);
    		}
    		highUsageTicks=0;
    	} else {
    		highUsageTicks=0;
    	}
    	lastUsage=usage;
    	// buffer use stayed above 70% for more than 30 ticks
    	if (highUsageTicks>30) {
    		session.notifySendStalled();
    	} else { // otherwise report the connection status
    		session.onConnectStatus(FfmpegNdk.getConnectStatus());
    	}
    }

    public void flushPending() {
        if (started.get()) {
        }
    }

    public int getRunCount() {
        return runCount.get();
    }

}
