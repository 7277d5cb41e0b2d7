package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;

import com.zalroto.Net.Types.IPAddress;

import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lookups when the provider plug-in gives no provider (its own server: the provider factory is a
 * singleton).
 */
public class ClientApiNoProviderTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.settings(tmp.getRoot(), "zalroto.providerPlugin=com.zalroto.DDServer.plugin.MockProviderPlugin");
		server = new TestServer("");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void lookupsAnswerStatusThreeAndTheConnectionStaysInStep() throws Exception
	{
		try (TestServer.Client client = server.connect())
		{
			IPAddress ip = new IPAddress("192.0.2.10");
			assertEquals(3, client.call(1, 1, "", 2, ip, ip).readByte());
			assertEquals(3, client.call(1, 6, "", 1, ip).readByte());
			// the addresses were read past: the next request is understood
			DataInputStream in = client.call(1, 4, "");
			assertEquals(0, in.readByte());
			assertEquals(0L, in.readLong());
		}
	}
}
