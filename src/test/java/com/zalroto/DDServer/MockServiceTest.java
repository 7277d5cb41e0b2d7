/*
 * Checks that MockService.runWithTestCaseTimeout stops the running service after the given time
 * and leaves the given exit status, using the mock provider plug-in.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalroto.DDServer.plugin.MockProviderPlugin;

import org.junit.Test;

public class MockServiceTest
{
	@Test(timeout = 30000)
	public void theTimeoutStopsTheRunningServiceAndSetsTheExitStatus()
	{
		MockService service = new MockService();
		service.initializeFromArgv(new String[] { "zalroto.providerPlugin=" + MockProviderPlugin.class.getName() });
		long start = System.currentTimeMillis();
		// 500 ms and status 3: the run must last at least 500 ms and then report 3. The 30 s test
		// timeout catches a run that never stops.
		service.runWithTestCaseTimeout(500, 3);
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(3, service.getExitStatus());
	}
}
