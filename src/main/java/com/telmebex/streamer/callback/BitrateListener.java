/*
 * Declares one callback that receives an integer bitrate value.
 */
package com.telmebex.streamer.callback;

public interface BitrateListener {

	void onBitrateChanged(int newBitrate);

}
