/*
 * Represents one JMS trigger as the Aquirer a JobCoordinator works with: it gives the trigger's
 * oid, numbered name, role and type, and it enables or suspends the trigger through pub.trigger
 * services. isOwner is set by a successful enable. It is cleared by disable, and by
 * recheckSourceForIsEnabled when the list service reports the trigger as not enabled. Every
 * service call goes through invokeService, which first puts a session and the Administrator user
 * on the current thread's invoke state.
 */
package com.ibm.webmethods.is.statemgmt.triggers;

import static com.ibm.webmethods.is.statemgmt.triggers.TriggerKeys.*;

import com.ibm.webmethods.is.statemgmt.JobCoordinator;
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

public class TriggerAquirer implements JobCoordinator.Aquirer{

	private String id;
	private String name; 
	private String triggerName;
	/**
	 * Nothing in the class changes the type from "jms".
	 */
	private String type = "jms";
	private boolean isEnabled  = false;
	private boolean isOwner = false;
	
	/**
	 * The name joins the trigger name and seq, e.g. name "orders" with seq 2 gives "orders_2". The
	 * id is the trigger's oid as given, and triggerName the name the enable and suspend services take.
	 */
	TriggerAquirer(final int seq, final IDataMap idata) {
		triggerName = (String)idata.get(TRIGGER_NAME);
		name = triggerName+"_"+seq;
		id = (String)idata.get(TRIGGER_ID);   
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getRole() {
		return ROLE;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isOwner() {
		return isOwner;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public boolean recheckSourceForIsEnabled()  {
		// The flag is reset first, so a trigger missing from the list, or a failed list call,
		// reports not enabled while isOwner stays as it was.
		isEnabled = false;
		Map<String,Object> dataMap = findScheduledJob();
		if (dataMap != null) {
			// Only the exact string "true" counts as enabled.
			isEnabled = dataMap.get(TRIGGER_ISENABLED).equals(TRIGGER_ISENABLED_TRUE);
			// Ownership is dropped only in this object; no suspend service is called.
			if (!isEnabled && isOwner) {
				isOwner = false;
			}
		}
		return isEnabled;
	}

	@Override
	public Boolean enable() { 
		final IDataMap task = new IDataMap();
		// The service takes a list of names; here it is a one-element array holding the plain
		// trigger name.
		task.put(INPUT_SVC, new String[] {triggerName});
	
		try { 
			invokeService(SVC_PATH,ENABLE_JMS_SVC,task.getIData());
			// isOwner is set only after the call returns; on any exception it is left unchanged
			// and false is returned.
			isOwner = true;
		} catch (Exception e) {
			ServerAPI.logError(e); 
			return false;
		}
		return true;
	}

	@Override
	public void disable() {
		final IDataMap task = new IDataMap();
		task.put(INPUT_SVC, new String[] {triggerName});
		try {
			// Ownership is cleared before the call, so it stays false even when the suspend call
			// fails and is only logged.
			isOwner = false;
			invokeService(SVC_PATH,SUSPEND_JMS_SVC,task.getIData());
		} catch (Exception e) {
			ServerAPI.logError(e);
		} 
	}

	@Override
	public IData toIData() {
		final IDataMap props = new IDataMap();
		props.put(TRIGGER_ID, id);
		props.put(TRIGGER_NAME, name);
		// The map holds the numbered name, such as "orders_2", under the name key, not the plain
		// trigger name.
		props.put("isOwner", isOwner);
		props.put(TRIGGER_ISENABLED, isEnabled);
		return props.getIData();
	}

	
	/**
	 * Runtime failures come back wrapped in ISRuntimeException and checked ones in
	 * ServiceException.
	 */
	protected static IData invokeService(String ns,String svc, IData input) 
			throws UnknownServiceException, ServiceException  {
		try {
			setInvokeStateFor(UserManager.getUser(EXEC_USER));
			return Service.doInvoke(ns,svc,input);
		} catch (RuntimeException re) {
			throw new ISRuntimeException(re);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	
	protected static void setInvokeStateFor(final User user) {
		// Create a session if one does not already exist
        // and put it on the "invocation state".
        Session session = Service.getSession();
        // An existing session is reused; a new one is made only when Service.getSession returns
        // null.
        if (session == null)
            session = new Session(ROLE);
        
        // Ensure that the invoke state has a current state
        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            state = new InvokeState();
            InvokeState.setCurrentState(state);
        }
        
        // Set the session and the user on the invocation state
        state.setSession(session);
        InvokeState.setCurrentUser(user);
	}
	
	
	
	/**
	 * Returns the list entry whose oid equals this id, or null when no entry matches or the list
	 * call fails.
	 */
	private Map<String,Object> findScheduledJob() {
		
		Map<String,Object> dataMap = null;
		try {

			final IData inputs = IDataFactory.create();
			final IData outputs = invokeService(LIST_PATH,LIST_SVC,inputs);
			final IData datas[] = new IDataMap(outputs).getAsIDataArray(LIST_SVC_RESULT);
			for (IData data: datas) {
				dataMap = new IDataMap(data);
				if (dataMap.get(TRIGGER_ID).equals(this.id)) {
					// Job found
					return dataMap;
				}
				// Resetting after each miss keeps the last unmatched entry from being returned.
				dataMap = null;
			} // end for.
		} catch (Exception e) {
			ServerAPI.logError(e);
		}
		return dataMap;
	}
}
