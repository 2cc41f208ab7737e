package com.terracottatech.store.coordination;

import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Part of the small working replacement for the coordination client (see Coordinator): builds a
 * member of a group on a coordination server.
 */
public class ClusteredCoordinator {

	public static Builder coordinator(URI server, String group, String memberName, Executor executor) {
		return new Builder(server + " " + group, memberName, executor);
	}

	public static class Builder {
		private final String group;
		private final String memberName;
		private final Executor executor;
		private Listener listener;

		private Builder(String group, String memberName, Executor executor) {
			this.group = group;
			this.memberName = memberName;
			this.executor = executor;
		}

		public Builder withListener(Listener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * The groups are held in this JVM, so joining one cannot time out.
		 */
		public Builder withConnectionTimeout(long timeout, TimeUnit unit) {
			return this;
		}

		public Coordinator build() {
			return new Coordinator(group, memberName, executor, listener);
		}
	}
}
