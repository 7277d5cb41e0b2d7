/*
 * Runs the Service on its own thread behind a mocked licence that ends 5 s after the test starts.
 * It then checks that the service answers a lookup before that end date and that the thread
 * finishes soon after it.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Util.LicenseImpl;
import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVProperties;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

/**
 * The running server re-checks its licence at the end date and stops.
 */
public class LicenseExpiryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serviceStopsWhenTheLicenceEndDatePasses() throws Exception
	{
		TestServer.settings(tmp.getRoot());
		final Date end = new Date(System.currentTimeMillis() + 5000);
		final Service service = new Service();
		Thread thread = new Thread(() -> {
			// Construction mocks apply only on the thread that opened them, so the mock is opened
			// inside the service thread.
			try (MockedConstruction<LicenseImpl> licensed = Mockito.mockConstruction(LicenseImpl.class, (mock, context) -> {
				when(mock.getDdsId()).thenReturn("dds1");
				when(mock.getCustomerId()).thenReturn("cust1");
				when(mock.getLicenseKey()).thenReturn(TestServer.LICENSE_KEY);
				// A start date a day in the past makes the licence current until the end date.
				when(mock.getStartDate()).thenReturn(new Date(System.currentTimeMillis() - 86400000L));
				when(mock.getEndDate()).thenReturn(end);
				when(mock.isLptFields(any())).thenReturn(true);
			}))
			{
				new QVDaemon(service);
				service.run();
			}
		}, "service");
		thread.start();

		// serving before the end date
		int port = Integer.parseInt(QVProperties.getProperty("zalroto.connector.tcp.port"));
		TestServer.Client client = null;
		while (client == null)
		{
			try
			{
				client = new TestServer.Client(new Socket("127.0.0.1", port));
			}
			catch (IOException notYet)
			{
				// While waiting to connect, the service must still be alive and the end date not
				// yet reached; otherwise the test fails at once.
				assertTrue(thread.isAlive() && new Date().before(end));
				Thread.sleep(100);
			}
		}
		assertEquals(0, client.call(1, 1, "", 1, new IPAddress("192.0.2.10")).readByte());
		client.close();
		// Confirms the lookup finished before the end date, so it proves the service was serving
		// under a valid licence.
		assertTrue(new Date().before(end));

		// Waits up to 20 s. The thread must have ended, and only after the end date had passed.
		thread.join(20000);
		assertFalse("service still running after the licence end date", thread.isAlive());
		assertFalse(new Date().before(end));
	}
}
