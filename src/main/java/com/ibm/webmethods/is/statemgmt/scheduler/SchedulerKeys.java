/*
 * Service names, list output keys and state values used by the scheduler classes. ROLE also names
 * the coordination role shared by every scheduler job and the session created for service calls,
 * and EXEC_USER is the user those calls run as.
 */
package com.ibm.webmethods.is.statemgmt.scheduler;

public interface SchedulerKeys {
	static String ROLE = "com.wm.is.scheduler";
	static String SVC_PATH = "wm.server.schedule";
	static String LIST_SVC = "getUserTaskList";
	static String SUSPEND_SVC = "suspendUserTask";
	static String ENABLE_SVC = "wakeupUserTask";
	static String SCHEDULER_LIST_TASKS = "tasks";
	static String SCHEDULER_LIST_EXTTASKS  = "extTasks";
	static String SCHEDULER_NAME   = "name";
	static String SCHEDULER_ID     = "oid";
	static String SCHEDULER_TYPE   = "type";
	static String SCHEDULER_ISENABLED      = "execState";
	/**
	 * The only execState value treated as enabled.
	 */
	static String SCHEDULER_ISENABLED_TRUE = "ready";	
	static String SCHEDULER_COMPLEX_TYPE = "complex";
	static String SCHEDULER_REPEAT_TYPE = "repeat";
	static String EXEC_USER = "Administrator";
}
