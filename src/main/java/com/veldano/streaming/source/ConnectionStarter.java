package com.veldano.streaming.source;

import com.veldano.streaming.PublishStarter;
import com.veldano.streaming.R5Stream;

import java.util.UUID;

/**
 * Configures the connection from the publisher's session description, starts publishing and then
 * the mux thread.
 */
class ConnectionStarter implements Runnable {

	final R5Publisher publisher;

	ConnectionStarter(R5Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void run() {
		R5Stream.StreamConfiguration config = new R5Stream.StreamConfiguration(publisher.sessionDescription, publisher.stream);
		publisher.stream.configureConnection(config, UUID.randomUUID().toString());
		PublishStarter.startPublish(publisher.stream, publisher.record_type);
		publisher.startMuxThread();
	}
}
