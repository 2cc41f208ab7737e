package com.terracottatech.store.coordination;

/**
 * Part of the small working replacement for the coordination client (see Coordinator): hears, on
 * its member's executor, which member took or gave up a role of the group.
 */
public interface Listener {

	void roleAcquiredBy(String role, String name);

	void roleRelinquishedBy(String role, String name);
}
