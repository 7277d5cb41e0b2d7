/*
 * Runs Main on its own thread behind a mocked licence, serves a lookup over TCP, then sends the
 * stop command from the test thread. It checks run's exit status and that the port closes. The
 * other helpers, assertRefused and port, are also used by ServicePluginFailureTest, and the port
 * always comes from the settings TestServer writes.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QIPInfo;
import com.zalroto.Util.LicenseImpl;
import com.zalroto.foundation.QVProperties;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;

public class ServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Main run on its own thread behind the licence; its result is run's exit status. */
	static FutureTask<Integer> runBehindTheLicence() throws Exception
	{
		// The licence mock is opened on the run thread, since construction mocks act only on the
		// thread that opened them.
		FutureTask<Integer> run = new FutureTask<>(() -> {
			try (MockedConstruction<LicenseImpl> licensed = TestServer.license(""))
			{
				return new Main().doCommandFromArgv(new String[] { "run" });
			}
		});
		new Thread(run, "main").start();
		// Polls every 100 ms for up to 60 s. It gives up early if run has already finished, since
		// the port would then never open, and rethrows the last connect failure.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100))
		{
			try (Socket s = new Socket("127.0.0.1", port()))
			{
				return run;
			}
			catch (IOException notYet)
			{
				if (System.currentTimeMillis() > end || run.isDone()) throw notYet;
			}
		}
	}

	/**
	 * Waits up to 5 s for the connector port to refuse: a closed listener's socket is released
	 * once its accepting thread has woken up.
	 */
	static void assertRefused() throws Exception
	{
		// Only ConnectException counts as refused. Any other IOException ends the test.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(100))
		{
			try (Socket s = new Socket("127.0.0.1", port()))
			{
				// A connection still accepted after 5 s fails the test.
				if (System.currentTimeMillis() > end) fail("connector still listens");
			}
			catch (ConnectException expected)
			{
				return;
			}
		}
	}

	static int port()
	{
		return Integer.parseInt(QVProperties.getProperty("zalroto.connector.tcp.port"));
	}

	@Test
	public void runServesTheDataSetUntilStopShutsTheServerDown() throws Exception
	{
		TestServer.settings(tmp.getRoot());
		FutureTask<Integer> run = runBehindTheLicence();
		try (TestServer.Client client = new TestServer.Client(new Socket("127.0.0.1", port())))
		{
			DataInputStream in = client.call(1, 1, "", 1, new IPAddress("192.0.2.10"));
			assertEquals(0, in.readByte());
			assertEquals(1, in.readInt());
			String info = new QIPInfo().read(in).toString();
			assertTrue(info, info.startsWith("SUCCESS") && info.contains("City=san francisco"));
		}
		// The stop command from a second Main answers 0. The run future then completes with 0
		// within 30 s, and get rethrows any exception run threw.
		assertEquals(0, new Main().doCommandFromArgv(new String[] { "stop" }));
		assertEquals(0, (int) run.get(30, TimeUnit.SECONDS));
		assertRefused();
		// After one session, acct/spool holds exactly one file.
		assertEquals(1, new File(tmp.getRoot(), "acct/spool").list().length);
	}
}
