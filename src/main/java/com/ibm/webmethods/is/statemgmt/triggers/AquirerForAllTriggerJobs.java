/*
 * Keeps one JobCoordinator for each trigger that the list service reports, built from the
 * coordination server URI, the trigger's numbered name, this instance's name and a TriggerAquirer.
 * The constructor collects the triggers, calling aquire on each new coordinator, and then
 * registers this object with JobChecker under a fixed delegate id. Each checkJobsStatus call
 * verifies ownership on the known coordinators and then adds triggers that have appeared since.
 * release unregisters the delegate, releases every coordinator and empties the list that all these
 * calls share.
 */
package com.ibm.webmethods.is.statemgmt.triggers;

import static com.ibm.webmethods.is.statemgmt.triggers.TriggerKeys.*;

import com.ibm.webmethods.is.statemgmt.JobChecker;
import com.ibm.webmethods.is.statemgmt.JobCoordinator;
import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class AquirerForAllTriggerJobs implements JobChecker.JobCheckerDelegate {
	
	
	private final static String DELEGATE_ID = "com.triggers";
	private URI terracottaServer;
	private String instanceName;
	/**
	 * One coordinator per TriggerAquirer; the constructor and each check round add the triggers
	 * not yet collected.
	 */
	private   List<JobCoordinator<TriggerAquirer>> coordinators = new ArrayList<JobCoordinator<TriggerAquirer>>();
	
	/**
	 * A bad server string fails here as a URISyntaxException, and a failing list call throws from
	 * collectJobs, in both cases before the object is registered with JobChecker.
	 */
	public AquirerForAllTriggerJobs(String terracottaServer, String instanceName) throws URISyntaxException, ServiceException {
		this.terracottaServer = new URI(terracottaServer);
		this.instanceName = instanceName;
		collectJobs();
		JobChecker.instance.addJobDelegate(DELEGATE_ID, this);
	}
	
	@Override
	public void checkJobsStatus() {
		for(JobCoordinator<TriggerAquirer> coordinator : coordinators) {
			System.out.println("checking if trigger is still enabled " + instanceName + " for " + coordinator.getId());
			coordinator.verifyOwnership();
		}
		// A failed collection is only logged, so the existing coordinators are kept and the next
		// checkJobsStatus call tries again.
		try {
			collectJobs();
		} catch (ServiceException e) {
			ServerAPI.logError(e);
		}
	}
	
	public void release() {
		System.out.println("Releasing trigger jobs for " + instanceName);
		JobChecker.instance.removeJobDelegate(DELEGATE_ID, this);
		for(JobCoordinator<TriggerAquirer> coordinator : coordinators) {
			// Each coordinator's ServiceException is logged and the loop goes on, so one failed
			// release does not stop the rest.
			try {
				coordinator.release();
			} catch (ServiceException e) {
				ServerAPI.logError(e);
			}
		}
		// With the list empty, a later collectJobs call would build and acquire a new coordinator
		// for every listed trigger.
		coordinators.clear();
	}
	
	/**
	 * The group of each trigger is its aquirer's name: the trigger name with its list position.
	 */
	private void collectJobs() throws ServiceException {
		IData[] triggers;
		try {
			triggers = new IDataMap(TriggerAquirer.invokeService(LIST_PATH, LIST_SVC, IDataFactory.create())).getAsIDataArray(LIST_SVC_RESULT);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		// seq counts every listed trigger, known ones included, so the suffix is the 0-based list
		// position: the third entry named "orders" gives "orders_2".
		int seq = 0;
		for(IData t : triggers) {
			TriggerAquirer trigger = new TriggerAquirer(seq++, new IDataMap(t));
			// Duplicates are judged by the oid id, not by the numbered name.
			if(coordinators.stream().noneMatch(coordinator -> coordinator.getId().equals(trigger.getId()))) {
				System.out.println("Adding coordinator for " + instanceName + " and trigger " + trigger.getId());
				JobCoordinator<TriggerAquirer> coordinator = new JobCoordinator<TriggerAquirer>(terracottaServer, trigger.getName(), instanceName, trigger);
				coordinator.aquire();
				coordinators.add(coordinator);
			}
		}
	}
}
