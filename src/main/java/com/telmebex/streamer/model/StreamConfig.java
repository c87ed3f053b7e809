/*
 * Public, mutable holder for a stream's video size, frame rate, name, URL, start time, duration
 * and a float ratio, each taken as is from the constructor.
 */
package com.telmebex.streamer.model;

public class StreamConfig {

	public long startTime;
	public int width; //video width
	public int height;// video height
	public int fps;
	public long duration;
	public String name;
	public String url;
	public float ratio;
	
	public StreamConfig(int w, int h, int fps, String name, String url, long startTS, long length, float btr) {
		this.width=w;
		this.height=h;
		this.fps=fps;
		this.name=name;
		this.url=url;
		this.startTime=startTS;
		this.duration=length;
		this.ratio=btr;
	}
	
}
