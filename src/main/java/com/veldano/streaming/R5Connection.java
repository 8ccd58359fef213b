package com.veldano.streaming;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5RemoteCallContainer;

/**
 * Holds a stream's configuration. The stream that is built on it sets itself as {@link #stream}.
 */
public class R5Connection {

	public R5Stream stream;
	private R5Configuration configuration;

	public R5Connection(R5Configuration configuration) {
		this.configuration = configuration;
	}

	public R5Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Sends a remote call over the stream. Its result reaches the stream's client.
	 */
	public void call(R5RemoteCallContainer container) {
		stream.send(container);
	}
}
