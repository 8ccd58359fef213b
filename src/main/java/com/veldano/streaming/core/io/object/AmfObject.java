package com.veldano.streaming.core.io.object;

public class AmfObject {
	public final int value;

	public AmfObject(int value) {
		this.value = value;
	}
}
