package com.ibm.webmethods.is.statemgmt.scheduler;

import com.ibm.webmethods.is.statemgmt.ListenerCoordinator;
import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to all scheduled jobs
 */
public class AquirerForAllScheduledJobs implements Runnable {

	private URI terracottaServer;
	private String instanceName;
	private long checkInterval;
	private Thread runner;
	private volatile boolean stopped = false;
	private List<ListenerCoordinator<SchedulerAquirer>> coordinators;

	public AquirerForAllScheduledJobs(final String terracottaServer, final String instanceName, final long checkInterval) throws URISyntaxException, ServiceException {
		this.coordinators = new CopyOnWriteArrayList<>();
		this.terracottaServer = new URI(terracottaServer);
		this.instanceName = instanceName;

		// With checkInterval of zero or less no monitoring thread runs, and jobs are collected
		// only once, below.
		if(checkInterval > 0) {
			System.out.println(">>>>>>>>>>>>> Setting up thread to check for scheduled jobs every " + checkInterval + "ms");
			this.checkInterval = checkInterval;
			runner = new Thread(this);
			runner.start();
		}

		addScheduledJobs();
	}


	/**
	 * DON'T RELY ON FINALIZE() BEING CALLED! It may never happen so you should manually call Terracotta clients .release() if necessary
	 *
	 * DO NOT RELY ON THIS MECHANISM FOR GRACEFULLY TIDYING THINGS UP!
	 */
	@Override
	public void finalize() {
		release();
	}

	public List<IData> getScheduledJobs() {

		ArrayList<IData> out = new ArrayList<>();
		for(ListenerCoordinator<SchedulerAquirer> l: coordinators) {
			out.add(l.getAquirer().toIData());
		}

		return out;
	}

	/**
	 * MUST call to tidy up. Manually call this if possible as finalize() may not be reliable
	 */
	public synchronized void release() {

		// The loop reads this flag only at the top of each pass, so the runner ends after its
		// current sleep and pass finish; a pass after release adds no coordinators.
		stopped = true;
		for(ListenerCoordinator<SchedulerAquirer> c: coordinators) {
			try {
				c.release();
			} catch (ServiceException e) {
				ServerAPI.logError(e);
			}
		}
		coordinators.clear();
	}


	private ListenerCoordinator<SchedulerAquirer> aquire(int seq, Map<String,Object> job) throws ServiceException {

		// seq restarts at 0 on every addScheduledJobs pass. For example, a first pass gives a_0
		// and b_1, and a later pass adding job c gives c_0.
		String name = (String) job.get(SchedulerKeys.SCHEDULER_NAME) + "_" + seq;
		String oid = (String) job.get(SchedulerKeys.SCHEDULER_ID);
		System.out.println("Scheduling '" + name + "' with id " + oid);

		ListenerCoordinator<SchedulerAquirer> l = new ListenerCoordinator<>(terracottaServer, name, instanceName,
				new SchedulerAquirer(seq, job));
		// The coordinator is kept whether or not the role was won, so its listener can take the
		// role later.
		l.aquire();
		return l;
	}

	/**
	 * Thread for monitoring if the schedule check needs to be swung to on this instance
	 */
	@Override
	public void run() {

		// Sleeps first, so the first check comes checkInterval ms after start. An interrupt ends
		// the loop.
		while(!stopped) {
			try {
				Thread.sleep(checkInterval);
				System.out.println(">>>>>>>>>>>>> Thread for checking Scheduled Jobs");

				/** TODO: only do this for jobs scheduled in the server's startup list. Nice to have only for "repeat" scheduler type, the others are only run once anyway */
				for(ListenerCoordinator<SchedulerAquirer> l: coordinators) {
					System.out.println("checking is still enabled for " + instanceName + " for " + l.getId());
					l.verifyOwnership();
				}

				// Look for new schedules
				try {
					addScheduledJobs();
				} catch (ServiceException e) {
					e.printStackTrace();
					ServerAPI.logError(e);
				}
			} catch (InterruptedException e) {
				stopped = true;
			}
		}
	}

	private synchronized void addScheduledJobs() throws ServiceException {
		if(stopped)
			return;

		/* Get current scheduled jobs */
		List<IData> jobs = getSchedulerList();
		int i=0;
		for(IData job: jobs) {
			Map<String, Object> jobProperties = new IDataMap(job);

			String type = (String) jobProperties.get(SchedulerKeys.SCHEDULER_TYPE);
			// Only repeating and complex tasks are coordinated. Other task types are skipped.
			if((type.equalsIgnoreCase(SchedulerKeys.SCHEDULER_REPEAT_TYPE) || type.equalsIgnoreCase(SchedulerKeys.SCHEDULER_COMPLEX_TYPE))
				&& notYetCollected((String) jobProperties.get(SchedulerKeys.SCHEDULER_ID))) {

				try {
					System.out.println("Adding coordinator for " + instanceName + " for " + jobProperties.get(SchedulerKeys.SCHEDULER_ID));
					// i++ is evaluated before aquire runs, so a job that fails still uses up a
					// sequence number. The failure is logged and the remaining jobs are still
					// added.
					coordinators.add(aquire(i++, jobProperties));
				} catch (Exception e) {
					e.printStackTrace();
					ServerAPI.logError(e);
				}
			}
		}
	}

	/**
	 * Compares the oid with each coordinator's getId().
	 */
	private boolean notYetCollected(String oid) {

		boolean found = false;
		for(ListenerCoordinator<SchedulerAquirer> l: coordinators) {
			if(l.getId().equals(oid)) {
				found = true;
				break;
			}
		}

		return !found;
	}

	/**
	 * Collects both the regular and the extended user scheduled tasks
	 */
	private static List<IData> getSchedulerList() throws ServiceException {

		ArrayList<IData> scheduledJobs = new ArrayList<IData>();

		try {
			IDataMap output = new IDataMap(SchedulerAquirer.invokeService(SchedulerKeys.SVC_PATH, SchedulerKeys.LIST_SVC, IDataFactory.create()));

			IData[] tasks = output.getAsIDataArray(SchedulerKeys.SCHEDULER_LIST_TASKS);
			IData[] extTasks = output.getAsIDataArray(SchedulerKeys.SCHEDULER_LIST_EXTTASKS);
			if (tasks != null) {
				for (IData t : tasks) {
					scheduledJobs.add(t);
				}
			}

			if (extTasks != null) {
				for (IData t : extTasks) {
					scheduledJobs.add(t);
				}
			}
			return scheduledJobs;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
