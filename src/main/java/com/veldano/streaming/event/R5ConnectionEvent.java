package com.veldano.streaming.event;

/**
 * The engine's status codes. The message of the latest report is kept on the event.
 */
public enum R5ConnectionEvent {
	CONNECTED(0),
	CLOSE(1),
	DISCONNECTED(2),
	TIMEOUT(3),
	ERROR(4);

	public String message;
	private final int code;

	R5ConnectionEvent(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	/**
	 * Returns null for a code that no event has.
	 */
	public static R5ConnectionEvent getEventFromCode(int code) {
		for (R5ConnectionEvent event : values()) {
			if (event.code == code) {
				return event;
			}
		}
		return null;
	}
}
