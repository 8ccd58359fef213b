/*
 * Stand-in for com.android.webrtc.audio.MobileAEC, a third-party echo canceller that no registry
 * serves. It has only the members that R5AudioController calls and hands the work on to
 * webrtc-java's AudioProcessing with its echo canceller on, mono, in 10 ms blocks.
 */
package com.android.webrtc.audio;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MobileAEC {

	public enum AggressiveMode {
		MOST_AGGRESSIVE
	}

	private final int sampleRate;
	private final int blockSize;
	private AudioProcessing processing;
	private AudioProcessingStreamConfig streamConfig;

	/**
	 * @param sampleRate in Hz; null for 8000
	 */
	public MobileAEC(Integer sampleRate) {
		this.sampleRate = (sampleRate == null) ? 8000 : sampleRate;
		this.blockSize = this.sampleRate / 100;
	}

	/** The canceller has one mode, so any choice leaves it as it is. */
	public MobileAEC setAecmMode(AggressiveMode mode) {
		return this;
	}

	public synchronized void prepare() {
		processing = new AudioProcessing();
		AudioProcessingConfig config = new AudioProcessingConfig();
		config.echoCanceller.enabled = true;
		processing.applyConfig(config);
		streamConfig = new AudioProcessingStreamConfig(sampleRate, 1);
	}

	/** Takes what the speaker played, the far end that the microphone may echo. */
	public synchronized void farendBuffer(short[] farend, int nrOfSamples) {
		for (int offset = 0; offset + blockSize <= nrOfSamples; offset += blockSize) {
			byte[] block = toBytes(farend, offset);
			processing.processReverseStream(block, streamConfig, streamConfig, new byte[block.length]);
		}
	}

	/** Writes the near end without the far end's echo to out. */
	public synchronized void echoCancellation(short[] nearendNoisy, short[] nearendClean, short[] out, short nrOfSamples, short msInSndCardBuf) {
		for (int offset = 0; offset + blockSize <= nrOfSamples; offset += blockSize) {
			processing.setStreamDelayMs(msInSndCardBuf);
			byte[] cleaned = new byte[blockSize * 2];
			processing.processStream(toBytes(nearendNoisy, offset), streamConfig, streamConfig, cleaned);
			ByteBuffer.wrap(cleaned).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, offset, blockSize);
		}
	}

	public synchronized void close() {
		if (processing != null) {
			processing.dispose();
			processing = null;
		}
	}

	private byte[] toBytes(short[] samples, int offset) {
		byte[] block = new byte[blockSize * 2];
		ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, offset, blockSize);
		return block;
	}
}
