package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's runtime exception, which the host supplies.
 */
public class ISRuntimeException extends RuntimeException {

	public ISRuntimeException(Throwable cause) {
		super(cause);
	}
}
