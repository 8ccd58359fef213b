package com.veldano.streaming.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the encoded media of the sources and hears when their codecs are ready.
 */
public interface IDataSink {

	void audioCodecReady();

	void videoCodecReady();

	void cameraReady();

	boolean networkIsReady();

	void write(PacketDataGroup group);

	/**
	 * The RTP-ready payloads of one encoded frame.
	 */
	class PacketDataGroup {
		public IDataSource source;
		public long timeUS;
		public List<PacketData> packets = new ArrayList<PacketData>();

		public boolean isKeyFrame() {
			for (PacketData packet : packets) {
				if (packet.keyFrame) {
					return true;
				}
			}
			return false;
		}
	}

	class PacketData {
		public byte[] outData;
		public boolean keyFrame;
	}
}
