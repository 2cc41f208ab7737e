/*
 * Wraps one scheduled task from the list service output. It holds the task's id, type and enabled
 * state, plus a flag for whether this server currently owns it. enable and disable call the wakeup
 * and suspend services as the configured execution user and set the ownership flag.
 * recheckSourceForIsEnabled lists the tasks again to refresh the enabled state, and clears
 * ownership when the source shows the task disabled.
 */
package com.ibm.webmethods.is.statemgmt.scheduler;

import com.ibm.webmethods.is.statemgmt.JobCoordinator;
import com.ibm.webmethods.is.statemgmt.ListenerCoordinator;
import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Map;

public class SchedulerAquirer implements JobCoordinator.Aquirer, ListenerCoordinator.Aquirer {
	private String id;
	private String name;
	private String type;
	private boolean isComplexType;
	private boolean isEnabled;
	private boolean isOwner = false;
	
	SchedulerAquirer(int seq, Map<String, Object> idata) {
		// The position is appended to the name, so a task named cleanup at position 2 becomes
		// "cleanup_2".
		name = (String) idata.get(SchedulerKeys.SCHEDULER_NAME) + "_" + seq;
		id = (String) idata.get(SchedulerKeys.SCHEDULER_ID);
		type = (String) idata.get(SchedulerKeys.SCHEDULER_TYPE);
		// Enabled only when execState equals "ready". Any other state counts as disabled.
		isEnabled = idata.get(SchedulerKeys.SCHEDULER_ISENABLED).equals(SchedulerKeys.SCHEDULER_ISENABLED_TRUE);
		// Decides which list findScheduledJob searches and which type toIData reports. Any type
		// other than complex is reported as repeat.
		isComplexType = type.equals(SchedulerKeys.SCHEDULER_COMPLEX_TYPE);
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getRole() {
		return SchedulerKeys.ROLE;
	}

	@Override
	public String getType() {
		return this.type;
	}
	
	@Override
	public boolean isOwner() {
		return isOwner;
	}
	
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/*
	 * Refreshes the enabled state and the ownership flag from the server's task list.
	 */
	@Override
	public boolean recheckSourceForIsEnabled() {
		// When the lookup fails or the id is not found, the previous isEnabled value is kept and
		// returned.
		Map<String, Object> found = this.findScheduledJob();
		if(found != null) {
			this.isEnabled = found.get(SchedulerKeys.SCHEDULER_ISENABLED).equals(SchedulerKeys.SCHEDULER_ISENABLED_TRUE);
			if(!this.isEnabled && isOwner) {
				// disabled at the source, so we are no longer the owner
				System.out.println("********* has been disabled, so we must flag isOwner to false");
				isOwner = false;
			}
		}
		return this.isEnabled;
	}

	@Override
	public boolean checkIsEnabled() {
		// Serves the ListenerCoordinator interface with the same refresh.
		return recheckSourceForIsEnabled();
	}

	@Override
	public Boolean enable() {
		IDataMap map = new IDataMap();
		map.put("oid",id);
		try {
			invokeService(SchedulerKeys.SVC_PATH, SchedulerKeys.ENABLE_SVC,map.getIData());
			System.out.println("********* has been enabled " + id);
			// Ownership is set only after the wakeup call returns. A failure is logged and returns
			// false, which makes tryToAquireRole give the role back.
			isOwner = true;
		} catch (Exception e) {
			ServerAPI.logError(e);
			return false;
		}
		return true;
	}
	
	@Override
	public void disable() {
		IDataMap map = new IDataMap();
		map.put("oid",id);
		try {
			// Cleared before the call, so the flag is false even when the suspend fails.
			isOwner = false;
			invokeService(SchedulerKeys.SVC_PATH, SchedulerKeys.SUSPEND_SVC,map.getIData());
			System.out.println("********* has been disabled: " + id);			
		} catch (Exception e) {
			ServerAPI.logError(e);
		}
	}
	 
	@Override
	public IData toIData() {
    	IDataMap props = new IDataMap();
    	props.put("oid", id);
    	props.put("name", name);
    	props.put("type", isComplexType ? SchedulerKeys.SCHEDULER_COMPLEX_TYPE : SchedulerKeys.SCHEDULER_REPEAT_TYPE);
    	props.put("isOwner", isOwner);
    	// execState is reported here as a boolean, not as the service's state string.
    	props.put("execState", isEnabled);
		return props.getIData();
	}

	/**
	 * Services run as EXEC_USER. Runtime exceptions are wrapped in ISRuntimeException, and all
	 * other exceptions in ServiceException.
	 */
	protected static IData invokeService(String ns, String svc, IData input) throws UnknownServiceException, ServiceException {
		try {
			setInvokeStateFor(UserManager.getUser(SchedulerKeys.EXEC_USER));
			return Service.doInvoke(ns, svc, input);
		}
		catch (RuntimeException e) {
			throw new ISRuntimeException(e);
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Calls may come from threads such as the checker thread, which may have no session or invoke
	 * state. Both are created when missing, and then the user is set on the current state.
	 */
	protected static void setInvokeStateFor(User user) {
		Session session = Service.getSession();

		if (session == null) {
			// A new session is named after the scheduler role.
			session = new Session(SchedulerKeys.ROLE);
		}

		InvokeState state = InvokeState.getCurrentState();

		if (state == null) {
			state = new InvokeState();
			InvokeState.setCurrentState(state);
		}

		state.setSession(session);
		InvokeState.setCurrentUser(user);
	}

	/**
	 * Searches only the list that matches the task's type. found is reset to null after each
	 * mismatch, so the method returns null when no id matches or when the listing fails, which is
	 * logged.
	 */
	private Map<String, Object> findScheduledJob()  {
		Map<String, Object> found = null;
		try {
			Map<String, Object> results = new IDataMap(invokeService(SchedulerKeys.SVC_PATH, SchedulerKeys.LIST_SVC, IDataFactory.create()));
			IData [] tasks = null;
			if(isComplexType) {
				tasks = (IData[]) results.get(SchedulerKeys.SCHEDULER_LIST_EXTTASKS);         
			} else {
				tasks = (IData[]) results.get(SchedulerKeys.SCHEDULER_LIST_TASKS);         			
			}
			for(IData t : tasks) {
				found = new IDataMap(t);
				if(found.get(SchedulerKeys.SCHEDULER_ID).equals(id)) {
					break;
				}
				found = null;
			}
		} catch (Exception e) {
			ServerAPI.logError(e);
		}
		return found;
	}
}
