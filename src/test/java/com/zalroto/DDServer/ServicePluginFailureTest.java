/*
 * Runs Main with a generic plug-in whose class cannot be loaded and checks three things: run still
 * ends with status 0, the TCP connector was registered, and its port is then closed.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalroto.Util.LicenseImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;

public class ServicePluginFailureTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void aGenericPluginThatCannotBeMadeEndsRunAndShutsTheConnectorsDown() throws Exception
	{
		// A class name that cannot be found, under plug-in name bad with API id 9.
		TestServer.settings(tmp.getRoot(), "zalroto.plugin.names=bad", "zalroto.plugin.bad.class=no.such.Plugin",
			"zalroto.plugin.bad.apiId=9");
		try (MockedConstruction<LicenseImpl> licensed = TestServer.license(""))
		{
			assertEquals(0, new Main().doCommandFromArgv(new String[] { "run" }));
		}
		// The tcp connector is in the map, so it was created before the failure, and the next
		// check shows it was shut down.
		assertTrue(ConnectorFactory.getInstance().getConnectorMap().containsKey("tcp"));
		ServiceTest.assertRefused();
	}
}
