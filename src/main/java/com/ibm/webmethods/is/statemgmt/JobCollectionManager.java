/*
 * Keeps one JobCoordinator for each repeat or complex job that the subclass lists through
 * getWmJobs, and registers itself with the shared JobChecker under getRole(). On each check round
 * it first reconciles every collected coordinator through verifyOwnership, then lists the jobs
 * again and adds coordinators for any new ones. A job is added only after its coordinator's aquire
 * call returns. If that call throws, the job is left out and is retried on the next round.
 */
package com.ibm.webmethods.is.statemgmt;

import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class JobCollectionManager <T extends JobCoordinator.Aquirer> implements JobChecker.JobCheckerDelegate {
	protected URI terracottaServer;
	protected String instanceName;
	/**
	 * Iterations in getScheduledJobs, release and checkJobsStatus work on a snapshot, so an add or
	 * clear from another thread does not throw ConcurrentModificationException.
	 */
	private List<JobCoordinator<T>> coordinators = new CopyOnWriteArrayList<JobCoordinator<T>>();

	public JobCollectionManager(String terracottaServer, String instanceName) throws URISyntaxException, ServiceException {
		// Both fields must be set before collectJobs, because a subclass's aquire reads them while
		// the subclass constructor has not run yet.
		this.terracottaServer =  new URI(terracottaServer);
		this.instanceName = instanceName;
		
		collectJobs();
		// The checker keys delegates by role, so a second manager with the same role replaces this
		// one, and this one's later release then leaves the newer manager registered.
		JobChecker.instance.addJobDelegate(getRole(), this);
	}
	
	@Override
	public void finalize() {
		release();
	}

	public List<IData> getScheduledJobs() {
		ArrayList<IData> out = new ArrayList<IData>();
		for(JobCoordinator<T> coordinator : coordinators) {
			out.add(coordinator.getAquirer().toIData());
		}
		return out;
	}
	
	public void release() {
		System.out.println("Releasing collection manager for " + getRole());
		// Unregistering comes first. removeJobDelegate waits for any running check round to
		// finish, so no round touches coordinators while they are being released.
		JobChecker.instance.removeJobDelegate(getRole(), this);
		for(JobCoordinator<T> coordinator : coordinators) {
			try {
				// A failing release is logged, and the remaining coordinators are still released.
				coordinator.release();
			} catch (ServiceException e) {
				ServerAPI.logError(e);
			}
		}
		coordinators.clear();
	}
	
	@Override
	public void checkJobsStatus() {
		// Coordinators added by the collectJobs call below are first verified on the next round.
		for(JobCoordinator<T> coordinator : coordinators) {
			System.out.println("checking if job is still enabled " + instanceName + " for " + coordinator.getId());
			coordinator.verifyOwnership();
		}
		try {
			// If listing fails, it is logged and the existing coordinators stay as they are.
			collectJobs();
		} catch (ServiceException e) {
			e.printStackTrace();
			ServerAPI.logError(e);
		}
	}
	
	private void collectJobs() throws ServiceException {
		List<T> jobs = getWmJobs();
		for(T job : jobs) {
			// Types are compared ignoring case. Any other type is skipped on every round and is
			// never coordinated.
			if(job.getType().equalsIgnoreCase("repeat") || job.getType().equalsIgnoreCase("complex")) {
				if(notYetCollected(job.getId())) {
					try {
						System.out.println("Adding coordinator for " + instanceName + " and job " + job.getId());
						JobCoordinator<T> coordinator = aquire(job);
						coordinators.add(coordinator);
					}
					catch (Exception e) {
						e.printStackTrace();
						ServerAPI.logError(e);
					}
				}
			}
		}
	}
	
	/**
	 * Linear scan by job id, so collecting n jobs compares up to n times per job.
	 */
	private boolean notYetCollected(String oid) {
		boolean found = false;
		for(JobCoordinator<T> coordinator : coordinators) {
			if(coordinator.getId().equals(oid)) {
				found = true;
				break;
			}
		}
		return !found;
	}
	
	public abstract String getRole();
	protected abstract JobCoordinator<T> aquire(T job) throws ServiceException;
	protected abstract List<T> getWmJobs() throws ServiceException;
}
