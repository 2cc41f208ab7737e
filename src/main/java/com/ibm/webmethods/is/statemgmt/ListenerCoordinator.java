package com.ibm.webmethods.is.statemgmt;

import com.terracottatech.store.coordination.ClusteredCoordinator;
import com.terracottatech.store.coordination.Coordinator;
import com.terracottatech.store.coordination.Listener;
import com.terracottatech.store.coordination.Role;
import com.terracottatech.store.coordination.RoleViolationException;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Can be extended to perform custom actions based on when the coordination group role restricted actions can be carried out.
 * Carries out basic functionality like joining a coordination group and releasing the role.
 *
 * @param <T> the implementation of the {@link Aquirer} interface and class responsible for performing custom actions
 */
public class ListenerCoordinator<T extends ListenerCoordinator.Aquirer> {

	private URI terracottaServer;
	private String group;
	private String instanceName;
	private T aquirer;
	private Listener listener;
	private Role role;
	private Coordinator coordinator;
	private ExecutorService executor;

	public ListenerCoordinator(URI terracottaServer, String group, String instanceName, T aquirer) {
		this.terracottaServer = terracottaServer;
		this.group = group;
		this.instanceName = instanceName;
		this.aquirer = aquirer;
	}

	/**
	 * Id of the coordination, used to ensure only 1 coordination group per group per instance
	 */
	public String getId() {
		return aquirer.getId();
	}

	public boolean aquire() throws ServiceException {

		// One-thread pool handed to the coordinator builder.
		executor = Executors.newFixedThreadPool(1, r -> new Thread(r));
		try {

			// Reacts only to other instances: when another instance takes the role, this one drops
			// its own. When another gives it up, this one tries to take it. Events carrying this
			// instanceName are ignored.
			listener = new Listener() {

				@Override
				public void roleAcquiredBy(String role, String name) {
					System.out.println("roleAcquiredBy " + role + ", " + name);
					if (!name.equals(instanceName)) {
						System.out.println(">>>>>>>>>>>>>>>>>>> out " + role);

						// TODO: is this ok if the role is not held? Does it throw an exception? will it never be called if the role is not held?
						releaseRole();
					}
				}

				@Override
				public void roleRelinquishedBy(String role, String name) {
					System.out.println("roleRelinquishedBy " + role + ", " + name);
					if (!name.equals(instanceName)) {
						System.out.println(">>>>>>>>>>>>>>>>>>> in " + role);

						tryToAquireRole(coordinator);
					}
				}
			};

			System.out.println("Connecting to " + terracottaServer + " for " + group + " and instance " + instanceName);
			// The listener must already be assigned here so withListener receives it rather than
			// null.
			coordinator =
				ClusteredCoordinator
				.coordinator(terracottaServer, group, instanceName, executor)
				.withListener(listener)
				.withConnectionTimeout(2500, TimeUnit.MILLISECONDS)
				.build();

			System.out.println("wtf");

			tryToAquireRole(coordinator);

		} catch (Exception e) {
			e.printStackTrace();
			executor.shutdown();
			throw new ServiceException(e);
		}

		// True while a role granted by tryAcquireRole is held; false when enable() then failed and
		// the role was released.
		return role != null;
	}

	public T getAquirer() {
		return aquirer;
	}

	@Override
	public void finalize() {
		try {
			System.out.println("flook");
			release();
		} catch (ServiceException e) {
			System.out.println("ploop " + e.getErrorDump());
		}
	}

	/**
	 * Releases the role before closing the coordinator. The coordinator is null if aquire never
	 * reached build().
	 */
	public void release() throws ServiceException {

		try {
			releaseRole();

			System.out.println("leaving coordination group '" + group + "' instance " + instanceName);
			if (coordinator != null) coordinator.close();
			if (executor != null) executor.shutdown();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * False when this instance holds no role.
	 */
	public synchronized boolean releaseRole() {
		if(role != null) {
			System.out.println("releasing ownership in coordination group '" + group + "' instance " + instanceName);
			role.close();
			role = null;
			return true;
		}
		return false;
	}

	/**
	 * Make sure the state of whether something is enabled aligns with the ownership.
	 * We don't further check the state externally held and rely on local memory only
	 */
	public boolean verifyOwnership() {

		final boolean isOwner = aquirer.isOwner();
		final boolean isEnabledNow = aquirer.checkIsEnabled();
		boolean didChange = false;

		// Enabled without the role: disable locally. Holding the role while disabled: give the
		// role up so another instance can take it.
		if(isEnabledNow && !isOwner) {
			System.out.println("was enabled but must disabling as we are not the owner");
			aquirer.disable();
			didChange = true;
		} else if(!isEnabledNow && isOwner) {
			System.out.println("was enabled, but now disabled so must release ownership");
			releaseRole();
			didChange = true;
		}

		return didChange;
	}

	private void tryToAquireRole(Coordinator coordinator) {
		// Empty when another instance holds the role. Nothing changes then, and the role field
		// keeps its previous value.
		Optional<Role> optionalRole = coordinator.tryAcquireRole(aquirer.getRole());
		System.out.println("attemptig to capture ownership in coordination group '" + group + "' instance " + instanceName);

		optionalRole.ifPresent(role -> {
			// We have acquired the role

			this.role = role;
			// enable() runs under the role with a 10 second limit. A false result or an exception
			// releases the role. Exceptions are logged, not rethrown.
			try {
				// Execute actions while we hold the role
				if (role.execute(() -> {
					// Here we perform the actions that are restricted to the one instance in the group
					System.out.println("********** captured ownership in coordination group '" + group + "' instance " + instanceName);
					return aquirer.enable();
				}, Duration.ofSeconds(10))) {
					// TODO: update this instance's state as mirror image of the cluster
				} else {
					System.out.println("********** failed to aquire ownership in coordination group '" + group + "' instance " + instanceName);
					releaseRole();

				}

			} catch (RoleViolationException | ExecutionException e) {

				ServerAPI.logError(new ServiceException("Failed to aquire role in coordination group '" + group + "' instance " + instanceName + "due to error " + e.getLocalizedMessage()));
				releaseRole();
			}
		});
	}

	/**
	 * getId() is the key used to avoid a second coordinator for the same job. getRole() names the
	 * role requested in the group.
	 */
	public interface Aquirer {

		String getId();
		String getRole();
		boolean isOwner();
		boolean checkIsEnabled();

		Boolean enable();
		void disable();

		IData toIData();
	}
}
