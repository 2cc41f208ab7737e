package com.terracottatech.store.coordination;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Small working replacement for the coordination client, whose server can't be had here: the
 * groups are shared in this JVM, one set per server URI. Each role of a group has at most one
 * holder, and every member's listener hears, on that member's executor, when a role is taken or
 * given up.
 */
public class Coordinator implements Closeable {
	private static final Map<String, Group> groups = new HashMap<String, Group>();

	private static class Group {
		private final List<Coordinator> members = new ArrayList<Coordinator>();
		private final Map<String, Role> roles = new HashMap<String, Role>();
	}

	private final Group group;
	private final String name;
	private final Executor executor;
	private final Listener listener;

	Coordinator(String group, String name, Executor executor, Listener listener) {
		this.name = name;
		this.executor = executor;
		this.listener = listener;
		synchronized (groups) {
			this.group = groups.computeIfAbsent(group, key -> new Group());
			this.group.members.add(this);
		}
	}

	/**
	 * Empty when another member holds the role, or when this member has left the group.
	 */
	public Optional<Role> tryAcquireRole(String role) {
		synchronized (groups) {
			if (!group.members.contains(this) || group.roles.containsKey(role)) {
				return Optional.empty();
			}
			Role held = new Role(this, role);
			group.roles.put(role, held);
			tell(heard -> heard.roleAcquiredBy(role, name));
			return Optional.of(held);
		}
	}

	/**
	 * Gives up this member's roles and leaves the group.
	 */
	@Override
	public void close() throws IOException {
		synchronized (groups) {
			for (Role role : new ArrayList<Role>(group.roles.values())) {
				if (role.holder == this) {
					role.close();
				}
			}
			group.members.remove(this);
		}
	}

	boolean holds(Role role) {
		synchronized (groups) {
			return group.roles.get(role.name) == role;
		}
	}

	void release(Role role) {
		synchronized (groups) {
			if (group.roles.remove(role.name, role)) {
				tell(heard -> heard.roleRelinquishedBy(role.name, name));
			}
		}
	}

	private void tell(Consumer<Listener> event) {
		for (Coordinator member : group.members) {
			if (member.listener != null) {
				member.executor.execute(() -> event.accept(member.listener));
			}
		}
	}
}
