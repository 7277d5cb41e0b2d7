/*
 * Checks the stats command against one running server in two ways. First, a request on the monitor
 * port must be answered by the server itself and must leave System.out alone. Second, Main's stats
 * command must print the version block and the live statistics. A client lookup made first makes
 * the query count read 1, and the stop command in finally ends the run so that its exit status can
 * be checked.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.foundation.QVPacket;
import com.zalroto.foundation.QVProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionStatsCommandTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void statsPrintsTheVersionBlockAndTheRunningServersStats() throws Exception
	{
		TestServer.settings(tmp.getRoot());
		// The task's result is the service run's exit status, which is read after the stop below.
		FutureTask<Integer> run = ServiceTest.runBehindTheLicence();
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int status;
		// The connection stays open so its worker (and query count) is live while stats runs.
		try (TestServer.Client client = new TestServer.Client(new Socket("127.0.0.1", ServiceTest.port())))
		{
			assertEquals(0, client.call(1, 1, "", 1, new IPAddress("192.0.2.10")).readByte());
			// the server answers a stats request on its own and keeps its console
			try (Socket monitor = new Socket("127.0.0.1", Integer.parseInt(QVProperties.getProperty("monitorPort"))))
			{
				QVPacket.valueOf("stats").writeTo(monitor.getOutputStream());
				// The reply to a stats packet must start with the same cached-data line the
				// command prints.
				assertTrue(QVPacket.readFrom(new DataInputStream(monitor.getInputStream())).decodeString().startsWith("Current Cached"));
			}
			// The monitor request must not have replaced the console, so capturing stdout starts
			// only after this check.
			assertSame(stdout, System.out);
			System.setOut(new PrintStream(bytes, true));
			status = new Main().doCommandFromArgv(new String[] { "stats" });
		}
		finally
		{
			System.setOut(stdout);
			// Stop runs even when an assertion fails, so the server thread ends and later test
			// classes can start their own singleton server.
			new Main().doCommandFromArgv(new String[] { "stop" });
		}
		// Waits at most 30 s for the run to end; 0 is its normal exit status.
		assertEquals(0, (int) run.get(30, TimeUnit.SECONDS));
		assertEquals(0, status);
		String text = bytes.toString();
		// \R accepts any line terminator at those line ends, while \n accepts only a newline. The
		// licence ID is dds1 from the mock joined to the part of LICENSE_KEY before its dash. (?s)
		// lets .* span the lines between the release line and the memory lines.
		assertTrue(text, text.matches("(?s)GeoDirectory Server: version 6\\.2\\.0\\.28\nCustomer ID: cust1\nDDS ID: dds1\n"
			+ "License ID: dds1:0123456789abcdef \\(expires [^)]+\\)\nCurrent Cached Data Version: net_version_20240601\\R"
			+ "LPT Data Release: net_version_20240601\n.*\nMemory Free: \\d+\\RMemory Used: \\d+\\RQueries: 1\\R"));
	}
}
