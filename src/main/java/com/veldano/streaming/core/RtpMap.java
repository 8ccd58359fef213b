package com.veldano.streaming.core;

public class RtpMap {
	public String payloadType;
	public String clockRate;
	public String encodingName;
	public String channels;
}
