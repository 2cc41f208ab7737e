package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's user session, which the host supplies.
 */
public class Session {

	public Session(String name) {
	}
}
