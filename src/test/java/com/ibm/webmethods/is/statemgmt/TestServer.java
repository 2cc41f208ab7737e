package com.ibm.webmethods.is.statemgmt;

import static org.junit.jupiter.api.Assertions.fail;

import com.softwareag.util.IDataMap;
import com.terracottatech.store.coordination.ClusteredCoordinator;
import com.terracottatech.store.coordination.Coordinator;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;

/**
 * The parts the tests play beside the package: the administrator's service calls on the stand-in
 * server, and a second instance joining the coordination groups. Each test ends with the package's
 * shutdown.
 */
abstract class TestServer {
	static final long INTERVAL = Long.parseLong(System.getenv("WM_STATE_CHECKER_INTERVAL"));
	private static final List<Coordinator> otherInstances = new ArrayList<Coordinator>();

	static IData call(String ns, String svc, String oid) throws Exception {
		IDataMap input = new IDataMap();
		input.put("oid", oid);
		return Service.doInvoke(ns, svc, input.getIData());
	}

	/**
	 * The task entries in the order the package numbers them: tasks, then extTasks.
	 */
	static List<IData> tasks() throws Exception {
		IDataMap list = new IDataMap(call("wm.server.schedule", "getUserTaskList", null));
		List<IData> tasks = new ArrayList<IData>(Arrays.asList(list.getAsIDataArray("tasks")));
		tasks.addAll(Arrays.asList(list.getAsIDataArray("extTasks")));
		return tasks;
	}

	static List<IData> triggers() throws Exception {
		return Arrays.asList(new IDataMap(call("wm.server.jms", "getTriggerReportWithGroupings", null)).getAsIDataArray("triggerDataList"));
	}

	static IData find(List<IData> entries, String oid) {
		for (IData entry : entries) {
			if (entry.get("oid").equals(oid)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The package's coordination group of an entry: its name and its place in the list.
	 */
	static String group(List<IData> entries, String oid) {
		IData entry = find(entries, oid);
		return entry.get("name") + "_" + entries.indexOf(entry);
	}

	static Coordinator otherInstance(String group) {
		Coordinator other = ClusteredCoordinator.coordinator(URI.create(System.getenv("WM_STATE_TERRACOTTA_SERVER")), group, "instance2", Runnable::run).build();
		otherInstances.add(other);
		return other;
	}

	@AfterEach
	void shutdown() throws IOException {
		StateManagementServices.shutdown(IDataFactory.create());
		for (Coordinator other : otherInstances) {
			other.close();
		}
		otherInstances.clear();
	}

	/**
	 * Waits up to 20 check rounds for the condition.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (long waited = 0; !condition.call(); waited += 20) {
			if (waited > 20 * INTERVAL) {
				fail("condition not met after " + waited + "ms");
			}
			Thread.sleep(20);
		}
	}
}
