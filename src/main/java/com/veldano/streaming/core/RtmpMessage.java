package com.veldano.streaming.core;

import com.veldano.streaming.core.io.object.AmfNumber;
import com.veldano.streaming.core.io.object.AmfObject;

import java.nio.ByteBuffer;

/**
 * An RTP packet (RFC 3550): the fixed 12-byte header and its payload.
 */
public class RtmpMessage {
	public int csrcCount;
	public boolean padding;
	public boolean extension;
	public boolean marker;
	public AmfNumber payloadType;
	public int profile;
	public AmfObject sequence;
	public AmfNumber source;
	/** The synchronization source, in hex. */
	public String sourceId;
	public AmfNumber timestamp;
	public byte[] payload;

	/**
	 * Returns a buffer whose array is exactly the header and the payload.
	 */
	public ByteBuffer toBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length);
		buffer.put((byte) (0x80 | (padding ? 0x20 : 0) | (extension ? 0x10 : 0) | (csrcCount & 0x0F)));
		buffer.put((byte) ((marker ? 0x80 : 0) | ((int) payloadType.value & 0x7F)));
		buffer.putShort((short) sequence.value);
		buffer.putInt((int) timestamp.value);
		buffer.putInt((int) Long.parseLong(sourceId, 16));
		buffer.put(payload);
		return buffer;
	}
}
