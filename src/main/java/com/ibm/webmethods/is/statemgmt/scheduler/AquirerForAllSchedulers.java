/*
 * Scheduler version of the collection manager. It lists user tasks through the server's schedule
 * list service, wraps each task as a SchedulerAquirer, and gives each task its own coordinator,
 * with a group named after the aquirer's name and all of them under the scheduler role.
 */
package com.ibm.webmethods.is.statemgmt.scheduler;

import com.ibm.webmethods.is.statemgmt.JobCollectionManager;
import com.ibm.webmethods.is.statemgmt.JobCoordinator;
import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class AquirerForAllSchedulers extends JobCollectionManager<SchedulerAquirer> {

	public AquirerForAllSchedulers(String terracottaServer, String instanceName) throws URISyntaxException, ServiceException {
		super(terracottaServer, instanceName);
	}
	
	@Override
	public String getRole() {
		return SchedulerKeys.ROLE;
	}
	
	@Override
	protected JobCoordinator<SchedulerAquirer> aquire(SchedulerAquirer job) throws ServiceException {
		// The group is the numbered name, such as "cleanup_2" for a task named cleanup at position
		// 2.
		JobCoordinator<SchedulerAquirer> coordinator = new JobCoordinator<SchedulerAquirer>(this.terracottaServer, job.getName(), this.instanceName, job);
		// The boolean result is ignored, so a job whose role was not won is still collected and
		// stays disabled locally.
		coordinator.aquire();
		return coordinator;
	}
	
	@Override
	protected List<SchedulerAquirer> getWmJobs() throws ServiceException {
    	try {
    		ArrayList<SchedulerAquirer> scheduledJobs = new ArrayList<SchedulerAquirer>();
			IDataMap output = new IDataMap(SchedulerAquirer.invokeService(SchedulerKeys.SVC_PATH, SchedulerKeys.LIST_SVC, IDataFactory.create()));
			IData[] tasks = output.getAsIDataArray(SchedulerKeys.SCHEDULER_LIST_TASKS);
			IData[] extTasks = output.getAsIDataArray(SchedulerKeys.SCHEDULER_LIST_EXTTASKS);

			// seq counts across both arrays. With two tasks and one extTask, the aquirers get 0, 1
			// and 2.
			int seq = 0;
			// A missing array is skipped rather than treated as an error.
			if(tasks != null) {
				for(IData t : tasks) {
					IDataMap task = new IDataMap(t);
					scheduledJobs.add(new SchedulerAquirer(seq++,task));
				}
			}
			if(extTasks != null) {
				for(IData t : extTasks) {
					IDataMap task = new IDataMap(t);
					scheduledJobs.add(new SchedulerAquirer(seq++,task));
				}
			}
			return scheduledJobs;
			
		} catch (Exception e) {
			// Any failure, including service errors, is wrapped so that collectJobs sees one
			// ServiceException type.
			throw new ServiceException(e);
		}
	}
}
