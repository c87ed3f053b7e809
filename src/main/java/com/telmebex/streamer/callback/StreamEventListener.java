package com.telmebex.streamer.callback;

/**
 * Receives the streamer's events, one of RtmpStreamer's EVENT_ codes, as its only argument.
 */
public interface StreamEventListener {

	void onEvent(int event);

}
