/*
 * Runs one server at accounting level not-found under the licence word ledgerDisableOK and no
 * probe word. It makes a found and a not-found lookup, stops, and leaves the spool to be checked.
 * A second test switches the level to none and closes the Accountant.
 */
package com.zalroto.DDServer.acct;

import static org.junit.Assert.assertEquals;

import com.zalroto.DDServer.TestServer;
import com.zalroto.foundation.QVProperties;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server licensed without probes but with ledgerDisableOK, at accounting level not-found.
 */
public class AccountantLevelTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File acct;

	@BeforeClass
	public static void serveAndStop() throws Exception
	{
		TestServer.settings(tmp.getRoot(), "zalroto.acctLevel=not-found");
		acct = new File(tmp.getRoot(), "acct");
		TestServer server = new TestServer("ledgerDisableOK");
		// Lookups start only once the .qvl ledger exists, so they land in it.
		LedgerTest.awaitLedger(acct, ".qvl");
		try (TestServer.Client client = server.connect())
		{
			LedgerTest.lookUpFoundAndNotFound(client);
		}
		server.stop();
	}

	@Test
	public void levelNotFoundLeavesFoundRecordsOutAndNoInfoLedgerWithoutProbes() throws Exception
	{
		File spool = new File(acct, "spool");
		List<String> events = LedgerTest.dump(LedgerTest.only(spool, ".qvl"));
		assertEquals(0, LedgerTest.lines(events, "infoFound").size());
		assertEquals(1, LedgerTest.lines(events, "infoNotFound: ip=198.18.0.1 ").size());
		// Without a probe word in the licence key, no .qvi info ledger is spooled.
		assertEquals(0, spool.list((d, name) -> name.endsWith(".qvi")).length);
	}

	@Test
	public void levelNoneThatTheLicenceAllowsClosesWithoutLedgers() throws Exception
	{
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.acctLevel=none" });
		// Only checks that close completes without throwing at level none.
		Accountant.getInstance().close();
	}
}
