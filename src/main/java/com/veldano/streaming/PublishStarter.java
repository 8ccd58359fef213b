package com.veldano.streaming;

/**
 * Reaches the stream's protected startPublish for the publisher's connection starter.
 */
public class PublishStarter {

	public static void startPublish(R5Stream stream, String recordType) {
		stream.startPublish(recordType);
	}
}
