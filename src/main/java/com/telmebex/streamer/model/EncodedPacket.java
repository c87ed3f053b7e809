package com.telmebex.streamer.model;

public class EncodedPacket {
	
	public byte[] data=null;
	public long pts;
	public boolean rotated;
	
	public EncodedPacket(byte[] data, long pts, boolean rotated) {
		this.data=data; //no copy, just point to the reference of data
		this.pts=pts;
		this.rotated=rotated;
	}
	
	/**
	 * Allocates a zeroed payload of size bytes for the caller to fill.
	 */
	public EncodedPacket(int size, long pts, boolean rotated) {
		this.data=new byte[size];
		this.pts=pts;
		this.rotated=rotated;
	}
	
}
