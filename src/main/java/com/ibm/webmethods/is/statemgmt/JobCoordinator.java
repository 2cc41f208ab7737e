/*
 * Binds one job, the Aquirer, to a role inside a clustered coordination group named by group, with
 * this server joining as instanceName. aquire builds the coordinator with a one-thread executor
 * and a listener, then tries for the role. The job is disabled before every attempt and enabled
 * only while the role is held. The listener reacts to other members: when another member takes the
 * role, this member releases its own, and when another member gives it up, this member tries
 * again. verifyOwnership reconciles the job's local state with ownership, and release closes role,
 * coordinator and executor in that order.
 */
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

public class JobCoordinator <T extends JobCoordinator.Aquirer> {
	private URI terracottaServer;
	private String group;
	private String instanceName;
	private T aquirer;
	private Listener listener;
	/**
	 * Non-null only while this member holds the role. It is set in tryToAquireRole and cleared
	 * only in releaseRole.
	 */
	private Role role;
	private Coordinator coordinator;
	private ExecutorService executor;

	public interface Aquirer {
		public String getId();
		public String getName();
		public String getType();
		public String getRole();
		public boolean isOwner();
		public boolean isEnabled();
		public boolean recheckSourceForIsEnabled();
		public Boolean enable();
		public void disable();
		public IData toIData();
	}
	
	public JobCoordinator(URI terracottaServer, String group, String instanceName, T aquirer) {
		this.terracottaServer = terracottaServer;
		this.group = group;
		this.instanceName = instanceName;
		this.aquirer = aquirer;
	}
	
	public String getId() {
		return aquirer.getId();
	}
	
	public boolean aquire() throws ServiceException {
		
		// A new one-thread pool is created on each aquire call and handed to the coordinator
		// builder. It is shut down if building fails, or later in release.
		executor = Executors.newFixedThreadPool(1, Thread::new);

		try {		
			listener = new Listener() {
				@Override
				public void roleAcquiredBy(String role, String name) {
					// Events caused by this member's own instanceName are ignored, so this member
					// never releases a role it just took.
					if(!name.equals(instanceName)) {
						System.out.println("role acquired by someone else, must release " + role + ", " + name);
						releaseRole();
					}
				}
				@Override
				public void roleRelinquishedBy(String role, String name) {
					if(!name.equals(instanceName)) {
						System.out.println("role relinquished by someone else, need to try and aquire " + role + ", " + name);
						// Reads the coordinator field when the event arrives, not when the
						// listener is created; the field is assigned after this block.
						tryToAquireRole(coordinator);
					}
				}
			};
	
			System.out.println("Connecting to " + terracottaServer + " for " + group + " and instance " + instanceName);

			// If the connection is not made within 2500 ms, or building fails, the catch below
			// shuts the executor and wraps the error in a ServiceException.
			coordinator = ClusteredCoordinator.coordinator(terracottaServer, group, instanceName, executor)
					.withListener(listener)
                    .withConnectionTimeout(2500L, TimeUnit.MILLISECONDS)                    
                    .build();
	
			 System.out.println("connection established!");
			
			tryToAquireRole(coordinator);
			
		} catch(Exception e) {
			e.printStackTrace();
			executor.shutdown();
			throw new ServiceException(e);
		}
		
		// role is null unless tryAcquireRole returned a role that is still held.
		if(role != null)
			return true;
		
		// False means another member holds the role or enable failed. The coordinator stays open,
		// so a later relinquish event can still win the role.
		return false;
	}
	
	public T getAquirer() {
		return aquirer;
	}
	
	@Override
	public void finalize() {
        try {
    		System.out.println("Release Job Coordinator for " + getId());
			release();
		} catch (ServiceException e) {
			e.printStackTrace();
			ServerAPI.logError(e);
		}
	}
	
	public void release() throws ServiceException {
		try {
			System.out.println("releasing ownership for '" + group + "' instance " + instanceName);
			releaseRole();
			System.out.println("leaving coordination group '" + group + "' instance " + instanceName);
			// The coordinator and executor are null if aquire was never called.
			if(coordinator != null)
				coordinator.close();
			if(executor != null)
				executor.shutdown();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Returns false when no role is held.
	 */
	public synchronized boolean releaseRole() {
		// The role is set to null after close, so a second call returns false and does nothing.
		if(role != null) {
			System.out.println("releasing ownership in coordination group '" + group + "' instance " + instanceName);
			role.close();
			role = null;
			return true;
		}
		return false;
	}

	/**
	 * isOwner is read before the recheck, because the recheck can clear the flag. For example, if
	 * this member owned the job and the source now shows it disabled, recheck returns false and
	 * clears the flag, while the earlier value is still true, so the role is released. If the job
	 * is enabled at the source but this member is not the owner, it is suspended instead.
	 */
	public boolean verifyOwnership() {
		boolean isOwner = aquirer.isOwner();
		boolean isEnabledNow = aquirer.recheckSourceForIsEnabled();
		boolean didChange=false;
		if(isEnabledNow && !isOwner) {
			// local job is enabled but we are not the owner - disable it
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!! is enabled but must disabling as we are not the owner " + group + "' instance " + instanceName);
			aquirer.disable();
			didChange=true;
		}
		else if(!isEnabledNow && isOwner) {
			// job has been disabled while we owned it - release this role
			System.out.println("!!!!!!!!!!!!!!!!!! is disabled and we were owner, must release ownership so another pod can take over" + group + "' instance " + instanceName);
			releaseRole();
			didChange=true;
		}
		return didChange;
	}
	
	private void tryToAquireRole(Coordinator coordinator) {
		
		// Returns an empty Optional when another member already holds the role. The role name
		// comes from the aquirer, so jobs of one kind share a role name and are told apart only by
		// group.
		Optional<Role> optionalRole = coordinator.tryAcquireRole(aquirer.getRole());
		System.out.println("attempting to capture ownership in coordination group '" + group + "' instance " + instanceName);
		// Disabling first, whether or not the role is won, means the job runs only after the
		// enable call made while holding the role.
		if(aquirer.isEnabled())
			aquirer.disable();
		optionalRole.ifPresent(role -> {
			this.role = role;
			try {
				// Enable runs under the role with a 10 second limit. A false result gives the role
				// back so that another member can take it.
				Boolean ownRole = role.execute(() -> {
						System.out.println("********** captured ownership in coordination group '" + group + "' instance " + instanceName);
						return aquirer.enable();
					}, Duration.ofSeconds(10));	
				if(!ownRole) {
					System.out.println("********** failed to aquire ownership in coordination group '" + group + "' instance " + instanceName);
					releaseRole();								
				}
			} catch (RoleViolationException | ExecutionException e) {
				// A role violation or execution failure is logged and the role is given up.
				ServerAPI.logError(new ServiceException("Failed to aquire role in coordination group '" + group + "' instance " + instanceName + "due to error " + e.getLocalizedMessage()));
				releaseRole();
			}
        });
	}
}
