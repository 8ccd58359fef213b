package com.veldano.streaming.source;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.media.IDataSink.PacketData;
import com.veldano.streaming.media.IDataSink.PacketDataGroup;

/**
 * Writes the queued audio and video groups to the stream in time order while the publisher runs.
 * RTP timestamps are in each track's clock: audio at its recorded rate, video at 90 kHz.
 */
class PacketMuxer implements Runnable {

	final R5Publisher publisher;

	PacketMuxer(R5Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void run() {
		while (publisher.doRun && publisher.stream.getStreamMode() == R5Stream.StreamMode.Publish) {
			PacketDataGroup audio = (PacketDataGroup) publisher.audioQueue.peek();
			PacketDataGroup video = (PacketDataGroup) publisher.videoQueue.peek();
			if (audio == null && video == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			PacketDataGroup group;
			if (video == null || (audio != null && audio.timeUS <= video.timeUS)) {
				group = (PacketDataGroup) publisher.audioQueue.poll();
			} else {
				group = (PacketDataGroup) publisher.videoQueue.poll();
			}
			long rtpTime = group.timeUS * Long.parseLong(group.source.getSDPTrack().clockRate()) / 1000000L;
			for (PacketData packet : group.packets) {
				publisher.stream.write(group.source, packet.outData, 0, packet.outData.length, rtpTime, packet.outData.length);
			}
		}
	}
}
