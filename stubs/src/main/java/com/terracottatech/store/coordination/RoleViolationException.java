package com.terracottatech.store.coordination;

/**
 * Part of the small working replacement for the coordination client (see Coordinator): an action
 * was asked of a role that is no longer held.
 */
public class RoleViolationException extends Exception {

	public RoleViolationException(String message) {
		super(message);
	}
}
