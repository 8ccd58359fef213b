package com.veldano.streaming;

/**
 * Protocols that a stream configuration can name.
 */
public enum R5StreamProtocol {
	RTSP
}
