package com.veldano.streaming.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class FmtpAttributes {
	public String payloadType;
	/** Kept in insertion order. */
	public Map<String, String> parameters = new LinkedHashMap<String, String>();
}
