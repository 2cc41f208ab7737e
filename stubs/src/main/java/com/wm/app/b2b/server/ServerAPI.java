package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's server API, which the host supplies: errors go to standard
 * error instead of the server's error log.
 */
public class ServerAPI {

	public static void logError(Throwable error) {
		System.err.println("[error log] " + error);
	}
}
