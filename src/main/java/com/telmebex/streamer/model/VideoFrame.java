/*
 * Holds a ByteBuffer of video data with integer flags and a timestamp, keeping the buffer
 * reference as given.
 */
package com.telmebex.streamer.model;

import java.nio.ByteBuffer;

public class VideoFrame {
    public ByteBuffer data;
    public int flags;
    public long pts;

    public VideoFrame(ByteBuffer data, int flags, long pts) {
        this.data = data;
        this.flags = flags;
        this.pts = pts;
    }
}
