package com.veldano.streaming.core.io.object;

public class AmfNumber {
	public final long value;

	public AmfNumber(long value) {
		this.value = value;
	}
}
