/*
 * Collects the names shared by both trigger classes: the role, the service namespaces and services
 * to call, the user to invoke them as, and the keys read from each trigger's entry in the list
 * result.
 */
package com.ibm.webmethods.is.statemgmt.triggers;

public interface TriggerKeys {
	
	/**
	 * Returned by getRole and also passed to the Session constructor.
	 */
	public final static String ROLE = "com.wm.is.triggers";
	
	/**
	 * The list service is called both when collecting triggers and when rechecking one trigger's
	 * enabled state.
	 */
	public final static String LIST_PATH = "wm.server.jms";
	public final static String LIST_SVC = "getTriggerReportWithGroupings";
	public final static String LIST_SVC_RESULT = "triggerDataList";
	public final static String LIST_SVC_NAME = "node_nsName";
	public final static String LIST_SVC_TYPE = "node_subType";
	public final static String LIST_SVC_TRIGGER = "trigger";
	public final static String LIST_SVC_TRIGGER_STATUS = "enabled";
	
	/**
	 * TriggerAquirer sends its enable and suspend calls to this namespace, and its list call to LIST_PATH.
	 */
	public final static String SVC_PATH = "pub.trigger";
	public final static String ENABLE_JMS_SVC = "enableJMSTriggers";
	public final static String ENABLE_EVENTS_SVC = "enableEventTriggers";
	public final static String SUSPEND_JMS_SVC = "disableJMSTriggers";
	public final static String SUSPEND_EVENT_SVC = "disableEventsTriggers";
	public final static String INPUT_SVC = "triggerNameList";
	/**
	 * Looked up through UserManager before every service invocation.
	 */
	public final static String EXEC_USER = "Administrator";
	
	/**
	 * The keys of each trigger in the LIST_SVC_RESULT list.
	 */
	public final static String TRIGGER_ID = "oid";
	public final static String TRIGGER_NAME = "name";
	public final static String TRIGGER_ISENABLED = "enabled";
	/**
	 * Compared with equals, so the enabled value has to match this string exactly.
	 */
	public final static String TRIGGER_ISENABLED_TRUE = "true";

}
