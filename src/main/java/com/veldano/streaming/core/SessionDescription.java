package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session description (RFC 4566) of a published stream: its session attributes and its tracks.
 */
public class SessionDescription {

	public List<SDPTrack> tracks = new ArrayList<SDPTrack>();
	private Map<String, String> attributes = new HashMap<String, String>();
	private int payloadType = 96;

	/**
	 * Dynamic payload types are handed out in order, starting at 96.
	 */
	public int nextPayloadType() {
		return payloadType++;
	}

	/**
	 * The media's format is its payload type, as in the m= line.
	 */
	public void addMediaDescription(MediaDescription media) {
		media.format = media.payloadType;
	}

	/**
	 * Each track writes its own rtpmap line, so the session keeps none of its own.
	 */
	public void addRtpMap(RtpMap rtpMap) {
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n");
		sdp.append("o=- 0 0 IN IP4 0.0.0.0\r\n");
		sdp.append("s=-\r\n");
		sdp.append("c=IN IP4 0.0.0.0\r\n");
		sdp.append("t=0 0\r\n");
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			sdp.append("a=").append(attribute.getKey()).append(":").append(attribute.getValue()).append("\r\n");
		}
		for (SDPTrack track : tracks) {
			sdp.append(track.toString());
		}
		return sdp.toString();
	}
}
