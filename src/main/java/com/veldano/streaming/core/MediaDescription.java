package com.veldano.streaming.core;

/**
 * The m= line of a track. Its format is the track's RTP payload type.
 */
public class MediaDescription {
	public String payloadType;
	public String mediaType;
	public String port;
	public String protocol;
	public String format;
}
