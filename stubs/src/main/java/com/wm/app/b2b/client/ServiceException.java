package com.wm.app.b2b.client;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the Integration Server's client-side service exception, which the host supplies.
 */
public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public String getErrorDump() {
		StringWriter dump = new StringWriter();
		printStackTrace(new PrintWriter(dump));
		return dump.toString();
	}
}
