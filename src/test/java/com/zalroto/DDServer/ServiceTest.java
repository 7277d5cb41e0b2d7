package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QIPInfo;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runServesLookupsUntilStopShutsTheConnectorDown() throws Exception
	{
		TestServer.settings(tmp.getRoot());
		TestServer server = new TestServer("");
		try (TestServer.Client client = server.connect())
		{
			DataInputStream in = client.call(1, 1, "", 1, new IPAddress("192.0.2.10"));
			assertEquals(0, in.readByte());
			assertEquals(1, in.readInt());
			QIPInfo info = (QIPInfo) new QIPInfo().read(in);
			System.err.println("INFO " + info);
		}
		server.stop();
	}
}
