package com.telmebex.streamer.callback;

/**
 * Receives the new bitrate as its only argument.
 */
public interface BitrateCallback {

	void onBitrateChanged(int newBitrate);

}
