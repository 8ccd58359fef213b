package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One media track of a session description, with the interleaved channels it is sent on.
 */
public class SDPTrack {

	public List<String> mediaTypes = new ArrayList<String>();
	public MediaDescription media;
	public RtpMap rtpMap;
	public FmtpAttributes fmtp;
	public List<String> controls = new ArrayList<String>();
	public int rtpChannel;
	public int rtcpChannel;
	/**
	 * The clock rate and channel count that the source really runs at. When set, they replace
	 * those of the rtpmap.
	 */
	public Clock clock = new Clock();

	/**
	 * Joining a session description gives the track its control, numbered by its place there.
	 */
	public void setSessionDescription(SessionDescription sessionDescription) {
		controls.add("trackID=" + sessionDescription.tracks.size());
	}

	/**
	 * The clock rate that the track's RTP timestamps run at.
	 */
	public String clockRate() {
		return (clock.rate != null) ? clock.rate : rtpMap.clockRate;
	}

	/**
	 * The track's lines of the SDP text: m=, rtpmap, fmtp and control.
	 */
	@Override
	public String toString() {
		StringBuilder sdp = new StringBuilder();
		sdp.append("m=").append(media.mediaType).append(" ").append(media.port).append(" ").append(media.protocol).append(" ").append(media.format).append("\r\n");
		if (rtpMap != null) {
			String channels = (clock.channels != null) ? clock.channels : rtpMap.channels;
			sdp.append("a=rtpmap:").append(rtpMap.payloadType).append(" ").append(rtpMap.encodingName).append("/").append(clockRate());
			if (channels != null) {
				sdp.append("/").append(channels);
			}
			sdp.append("\r\n");
		}
		if (fmtp != null && !fmtp.parameters.isEmpty()) {
			sdp.append("a=fmtp:").append(fmtp.payloadType).append(" ");
			String separator = "";
			for (Map.Entry<String, String> parameter : fmtp.parameters.entrySet()) {
				sdp.append(separator).append(parameter.getKey()).append("=").append(parameter.getValue());
				separator = ";";
			}
			sdp.append("\r\n");
		}
		for (String control : controls) {
			sdp.append("a=control:").append(control).append("\r\n");
		}
		return sdp.toString();
	}

	public static class Clock {
		public String rate;
		public String channels;
	}
}
