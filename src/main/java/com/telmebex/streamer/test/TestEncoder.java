/*
 * Runs a list of raw frames through an H.264 MediaCodec at 1 Mbit/s and 25 fps, and pushes each
 * encoded packet into the native test queue. The constructor configures and starts the codec and
 * runTest releases it at the end, so each run needs a new object. runTest appends a noise frame,
 * pads each frame to the encoder size, feeds it and drains output, then removes the noise frame
 * before it returns.
 */
package com.telmebex.streamer.test;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.telmebex.streamer.EncoderProbe;
import com.telmebex.streamer.FfmpegNdk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

public class TestEncoder {
	
	private static final String TAG = "TestEncoder";
	
	private MediaCodec codec;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private int width;
	private int height;
	
	public TestEncoder(int width, int height, int colorFormat) {
		try {
			codec = MediaCodec.createEncoderByType("video/avc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.width = width;
		this.height = height;
		MediaFormat format = MediaFormat.createVideoFormat("video/avc",
				width, height);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);  
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
	}
	
	/**
	 * Blocks until an input buffer frees up, using a 1 ms dequeue timeout and 10 ms sleeps, then
	 * queues the whole padded frame at the given pts.
	 */
	private void feedFrame(byte[] frame, long pts) {
		byte[] enlarged=EncoderProbe.padImage(frame, width, height);
		while (true) {
			int inputIndex = codec.dequeueInputBuffer(1000);
			if (inputIndex >= 0) {
				inputBuffers[inputIndex].clear();
				inputBuffers[inputIndex].put(enlarged);
				codec.queueInputBuffer(inputIndex, 0, enlarged.length, pts, 0);
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Spins without sleeping until one encoded buffer comes out, sends it with its flags to the
	 * native test queue and releases it; status codes only loop again.
	 */
	private void drainOutput() {
		MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
		boolean done=false;
		while (!done) {
            int outIndex = codec.dequeueOutputBuffer(info, 0);
			if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				continue;
			} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = codec.getOutputBuffers();
				continue;
			} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				continue;
			} else if (outIndex < 0) {
				continue;
			}
			outputBuffers[outIndex].position(info.offset);
			outputBuffers[outIndex].limit(info.offset + info.size);
			FfmpegNdk.enqueueTestPacket(outputBuffers[outIndex], outputBuffers[outIndex].remaining(), 
					0, info.flags);
			codec.releaseOutputBuffer(outIndex, false);
			done=true;
		}
	}
	
	public void runTest(List<byte[]> frames) {
		addNoiseFrame(frames);
		int frameIndex=0;
		boolean first=true;
		for (byte[] frame:frames) {
			frame=EncoderProbe.padImage(frame, width, height);
			// pts in microseconds, 40000 apart at 25 fps: frame 3 gets 120000.
			feedFrame(frame, frameIndex*40000);
			frameIndex++;
			// After the first frame two packets are drained, and after each later frame one.
			if (first) {
				drainOutput();
				first=false;
			}
			drainOutput();
		}
		releaseCodec();
		// Takes off the noise frame appended at the start; the padded copies went only to the loop
		// variable, so the other entries are untouched.
		frames.remove(frames.size()-1);
	}
	
	private void releaseCodec() {
		codec.stop();
		codec.release();
	}
	
	private void addNoiseFrame(List<byte[]> frames) {
		// 1.5 bytes per pixel, as in 4:2:0 layouts: 640x480 gives 460800 bytes.
		int size=width*height*3/2;
		int copySize=4096;
		byte[] noise=new byte[size];
		Random random=new Random();
		for (int i=0;i<size;i++) {
			// Only the first 4096 bytes are random; the rest stays zero.
			if (i<copySize) {
				noise[i]=(byte)random.nextInt();
			} else {
				noise[i]=0;
			}
		}
		frames.add(noise);
	}

}
