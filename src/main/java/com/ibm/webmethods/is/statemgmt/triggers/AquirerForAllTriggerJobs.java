package com.ibm.webmethods.is.statemgmt.triggers;

import com.ibm.webmethods.is.statemgmt.JobChecker;
import com.ibm.webmethods.is.statemgmt.JobCoordinator;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class AquirerForAllTriggerJobs implements JobChecker.JobCheckerDelegate {
	
	
	private final static String SCHEDULER_ID = "com.triggers";
	private URI terracottaServer;
	private String instanceName;
	/**
	 * One coordinator per TriggerAquirer; nothing in this class adds to the list.
	 */
	private   List<JobCoordinator<TriggerAquirer>> coordinators = new ArrayList<JobCoordinator<TriggerAquirer>>();
	
	@Override
	public void checkJobsStatus() {
	}

}
