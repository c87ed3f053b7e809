/*
 * Holds a ShortBuffer of audio samples with their count and timestamp; the constructor keeps the
 * buffer reference it is given.
 */
package com.telmebex.streamer.model;

import java.nio.ShortBuffer;

public class AudioFrame {
    public ShortBuffer samples;
    public int sampleCount;
    public long pts;
     
    public AudioFrame(ShortBuffer samples, int sampleCount, long pts) {
        this.samples = samples;
        this.sampleCount = sampleCount;
        this.pts = pts;
    }
}
