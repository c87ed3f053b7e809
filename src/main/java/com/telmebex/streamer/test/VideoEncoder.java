/*
 * Encodes raw frames to H.264 either with an Android MediaCodec or, when useHardware is false,
 * through native FfmpegNdk calls, and hands the packets to the native send queue for the session.
 * setFrameSize must come first, since it sets the encode size and allocates scaledFrame and the
 * header buffer. encodeFrame runs on the caller's thread. It either scales a frame into
 * scaledFrame and queues it into the codec, whose output a VideoWorker thread drains, or has one
 * native call scale and encode it and enqueues the result itself. setBitrate reaches the native
 * encoder at once; for the codec it raises a flag, and the next hardware encodeFrame restarts the
 * codec while the worker waits. stop clears running and wakes the worker; finish joins it and
 * frees the codec and buffers.
 */
package com.telmebex.streamer.test;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.telmebex.streamer.FfmpegNdk;
import com.telmebex.streamer.RtmpStreamer;
import com.telmebex.util.Log;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEncoder {

	private static final String TAG = "VideoEncoder";
	private static final String MIME_TYPE = "video/avc";

	private MediaCodec codec;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	/* runtime thread */
	volatile private boolean running;
	private Thread worker;
	private int frameRate;
	private int bitrateKbps;
	private int keyFrameInterval;
	/**
	 * Serves both as the flag for a pending codec bitrate change and as the monitor that keeps the
	 * worker and reconfigure from using the codec at once.
	 */
	private AtomicBoolean bitrateChanging;
	/**
	 * In kbit/s; reconfigure multiplies by 1000, so 400 becomes 400000 bit/s.
	 */
	private int newBitrate;
	/* video size */
	private int width;
	private int height;
	/* scaled frame and SPS/PPS cache */
	private byte[] scaledFrame;
	private byte[] spsPpsBuffer;
	private int spsPpsLength;
	/**
	 * Pending pts values of the software path, oldest first.
	 */
	private ArrayList<Long> timestamps;
	private long firstPts;
	private long lastPts;
	/* flags of extra work */
	private boolean headersSent = false;
	/**
	 * Set with headersSent on the first software encode and never reset, so headers are fetched
	 * and sent once per object.
	 */
	private boolean spsPpsFetched = false;

	private int srcWidth;
	private int srcHeight;
	private int rotatedWidth;
	private int rotatedHeight;

	private boolean useHardware = false;
	private int colorFormat;
	private int rotation;

	private RtmpStreamer session = null;
	private long frameCount = 0;

	public VideoEncoder(RtmpStreamer session, int srcWidth, int srcHeight,
			int rotatedWidth, int rotatedHeight, int outputFps,
			int outputKbps, int keyFrameInterval, boolean useHardware,
			int desiredColorFormat) {
		this.session = session;
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
		this.rotatedWidth = rotatedWidth;
		this.rotatedHeight = rotatedHeight;
		this.frameRate = outputFps;
		this.bitrateKbps = outputKbps;
		this.keyFrameInterval = keyFrameInterval;
		this.bitrateChanging = new AtomicBoolean(false);
		this.useHardware = useHardware;
		this.colorFormat = desiredColorFormat;
		this.timestamps = new ArrayList<Long>();
		this.firstPts = 0;
		this.lastPts = 0;
	}

	/**
	 * Sets the output frame size and allocates the frame buffers.
	 * 
	 * @param dstW
	 * @param dstH
	 */
	public void setFrameSize(int dstW, int dstH) {
		this.width = dstW;
		this.height = dstH;
		// Both buffers hold 1.5 bytes per pixel: 1280x720 gives 1382400 bytes.
		scaledFrame = new byte[width * height * 3 / 2];
		spsPpsBuffer = new byte[width * height * 3 / 2];
	}

	public long getLastPts() {
		return lastPts;
	}

	public long getFrameCount() {
		return this.frameCount;
	}

	/**
	 * The native encoder takes the new rate and fps at once; for the codec only the flag is
	 * raised, the next encodeFrameHardware applies it, and fps is not used.
	 */
	public void setBitrate(int newBitrate, int fps) {
		this.newBitrate = newBitrate;
		bitrateChanging.set(true);
		Log.info("BitrateDebug", "Setting new bitrate" + newBitrate
				+ ", fps = " + fps);
		if (!useHardware) {
			FfmpegNdk.updateVideoBitrate(newBitrate, fps);
		}
	}

	/**
	 * Runs on the encodeFrame caller thread. The worker uses the codec only under the
	 * bitrateChanging monitor, so the restart holds it too. Buffer arrays must be fetched again
	 * after the restart. The flag is cleared and notified under the monitor so the worker wakes.
	 */
	private void reconfigure() {
		synchronized (bitrateChanging) {
			// Reuses the format built by initEncoder, so only the bit rate differs.
			format.setInteger(MediaFormat.KEY_BIT_RATE, newBitrate * 1000);
			codec.flush();
			codec.stop();
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
			bitrateChanging.set(false);
			bitrateChanging.notify(); // notify encoder thread to continue
		}
	}

	/**
	 * initEncoder runs before running is set and before the worker starts, so the worker finds the
	 * codec ready; only the hardware path has a worker.
	 */
	public void start() {
		frameCount = 0;
		initEncoder();
		running = true;
		if (useHardware) { // start our own encoder worker
			worker = new Thread(new VideoWorker(), "MCS: video");
			worker.start();
		}
	}

	public void stop() {
		running = false;
		// Wakes a worker waiting out a bitrate change; it leaves the wait with running false,
		// makes one last dequeue and exits.
		synchronized (bitrateChanging) {
			bitrateChanging.notify();
		}
	}

	/**
	 * waits for the encoder worker, releases the codec and frees the frame buffers
	 */
	public void finish() throws InterruptedException {
		// finish needs stop first, or the join waits on a worker that is still looping; the
		// software path only drops buffers.
		if (useHardware) {
			if (worker.isAlive()) {
				worker.join();
			}
			releaseCodec();
		}
		if (null != scaledFrame) {
			scaledFrame = null;
		}
		if (null != spsPpsBuffer) {
			spsPpsBuffer = null;
		}
		if (null != timestamps) {
			timestamps.clear();
			timestamps = null;
		}
	}

	public void setRotatedSize(int w, int h) {
		this.rotatedWidth = w;
		this.rotatedHeight = h;
	}

	public void setSourceSize(int w, int h) {
		this.srcWidth = w;
		this.srcHeight = h;
	}

	private MediaFormat format;

	/**
	 * format is kept for reconfigure; a negative result from the native init is only logged.
	 */
	private void initEncoder() {
		if (useHardware) {
			try {
				codec = MediaCodec.createEncoderByType(MIME_TYPE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
			codec.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		} else {
			if (0 > FfmpegNdk.initH264Encoder(width, height, bitrateKbps, frameRate,
					keyFrameInterval)) {
				Log.info("StreamDebug", "Init encoder failed");
			}
		}
	}

	private void releaseCodec() {
		if (codec != null) {
			codec.flush();
			codec.stop();
			codec.release();
			codec = null;
		}
	}

	private class VideoWorker implements Runnable {

		private boolean probeDone = false;

		@Override
		public void run() {
			Thread.currentThread().setName("VideoWorker");
			try {
				boolean waiting;
				int outIndex;
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				while (running) {
					// Keeps the worker off the codec while reconfigure stops and restarts it: the
					// codec is used only under the monitor, and a pending change is waited out there
					// until reconfigure or stop ends it.
					synchronized (bitrateChanging) {
						while (running && bitrateChanging.get()) {
							try {
								bitrateChanging.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// A zero timeout returns at once; the 10 ms sleep below is outside the
						// monitor, so reconfigure can take the monitor while the worker is idle.
						outIndex = codec.dequeueOutputBuffer(info, 0);
						if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							waiting = false;
						} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							outputBuffers = codec.getOutputBuffers();
							waiting = true;
						} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							waiting = true;
						} else if (outIndex < 0) {
							waiting = true;
						} else {
							waiting = true;
							outputBuffers[outIndex].position(info.offset);
							outputBuffers[outIndex].limit(info.offset + info.size);
							// Only the first output buffer goes to setVideoProbeData, with the
							// configured kbit/s and size, and it is never queued as a frame.
							if (!probeDone) {
								probeDone = true;
								FfmpegNdk.setVideoProbeData(
										outputBuffers[outIndex],
										info.offset, info.size, bitrateKbps, width, height);
								if (session != null) {
									session.onVideoPacket();
								}
							} else if (session != null && session.isStreamingActive()) {
								// Later packets are queued with codec flags and pts in ms only
								// while streaming; otherwise they are released unsent.
								FfmpegNdk.enqueuePacket(outputBuffers[outIndex], 
										outputBuffers[outIndex].remaining(), 0, 
										info.flags, info.presentationTimeUs / 1000);
								FfmpegNdk.incFrameCounter();
							}
							codec.releaseOutputBuffer(outIndex, false);
						}
					}
					// sleep only when no output was available
					if (!waiting) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			} catch (IllegalStateException e1) {
				// the worker stops on codec failures
			} catch (BufferUnderflowException e2) {
				// the worker stops on buffer failures
			}
		}
	}

	public void setRotation(int r) {
		this.rotation = r;
	}

	int inputIndex;

	int inputOffset;
	int bufferRemaining;
	int chunkSize;
	int bytesRemaining;
	int waitCount = 0;

	private void encodeFrameHardware(byte[] frame, long pts, boolean rotated)
			throws InterruptedException {
		// A pending bitrate change is applied here, on the feeding thread, before any input is
		// queued.
		if (bitrateChanging.get()) {
			reconfigure();
		}
		waitCount = 0;
		// Waits up to six 100 ms sleeps, about 600 ms, for start before dropping the frame.
		while (!running) {
			Thread.sleep(100);
			waitCount++;
			if (waitCount > 5) {
				return;
			}
		}
		// With a null frame the last contents of scaledFrame are encoded again.
		if (frame != null) {
			int ret;
			// Rotated frames are read at the rotated size and others at the source size; either
			// way the output is width x height in scaledFrame.
			if (rotated) {
				ret = FfmpegNdk.scaleAndRotateFrameOnly(frame, rotatedWidth,
						rotatedHeight, 1, scaledFrame, width, height, 1,
						rotated ? 0 : 1);
			} else {
				ret = FfmpegNdk.scaleAndRotateFrameOnly(frame, srcWidth,
						srcHeight, 1, scaledFrame, width, height, 1,
						rotated ? 0 : 1);
			}
			if (ret <= 0) {
				Log.info("ScaleDebug", "raw video data resize failed");
				return;
			}
		}
		// A frame of width*height*3/2 bytes is queued whole, so the loop ends after one successful
		// queue.
		bytesRemaining = scaledFrame.length;
		while (running && bytesRemaining > 0) {
			inore: while (true) {
				inputIndex = codec.dequeueInputBuffer(1000);
				if (inputIndex >= 0) {
					break inore;
				} else if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				}
				if (!running) {
					return;
				}
				Thread.sleep(100);
			}
			inputBuffers[inputIndex].clear();
			inputOffset = inputBuffers[inputIndex].position();
			bufferRemaining = inputBuffers[inputIndex].remaining();
			chunkSize = Math.min(bufferRemaining, bytesRemaining);
			if (chunkSize < bytesRemaining) {
				// the input buffer cannot hold a whole frame: queue it empty and retry
				codec.queueInputBuffer(inputIndex, inputOffset, 0, 0, 0);
				Thread.sleep(10);
				// The continue retries with a new input buffer until one holds the whole frame.
				continue;
			} else {
				inputBuffers[inputIndex].put(scaledFrame, 0,
						scaledFrame.length);
			}
			codec.queueInputBuffer(inputIndex, inputOffset, chunkSize,
					pts, 0);
			bytesRemaining -= chunkSize;
		}
	}

	private void encodeFrameSoftware(byte[] frame, long pts, boolean rotated)
				throws InterruptedException {
		waitCount = 0;
		while (!running) {
			Thread.sleep(100);
			waitCount++;
			if (waitCount > 5) {
				return;
			}
		}
		// The headers are read once from the native encoder and sent as probe data before the
		// first frame.
		if (!spsPpsFetched) {
			spsPpsLength = FfmpegNdk.getSPSandPPS(spsPpsBuffer);
			spsPpsFetched = true;
		}
		if (!headersSent) {
			headersSent = true;
			FfmpegNdk.setVideoProbeDataRawBuffer(spsPpsBuffer, 0,
					spsPpsLength, bitrateKbps, width, height);
			if (session != null) {
				session.onVideoPacket();
			}
		}
		if (frame != null) {
			if (firstPts == 0) {
				firstPts = pts;
			}
			// Each frame adds its pts, and each sent packet takes the oldest. While not streaming
			// nothing is sent, and the pts is dropped again.
			timestamps.add(pts);
			// Any nonzero rotation is passed as 1.
			int rotateValue = rotation == 0 ? 0 : 1;
			int result = FfmpegNdk.scaleAndRotateFrame(frame,
					rotated ? rotatedWidth : srcWidth, rotated ? rotatedHeight
							: srcHeight, rotateValue, scaledFrame, width,
					height, 0, rotated ? 0 : 1, pts);
			if (result <= 0) {
				Log.error("StreamDebug", "raw video data resize failed");
				return;
			}
			// Byte 4 follows a four-byte start code, so 00 00 00 01 65 gives keyFlag 1.
			int keyFlag;
			// NAL type 0x65 marks a key frame
			if ((0xff & scaledFrame[4]) == 0x65) {
				keyFlag = 1;
			} else {
				keyFlag = 0;
			}
			if (session != null && session.isStreamingActive()) {
				// Takes the oldest pending pts; with streaming on throughout, the list holds only
				// this frame's pts, so pts 4000 goes out as 4000.
				if (timestamps.size() > 0) {
					lastPts = timestamps.get(0);
					timestamps.remove(0);
				}
				FfmpegNdk.enqueuePacketRawBuffer(scaledFrame, result,
						0, keyFlag, lastPts);
				frameCount++;
			} else {
				timestamps.remove(timestamps.size() - 1);
			}
			return;
		}
	}

	/**
	 * useHardware is fixed at construction, so each object stays on one path.
	 */
	public void encodeFrame(byte[] frame, long pts, boolean rotated)
			throws InterruptedException {
		if (useHardware) {
			encodeFrameHardware(frame, pts, rotated);
		} else {
			encodeFrameSoftware(frame, pts, rotated);
		}
	}

}
