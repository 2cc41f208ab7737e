/*
 * Tests that startup coordinates scheduled tasks through the role of each task's group. When this
 * instance wins the role for a repeat or complex task, the task is woken and listed as owned. If a
 * second member holds the role, the task stays suspended until that member lets go. Later check
 * rounds, paced by INTERVAL, suspend a task woken without the role, give up the role of a task
 * suspended here, and pick up tasks added after startup.
 */
package com.ibm.webmethods.is.statemgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.webmethods.is.statemgmt.scheduler.SchedulerKeys;
import com.ibm.webmethods.is.statemgmt.triggers.TriggerKeys;
import com.softwareag.util.IDataMap;
import com.terracottatech.store.coordination.Role;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchedulerCoordinationTest extends TestServer {

	private static void suspend(String oid) throws Exception {
		call("wm.server.schedule", "suspendUserTask", oid);
	}

	private static String execState(String oid) throws Exception {
		return (String) find(tasks(), oid).get("execState");
	}

	/**
	 * Maps each listed job's oid to its isOwner flag. A task missing from the map was not listed
	 * at all, and that is how the once task is checked.
	 */
	private static Map<Object, Object> ownersListed() {
		IData pipeline = IDataFactory.create();
		StateManagementServices.getScheduledJobs(pipeline);
		Map<Object, Object> owners = new HashMap<Object, Object>();
		for (IData job : new IDataMap(pipeline).getAsIDataArray("scheduledJobs")) {
			owners.put(job.get("oid"), job.get("isOwner"));
		}
		return owners;
	}

	@Test
	void startupWakesAndOwnsRepeatAndComplexTasksAndLeavesOnceTaskAlone() throws Exception {
		String repeat = Service.addTask("report", "repeat");
		String complex = Service.addTask("monthEnd", "complex");
		String once = Service.addTask("migration", "once");
		suspend(repeat);
		suspend(complex);
		suspend(once);

		StateManagementServices.startup(IDataFactory.create());

		assertEquals("ready", execState(repeat));
		assertEquals("ready", execState(complex));
		// A once task keeps its suspended state and is left out of the job list, unlike the repeat
		// and complex tasks.
		assertEquals("suspended", execState(once));
		Map<Object, Object> owners = ownersListed();
		assertEquals(true, owners.get(repeat));
		assertEquals(true, owners.get(complex));
		assertFalse(owners.containsKey(once));
	}

	@Test
	void taskHeldByAnotherInstanceStaysSuspendedUntilItLetsGo() throws Exception {
		String oid = Service.addTask("cleanup", "repeat");
		// The second member takes this task's role before startup, so this instance cannot win it.
		Role held = otherInstance(group(tasks(), oid)).tryAcquireRole(SchedulerKeys.ROLE).get();

		StateManagementServices.startup(IDataFactory.create());
		// Two check intervals give the rounds time to run. The task must still be suspended,
		// because the role is held elsewhere.
		Thread.sleep(2 * INTERVAL);
		assertEquals("suspended", execState(oid));

		held.close();
		await(() -> "ready".equals(execState(oid)));
		assertEquals(true, ownersListed().get(oid));
	}

	@Test
	void checkRoundSuspendsUnownedTaskReleasesSuspendedOwnedTaskAndPicksUpNewTask() throws Exception {
		String unowned = Service.addTask("export", "repeat");
		String owned = Service.addTask("import", "repeat");
		otherInstance(group(tasks(), unowned)).tryAcquireRole(SchedulerKeys.ROLE).get();
		// The group name is taken before startup so the later probe uses the same name.
		String ownedGroup = group(tasks(), owned);
		StateManagementServices.startup(IDataFactory.create());

		call("wm.server.schedule", "wakeupUserTask", unowned);
		suspend(owned);
		String added = Service.addTask("audit", "complex");

		await(() -> "suspended".equals(execState(unowned)));
		// The role becomes free for the second member only after this instance gives it up,
		// because its task was suspended here.
		await(() -> otherInstance(ownedGroup).tryAcquireRole(SchedulerKeys.ROLE).isPresent());
		await(() -> Boolean.TRUE.equals(ownersListed().get(added)));
		assertEquals("suspended", execState(owned));
	}

	@Test
	void checkRoundsGoOnAfterARestartAndAnotherDelegateFailing() throws Exception {
		String owned = Service.addTask("archive", "repeat");
		String ownedGroup = group(tasks(), owned);
		StateManagementServices.startup(IDataFactory.create());
		StateManagementServices.shutdown(IDataFactory.create());
		StateManagementServices.startup(IDataFactory.create());
		// The first startup's manager is finalized, which releases it once more.
		System.gc();
		System.runFinalization();
		// This delegate throws on every round. The test passes only if rounds keep running for the
		// other delegates.
		JobChecker.JobCheckerDelegate failing = () -> { throw new IllegalStateException("check failed"); };
		JobChecker.instance.addJobDelegate("failing", failing);
		Thread.sleep(2 * INTERVAL);

		suspend(owned);

		await(() -> otherInstance(ownedGroup).tryAcquireRole(SchedulerKeys.ROLE).isPresent());
		JobChecker.instance.removeJobDelegate("failing", failing);
	}

	@Test
	void rolesStayFreeAfterShutdown() throws Exception {
		String task = Service.addTask("backup", "repeat");
		String trigger = Service.addTrigger("shipments");
		StateManagementServices.startup(IDataFactory.create());

		StateManagementServices.shutdown(IDataFactory.create());
		// Three intervals let any round that is still running finish. The roles must still be free
		// afterwards.
		Thread.sleep(3 * INTERVAL);

		assertTrue(otherInstance(group(tasks(), task)).tryAcquireRole(SchedulerKeys.ROLE).isPresent());
		assertTrue(otherInstance(group(triggers(), trigger)).tryAcquireRole(TriggerKeys.ROLE).isPresent());
	}
}
