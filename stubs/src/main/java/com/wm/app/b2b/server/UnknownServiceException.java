package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's exception for a service it does not have, which the host
 * supplies.
 */
public class UnknownServiceException extends ServiceException {

	public UnknownServiceException(String message) {
		super(message);
	}
}
