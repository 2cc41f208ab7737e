package com.wm.app.b2b.server;

import com.ibm.webmethods.is.statemgmt.StateManagementServices;
import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Example that plays the server's part with the stand-in: an administrator's tasks and triggers,
 * then the package's startup, one check round and shutdown, printing the states on the way.
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		Service.addTask("nightlyReport", "repeat");
		Service.addTask("monthEnd", "complex");
		Service.addTask("migration", "once");
		Service.addTrigger("orders");
		Service.addTrigger("invoices");

		StateManagementServices.startup(IDataFactory.create());
		IData pipeline = IDataFactory.create();
		StateManagementServices.getScheduledJobs(pipeline);
		for (IData job : new IDataMap(pipeline).getAsIDataArray("scheduledJobs")) {
			System.out.println("scheduled job: " + job);
		}
		printStates();

		String interval = System.getenv("WM_STATE_CHECKER_INTERVAL");
		if (interval != null) {
			Thread.sleep(Long.parseLong(interval) + 500);
		}
		StateManagementServices.shutdown(IDataFactory.create());
		printStates();
		System.exit(0);
	}

	private static void printStates() throws ServiceException {
		IDataMap tasks = new IDataMap(Service.doInvoke("wm.server.schedule", "getUserTaskList", IDataFactory.create()));
		for (String list : new String[] {"tasks", "extTasks"}) {
			for (IData task : tasks.getAsIDataArray(list)) {
				System.out.println("task " + task.get("name") + " (" + task.get("type") + "): " + task.get("execState"));
			}
		}
		IDataMap triggers = new IDataMap(Service.doInvoke("wm.server.jms", "getTriggerReportWithGroupings", IDataFactory.create()));
		for (IData trigger : triggers.getAsIDataArray("triggerDataList")) {
			System.out.println("trigger " + trigger.get("name") + ": enabled " + trigger.get("enabled"));
		}
	}
}
