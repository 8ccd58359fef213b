package com.veldano.streaming.event;

public interface R5ConnectionListener {

	void onConnectionEvent(R5ConnectionEvent event);
}
