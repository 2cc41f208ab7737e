package com.ibm.webmethods.is.statemgmt;

import com.wm.app.b2b.server.ServerAPI;

import java.util.HashMap;

/**
 * Runs a background loop that asks each registered delegate to check its jobs every interval. The
 * loop only starts if the interval variable parses.
 */
public class JobChecker implements Runnable {
	
    private static String ENV_VAR_STATE_CHECK_INTERVAL = "WM_STATE_CHECKER_INTERVAL";
	
    public interface JobCheckerDelegate {
    	public void checkJobsStatus();
    }
    
	public static JobChecker instance = new JobChecker();
	
	private HashMap<String,JobCheckerDelegate> delegates = new HashMap<String,JobCheckerDelegate>();
	private Thread runner;
	private long checkInterval;
	private boolean stopped = false;

    
    /**
     * The interval is in milliseconds. When it is unset or not a number, Long.parseLong throws and
     * no thread is started, so registered delegates are never polled.
     */
    public JobChecker() {
        String checkInterval = System.getenv(ENV_VAR_STATE_CHECK_INTERVAL);
        if(checkInterval != null) {
        	System.out.println(">>>>>>>>>>>>> Setting up thread to check for scheduled jobs every " + checkInterval + "ms");
        }
        try {
        	this.checkInterval = Long.parseLong(checkInterval);
	        
	        runner = new Thread(this);
	        runner.start();
        }
        catch(Exception e) {
	        	System.out.println(">>>>>>>>>>>>> No value set for " + ENV_VAR_STATE_CHECK_INTERVAL + " : Will not check for changes in local changes for schedulers, liisteners and triggers");        	
        }
    }

    @Override
    public void finalize() {
    	stopped = true;
    }
    
    public synchronized void addJobDelegate(String id, JobCheckerDelegate delegate) {
    	this.delegates.put(id, delegate);
    }
    
    public synchronized void removeJobDelegate(String id, JobCheckerDelegate delegate) {
    	this.delegates.remove(id, delegate);
    }
    
	@Override
	public void run() {
		// Sleeps before each round, so the first check comes one full interval after start. An
		// interrupt ends the loop for good. A round holds the lock, so a delegate is added or
		// removed only between rounds, and a failing delegate is logged without ending the loop.
		while(!stopped) {
			try {
				Thread.sleep(checkInterval);
				synchronized(this) {
			    	System.out.println(">>>>>>>>>>>>> Thread checker for jobs");
			    	for(String id : delegates.keySet()) {
			    		System.out.println(">>>>>>>>>>>>> checking for " + id);
			    		try {
			    			delegates.get(id).checkJobsStatus();
			    		} catch (RuntimeException e) {
			    			ServerAPI.logError(e);
			    		}
			    	}
				}
			} catch (InterruptedException e) {
				stopped = true;
			}
		}
	}
}
