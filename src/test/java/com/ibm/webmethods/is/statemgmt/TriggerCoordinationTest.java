/*
 * Tests that startup coordinates JMS triggers through the trigger role of each trigger's group. A
 * free role is taken and its trigger enabled. A role held by a second member leaves the trigger
 * disabled until that member closes it. Disabling an owned trigger makes this instance give its
 * role up. The trigger report's enabled field holds the string true or false.
 */
package com.ibm.webmethods.is.statemgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.webmethods.is.statemgmt.triggers.TriggerKeys;
import com.softwareag.util.IDataMap;
import com.terracottatech.store.coordination.Role;
import com.wm.app.b2b.server.Service;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

class TriggerCoordinationTest extends TestServer {

	private static String enabled(String oid) throws Exception {
		return (String) find(triggers(), oid).get("enabled");
	}

	/**
	 * Calls the suspend service named in TriggerKeys with a one-name array, as an administrator
	 * would.
	 */
	private static void disable(String name) throws Exception {
		IDataMap input = new IDataMap();
		input.put(TriggerKeys.INPUT_SVC, new String[] {name});
		Service.doInvoke(TriggerKeys.SVC_PATH, TriggerKeys.SUSPEND_JMS_SVC, input.getIData());
	}

	@Test
	void freeTriggerIsEnabledAndOwnedHere() throws Exception {
		String oid = Service.addTrigger("orders");
		disable("orders");

		StateManagementServices.startup(IDataFactory.create());

		assertEquals("true", enabled(oid));
		// An empty result for the second member shows that this instance holds the role.
		assertFalse(otherInstance(group(triggers(), oid)).tryAcquireRole(TriggerKeys.ROLE).isPresent());
	}

	@Test
	void triggerHeldByAnotherInstanceEndsDisabledUntilItLetsGo() throws Exception {
		String oid = Service.addTrigger("invoices");
		Role held = otherInstance(group(triggers(), oid)).tryAcquireRole(TriggerKeys.ROLE).get();

		StateManagementServices.startup(IDataFactory.create());
		await(() -> "false".equals(enabled(oid)));

		held.close();
		await(() -> "true".equals(enabled(oid)));
	}

	@Test
	void triggerDisabledAtSourceWhileOwnedGivesItsRoleUp() throws Exception {
		String oid = Service.addTrigger("payments");
		StateManagementServices.startup(IDataFactory.create());
		String group = group(triggers(), oid);

		disable("payments");

		await(() -> otherInstance(group).tryAcquireRole(TriggerKeys.ROLE).isPresent());
		assertEquals("false", enabled(oid));
	}
}
