/*
 * Exposes three static services that the server calls with a pipeline. startup reads the
 * coordination server and this instance's name from the environment, then builds one acquirer for
 * scheduled tasks and one for JMS trigger jobs, kept in shared static fields. getScheduledJobs
 * reports the scheduler acquirer's jobs, and shutdown releases both acquirers. startup has to run
 * first, because the other two services do nothing while the fields are null.
 */
package com.ibm.webmethods.is.statemgmt;

import com.ibm.webmethods.is.statemgmt.scheduler.AquirerForAllSchedulers;
import com.ibm.webmethods.is.statemgmt.triggers.AquirerForAllTriggerJobs;
import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The package's Java services, called by the server with the pipeline: startup coordinates this
 * instance's scheduled tasks and JMS triggers with the other instances, shutdown lets them go.
 */
public class StateManagementServices {

	private static String ENV_VAR_TERRACOTTA_SERVER = "WM_STATE_TERRACOTTA_SERVER";
	private static String ENV_VAR_INSTANCE_NAME = "WM_STATE_INSTANCE_NAME";

	private static AquirerForAllSchedulers schedulers;
	private static AquirerForAllTriggerJobs triggers;

	public static void startup(IData pipeline) throws ServiceException {
		String terracottaServer = System.getenv(ENV_VAR_TERRACOTTA_SERVER);
		String instanceName = System.getenv(ENV_VAR_INSTANCE_NAME);
		// Both variables are required. With either one unset, the fields stay null and
		// coordination is off.
		if(terracottaServer == null || instanceName == null) {
			System.out.println(">>>>>>>>>>>>> No value set for " + ENV_VAR_TERRACOTTA_SERVER + " or " + ENV_VAR_INSTANCE_NAME + " : Will not coordinate schedulers and triggers");
			return;
		}
		try {
			schedulers = new AquirerForAllSchedulers(terracottaServer, instanceName);
			triggers = new AquirerForAllTriggerJobs(terracottaServer, instanceName);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	public static void getScheduledJobs(IData pipeline) {
		// The jobs go into the pipeline as an IData array under scheduledJobs. Nothing is put
		// there unless startup built the acquirer.
		if(schedulers != null)
			new IDataMap(pipeline).put("scheduledJobs", schedulers.getScheduledJobs().toArray(new IData[0]));
	}

	public static void shutdown(IData pipeline) {
		if(schedulers != null)
			schedulers.release();
		if(triggers != null)
			triggers.release();
	}
}
