package com.telmebex.streamer;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the streamers by index, so the index carried in a StreamerService intent finds its
 * streamer.
 */
public class StreamerManager {

    private static StreamerManager instance = null;

    private final Map<Integer, RtmpStreamer> streamers = new HashMap<Integer, RtmpStreamer>();
    private int nextIndex = 0;

    public static synchronized StreamerManager getInstance() {
        if (instance == null) {
            instance = new StreamerManager();
        }
        return instance;
    }

    /**
     * Each new streamer gets the next free index.
     */
    public synchronized RtmpStreamer create() {
        RtmpStreamer streamer = new RtmpStreamer();
        streamer.setStreamerIndex(nextIndex);
        streamers.put(nextIndex, streamer);
        nextIndex++;
        return streamer;
    }

    /**
     * Returns null for an index that was never given or was already removed.
     */
    public synchronized RtmpStreamer getStreamer(int index) {
        return streamers.get(index);
    }

    /**
     * Called once a streamer stopped for good; later service actions for it find nothing.
     */
    public void release(int index) {
        removeStreamer(index);
    }

    public synchronized void removeStreamer(int index) {
        streamers.remove(index);
    }
}
