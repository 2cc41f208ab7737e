package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's user account, which the host supplies.
 */
public class User {
}
