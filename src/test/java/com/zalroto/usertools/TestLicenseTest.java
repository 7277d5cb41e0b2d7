/*
 * Checks TestLicense in two ways. In process, it runs against a StagingServer on a free port while
 * Mockito gives every License built an id and password, and expects HTTP 401, neither authorized
 * nor error, and the not-authorized message on captured output. As a child JVM started with no
 * arguments in an empty folder, it expects the usage line and exit status 1.
 */
package com.zalroto.usertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import com.zalroto.license.License;
import com.zalroto.staging.StagingServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

public class TestLicenseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stagingStandInAnswers401AndTheLicenceIsNotAuthorized() throws Throwable
	{
		HttpServer staging = StagingServer.start(0, tmp.getRoot());
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every License constructed inside the try is a mock, so TestLicense reads the stubbed id
		// and password and no real licence file is parsed.
		try (MockedConstruction<License> licensed = Mockito.mockConstruction(License.class, (mock, context) -> {
				when(mock.getLicenseId()).thenReturn("lic1");
				when(mock.getLoginPassword()).thenReturn("secret");
			}))
		{
			// Output is captured only for the run itself and is restored in finally even if an
			// assertion fails.
			System.setOut(new PrintStream(out, true));
			// Arguments are the path of an empty licence file and the server's base URL.
			TestLicense test = new TestLicense(new String[] { tmp.newFile("dds-license.txt").getPath(),
				"http://127.0.0.1:" + staging.getAddress().getPort() });
			test.run();
			assertEquals(401, test.getHttpStatusCode());
			assertFalse(test.isAuthorized() || test.isError());
		}
		finally
		{
			System.setOut(stdout);
			staging.stop(0);
		}
		// Checked after output is restored, so the failure message prints normally.
		assertTrue(out.toString(), out.toString().contains("This license is not authorized at this time"));
	}

	@Test
	public void noLicenceFileFoundPrintsUsageAndExits1() throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				TestLicense.class.getName())
			.directory(tmp.getRoot()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(1, p.waitFor());
		assertTrue(output, output.contains("arguments: <ZalrotoLicenseFile>"));
	}
}
