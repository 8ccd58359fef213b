package com.veldano.streaming.media;

import com.veldano.streaming.core.SDPTrack;

/**
 * A source of encoded media for one track of the session description.
 */
public interface IDataSource {

	String getName();

	SDPTrack getSDPTrack();

	void setSDPTrack(SDPTrack track);
}
