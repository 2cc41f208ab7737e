package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's user manager, which the host supplies: every name is a
 * user.
 */
public class UserManager {

	public static User getUser(String name) {
		return new User();
	}
}
