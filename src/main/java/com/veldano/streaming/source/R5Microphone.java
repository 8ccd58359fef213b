package com.veldano.streaming.source;

/**
 * The audio source of a publisher. Its frames are recorded and encoded by the audio controller.
 */
public class R5Microphone {

	private int bitRate = 32;

	/**
	 * @return the AAC bit rate in kbit/s
	 */
	public int getBitRate() {
		return bitRate;
	}

	/**
	 * Receives each 20 ms frame of PCM before it is encoded. Subclasses may inspect it.
	 */
	public void processData(byte[] pcm, double streamTime) {
	}
}
