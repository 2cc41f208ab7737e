package com.wm.app.b2b.server;

/**
 * Stand-in for the Integration Server's invocation state, which the host supplies: one current
 * state per thread, holding the session and user that services run as.
 */
public class InvokeState {
	private static final ThreadLocal<InvokeState> current = new ThreadLocal<InvokeState>();
	private Session session;
	private User user;

	public static InvokeState getCurrentState() {
		return current.get();
	}

	public static void setCurrentState(InvokeState state) {
		current.set(state);
	}

	public static void setCurrentUser(User user) {
		current.get().user = user;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
