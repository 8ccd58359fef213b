package com.veldano.streaming.core.io.object;

public class AmfEncoder {

	/**
	 * The number that a value, such as a media format, stands for.
	 */
	public static AmfNumber forValue(Object value) {
		return new AmfNumber(Long.parseLong(String.valueOf(value).trim()));
	}
}
