package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the Integration Server's service API, which the host supplies. doInvoke serves, over
 * in-memory tables of scheduled tasks and JMS triggers, the server services that this package
 * calls; addTask and addTrigger create entries as an administrator would.
 */
public class Service {
	private static final Map<String, IData> tasks = new LinkedHashMap<String, IData>();
	private static final Map<String, IData> triggers = new LinkedHashMap<String, IData>();
	private static int lastOid = 0;

	/**
	 * A new task is "ready"; a "complex" task is listed under extTasks, every other type under
	 * tasks.
	 */
	public static synchronized String addTask(String name, String type) {
		IData task = entry(tasks, name);
		task.put("type", type);
		task.put("execState", "ready");
		return (String) task.get("oid");
	}

	/**
	 * A new trigger is enabled.
	 */
	public static synchronized String addTrigger(String name) {
		IData trigger = entry(triggers, name);
		trigger.put("enabled", "true");
		return (String) trigger.get("oid");
	}

	public static Session getSession() {
		InvokeState state = InvokeState.getCurrentState();
		return state == null ? null : state.getSession();
	}

	public static synchronized IData doInvoke(String ns, String svc, IData input) throws ServiceException {
		IData output = IDataFactory.create();
		Object oid = input.get("oid");
		switch (ns + ":" + svc) {
		case "wm.server.schedule:getUserTaskList":
			output.put("tasks", list(tasks, task -> !"complex".equals(task.get("type"))));
			output.put("extTasks", list(tasks, task -> "complex".equals(task.get("type"))));
			break;
		case "wm.server.schedule:suspendUserTask":
			tasks.get(oid).put("execState", "suspended");
			break;
		case "wm.server.schedule:wakeupUserTask":
			tasks.get(oid).put("execState", "ready");
			break;
		case "wm.server.jms:getTriggerReportWithGroupings":
			output.put("triggerDataList", list(triggers, trigger -> true));
			break;
		case "pub.trigger:enableJMSTriggers":
			setEnabled((String[]) input.get("triggerNameList"), "true");
			break;
		case "pub.trigger:disableJMSTriggers":
			setEnabled((String[]) input.get("triggerNameList"), "false");
			break;
		default:
			throw new UnknownServiceException(ns + ":" + svc);
		}
		return output;
	}

	private static void setEnabled(String[] names, String enabled) {
		for (String name : names) {
			for (IData trigger : triggers.values()) {
				if (trigger.get("name").equals(name)) {
					trigger.put("enabled", enabled);
				}
			}
		}
	}

	private static IData entry(Map<String, IData> table, String name) {
		IData entry = IDataFactory.create();
		entry.put("oid", String.valueOf(++lastOid));
		entry.put("name", name);
		table.put((String) entry.get("oid"), entry);
		return entry;
	}

	/**
	 * Copies, so that callers read the state as it was when they asked.
	 */
	private static IData[] list(Map<String, IData> table, Predicate<IData> filter) {
		List<IData> out = new ArrayList<IData>();
		for (IData entry : table.values()) {
			if (filter.test(entry)) {
				IData copy = IDataFactory.create();
				copy.putAll(entry);
				out.add(copy);
			}
		}
		return out.toArray(new IData[0]);
	}
}
