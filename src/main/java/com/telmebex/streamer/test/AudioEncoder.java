/*
 * Encodes mono PCM audio to AAC-LC at 16000 bit/s with an Android MediaCodec and hands the packets
 * to native code. initCodec must run before start, because the worker thread started there reads
 * the codec's output at once. encodeSamples runs on the caller's thread and copies samples into
 * input buffers while running is set. stop clears that flag, which ends both the feeding loop and
 * the worker, and waitForWorker then joins the worker and releases the codec. The first output
 * packet goes to the native side as probe data and is reported to the session; later ones are
 * queued with millisecond timestamps only while the session is streaming, and are dropped
 * otherwise.
 */
package com.telmebex.streamer.test;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.telmebex.streamer.FfmpegNdk;
import com.telmebex.streamer.RtmpStreamer;
import com.telmebex.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class AudioEncoder {

	private final static String TAG="AudioEncoder";
	private final static String mimeType="audio/mp4a-latm";
	
	private int sampleRate;
	/**
	 * Shared between the worker and the caller of encodeSamples, hence volatile; start sets it and
	 * stop clears it.
	 */
	volatile private boolean running;
	private Thread worker;
	private MediaCodec codec;
	private ByteBuffer[] inputBuffers;
	int waitCount;
	private ByteBuffer[] outputBuffers;
	/**
	 * Milliseconds of the last packet queued to native code; the probe packet and dropped packets
	 * leave it as is.
	 */
	private long lastPtsMs=0;
	private RtmpStreamer session=null;
	private long packetCount=0;

	public AudioEncoder(RtmpStreamer session, int sampleRate) {
		this.session=session;
		this.sampleRate = sampleRate;
	}
	
	public long getLastPts() {
		return lastPtsMs;
	}
	
	public long getPacketCount() {
		return this.packetCount;
	}
	
	public void start() {
		packetCount=0;
		running = true;
		worker = new Thread(new AudioWorker(), "MCS: audio");
		worker.start();
	}

	public void stop() {
		running = false;
	}
	
	public void waitForWorker() throws InterruptedException {
		if (null!=worker) {
			Log.debug(TAG, "---start method joinAudioWorker-----");
			if (worker.isAlive()) {
				worker.join();
			}
			Log.debug(TAG, "---end method joinAudioWorker-----");
		}
		// Runs after the join, so a started worker is done with the codec before it is released.
		releaseCodec();
	}
	
	public boolean initCodec() {
		try {
			codec = MediaCodec.createEncoderByType(mimeType);
			MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers(); 
			return true;
		} catch (Exception e) {
			Log.error(TAG, "Failed to init aac encoder");
			return false;
		}
	}
	
	private void releaseCodec() {
		if (null!=codec) {
			try {
				codec.stop();
			} catch (Exception e) {
				Log.error(TAG, "failed to stop audio encoder: "+e.getMessage());
			}
			// Release is tried even when stop threw, because each call has its own try.
			try {
				codec.release();
				codec=null;
			} catch (Exception e) {
				Log.error(TAG, "failed to release audio encoder: "+e.getMessage());
			}
			Log.info(TAG, "media codec objects released");
		}
	}

	int inputIndex;
	/**
	 * Waits for a free input buffer, dequeuing with a 1 ms timeout and sleeping 10 ms between
	 * tries, and returns how many 16-bit samples fit in it, e.g. 8192 bytes give 4096; the buffer
	 * is then queued back empty. With no codec it returns 0.
	 */
	public int reserveInputSamples() throws Exception {
		int availableSamples = 0;
		if (null==codec) {
			return availableSamples;
		}
		while (true) {
			inputIndex = codec.dequeueInputBuffer(1000);
			if (inputIndex >= 0) {
				break;
			} else {
				Thread.sleep(10);
			}
		}
		inputBuffers[inputIndex].clear();
		availableSamples = inputBuffers[inputIndex].remaining() / 2;
		codec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
		return availableSamples;
	}

	int bufferPosition, bufferRemaining, chunkSize;
	int bytesQueued;
	int writtenBytes;
	public void encodeSamples(ShortBuffer srcSamples, int sampleCount, long pts)
			throws InterruptedException {
		// Waits for running through up to six 100 ms sleeps, about 600 ms, then returns without
		// encoding.
		waitCount=0;
		while (!running) {
			Thread.sleep(100);
			waitCount++;
			if (waitCount>5) {
				return;
			}
		}
		writtenBytes=0;
		// Two bytes per 16-bit sample: 1024 samples give 2048 bytes.
		int remainingBytes=sampleCount * 2;
		while (running && remainingBytes>0) {
			while (true) {
				inputIndex = codec.dequeueInputBuffer(1000);
				if (inputIndex >= 0) {
					break;
				}
				if (!running) {
					return;
				}
				Thread.sleep(100);
			}
			inputBuffers[inputIndex].clear();
			bufferPosition = inputBuffers[inputIndex].position();
			bufferRemaining = inputBuffers[inputIndex].remaining();
			chunkSize = Math.min(bufferRemaining, remainingBytes);
			// The source window is in samples: with 4096 bytes written and a 2048-byte chunk,
			// position is 2048 and limit 3072.
			srcSamples.position(writtenBytes / 2);
			srcSamples.limit((writtenBytes + chunkSize) / 2);
			inputBuffers[inputIndex].asShortBuffer().put(srcSamples);
			// Every chunk from one call carries the same pts.
			codec.queueInputBuffer(inputIndex, bufferPosition, chunkSize,
					pts, 0);
			remainingBytes -= chunkSize;
			writtenBytes += chunkSize;
		}
	}

	private class AudioWorker implements Runnable {
		/**
		 * Only the first output buffer goes to setAudioProbeData; it is never queued as a packet.
		 */
		private boolean probeDone=false;
		@Override
		public void run() {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			try {
				Log.info(TAG, String.format("AudioWorker: started"));
				boolean waiting;
				while (running) {
					int outIndex = codec.dequeueOutputBuffer(info, 0);
					if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						waiting = false;
					} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						// Output indexes refer to the new array from here on.
						outputBuffers = codec.getOutputBuffers();
						waiting = true;
					} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						Log.info(TAG, String.format("output format changed for audio"));
						waiting = true;
					} else if (outIndex < 0) {
						Log.info(TAG, String.format("unexpected result for audio: %d",
								outIndex));
						waiting = true;
					} else {
						waiting = true;
						// Windowing the buffer to the packet makes remaining() equal its size.
						outputBuffers[outIndex].position(info.offset);
						outputBuffers[outIndex].limit(info.offset + info.size);
						if (!probeDone) {
							probeDone=true;
							FfmpegNdk.setAudioProbeData(outputBuffers[outIndex], info.offset, info.size, 128000);
							if (session!=null) {
								session.onAudioPacket();
							}
						} else if (session!=null && session.isStreamingActive()) {
							// Microseconds to milliseconds: 1500000 us becomes 1500.
							lastPtsMs=info.presentationTimeUs / 1000;
							FfmpegNdk.enqueuePacket(outputBuffers[outIndex], 
									(int)outputBuffers[outIndex].remaining(), 
									1, 0, lastPtsMs);
							packetCount++;
						} 
						// Each dequeued buffer is returned, whether it was probed, queued or
						// dropped.
						codec.releaseOutputBuffer(outIndex, false);
					}
					// sleep only when no output was available
					if (!waiting) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.info(TAG, String.format("mediaCodecWorker interrupted: %s", e));
							break;
						}
					}
				}
				
			} catch (IllegalStateException e1) {
				Log.info(TAG,
						String.format("failure during buffer reading: %s", e1));
				e1.printStackTrace();
			} catch (BufferUnderflowException e2) {
				Log.info(TAG, String.format("buffer underflow while reading: %s", e2));
				e2.printStackTrace();
			}finally {
				Log.info(TAG, String.format("AudioWorker: stopped"));
			}
			Log.debug(TAG, "AudioWorker has finished");
		}
	}
	
}
