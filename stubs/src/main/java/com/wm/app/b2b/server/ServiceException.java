package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's service exception, which the host supplies.
 */
public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
