/*
 * Carries a remote call as a method name, a return method name that starts as "void", and a
 * parameter map held by reference, and can flatten that map into one string.
 */
package com.veldano.streaming.event;

import java.util.Iterator;
import java.util.Map;

public class R5RemoteCallContainer {
	private Map parameters = null;
	private String method = null;
	private String returnMethod = "void";

	public R5RemoteCallContainer(String method, String returnMethod,
			Map parameters) {
		this.method = method;
		this.parameters = parameters;
		this.returnMethod = returnMethod;
	}

	public R5RemoteCallContainer(String method, Map parameters) {
		this.method = method;
		this.parameters = parameters;
	}

	public String getMethod() {
		// String.valueOf turns a null method into the text "null" instead of returning null.
		return String.valueOf(method);
	}

	public Map getParameters() {
		return parameters;
	}

	public String getReturnMethod() {
		return String.valueOf(returnMethod);
	}

	public boolean hasParameters() {
		return (parameters != null);
	}

	public boolean hasReturnMethod() {
		// Only the three-argument constructor or the setter can make this false, because the
		// two-argument constructor keeps "void".
		return (returnMethod != null);
	}

	/**
	 * Writes "key=value;" for each entry in the map's iteration order, so {a=1, b=2} gives
	 * "a=1;b=2;". A null map gives null and an empty map gives "".
	 */
	public String serializeParameters() {
		String result = null;
		if (parameters == null) {
			result = null;
		} else {
			StringBuffer buf = new StringBuffer();
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				buf.append(String.valueOf(entry.getKey()));
				buf.append("=");
				buf.append(String.valueOf(entry.getValue()));
				buf.append(";");
			}
			result = buf.toString();
		}
		return result;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	public void setReturnMethod(String returnMethod) {
		this.returnMethod = returnMethod;
	}
}
