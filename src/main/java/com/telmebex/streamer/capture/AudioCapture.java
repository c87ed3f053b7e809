package com.telmebex.streamer.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telmebex.streamer.test.AudioEncoder;

import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages audio recording
 */
public class AudioCapture {

	/**
	 * The audio source buffer size
	 */
	private int bufferSize;

	/**
	 * The audio record instance
	 */
	private AudioRecord recorder;

	/**
	 * The audio data
	 */
	private ShortBuffer sampleBuffer;

	/**
	 * An array of data
	 */
	private short[] shortBuffer;

	/**
	 * The recording start time, in microseconds
	 */
	private long startTimeUs;

	/**
	 * The number of samples returned in a read() call
	 */
	private int readCount;

	/**
	 * The audio sample rate
	 */
	private int sampleRate;
	
	/**
	 * One shared instance, created on the first getInstance call.
	 */
	private static AudioCapture instance = null;

	/**
	 * Creates a new instance of AudioCapture.
	 */
	private AudioCapture() {

	}
	

	public static AudioCapture getInstance(){
		if (instance == null){
			instance = new AudioCapture();
		}
		return instance;
	}

	/**
	 * Configures the audio source.
	 * 
	 * @param targetSampleRate The sample rate, in Samples per second
	 */
	public void configure(int targetSampleRate) {
		// getMinBufferSize returns a byte count, and the same number sizes the short array and
		// each read. An unsupported rate returns a negative error code, and the array allocation
		// below then throws.
		bufferSize = AudioRecord.getMinBufferSize(targetSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, targetSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		shortBuffer = new short[bufferSize];
		sampleBuffer = ShortBuffer.wrap(shortBuffer);
		sampleRate = targetSampleRate;
	}

	/**
	 * Starts recording.
	 */
	public void start() {
		recorder.startRecording();
		// Start time in microseconds from the millisecond clock, e.g. 1,500 ms gives 1,500,000 µs.
		startTimeUs = System.currentTimeMillis() * 1000;
	}

	/**
	 * The recording indicator
	 */
	private AtomicBoolean recording = new AtomicBoolean(false);

	/**
	 * The audio muted indicator
	 */
	private AtomicBoolean muted = new AtomicBoolean(false);

	/**
	 * The number of samples recorded, in presentation time in Micro seconds
	 */
	private AtomicLong presentationTimeUs = new AtomicLong();

	/**
	 * Reads audio until recording is stopped.
	 * 
	 * @param encoder The audio encoder
	 */
	public void capture(AudioEncoder encoder) {
		// Loops on the caller's thread until stopCapture clears the flag from another thread. The
		// atomic makes that change visible here.
		recording.set(true);
		long sampleCount = 0;
		try {
			while (recording.get()) {
				readCount = recorder.read(shortBuffer, 0, bufferSize);
				if (readCount > 0) {
					sampleCount += readCount;
					// Time comes from the running sample total, not the clock: 44,100 samples at
					// 44,100 Hz give 1,000,000 µs. sampleCount is a long, so the product does not
					// overflow int.
					presentationTimeUs.set((1000000 * sampleCount) / sampleRate);
					// Muting zeroes only the samples just read, so time keeps advancing through
					// silence instead of leaving a gap.
					if (muted.get()) {
						for (int i = 0; i < readCount; i++) {
							shortBuffer[i] = 0;
						}
					}
					sampleBuffer.clear();
					encoder.encodeSamples(sampleBuffer, readCount, presentationTimeUs.get());
				}
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops recording.
	 */
	public void stopCapture() {
		recording.set(false);
	}

	/**
	 * Releases resources associated with the audio source.
	 */
	public void release() {
		// The null check lets release run twice. configure must run again before the next start.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}
}
