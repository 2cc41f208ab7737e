package com.terracottatech.store.coordination;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Part of the small working replacement for the coordination client (see Coordinator): a role that
 * one member holds until it closes it or leaves the group.
 */
public class Role implements AutoCloseable {
	final Coordinator holder;
	final String name;

	Role(Coordinator holder, String name) {
		this.holder = holder;
		this.name = name;
	}

	/**
	 * Runs the action while the role is held; it fails with ExecutionException when it throws or
	 * runs past the duration.
	 */
	public <T> T execute(Callable<T> action, Duration duration) throws RoleViolationException, ExecutionException {
		if (!holder.holds(this)) {
			throw new RoleViolationException("role " + name + " is no longer held");
		}
		FutureTask<T> task = new FutureTask<T>(action);
		Thread runner = new Thread(task);
		runner.setDaemon(true);
		runner.start();
		try {
			return task.get(duration.toMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException | InterruptedException e) {
			task.cancel(true);
			throw new ExecutionException(e);
		}
	}

	/**
	 * Gives the role up; closing it again does nothing.
	 */
	@Override
	public void close() {
		holder.release(this);
	}
}
