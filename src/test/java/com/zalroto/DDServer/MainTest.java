/*
 * Runs Main as a separate JVM in a temporary working folder that holds copies of the shipped
 * settings, where the licence is refused. main() adds a free monitorPort ahead of the command
 * words, sends stdout and stderr to files, and keeps their text in out and err for the checks. The
 * tests check exit statuses and messages for run, stats, version and start, and that run and start
 * are refused while another process holds the lock file.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server commands as users run them: a child JVM in a working folder holding copies of the
 * shipped settings, where the licence is refused.
 */
public class MainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private String out;
	private String err;

	@Before
	public void copySettings() throws Exception
	{
		dir = tmp.getRoot();
		// Copied by relative path from the test's working directory, so the tests must run from
		// the folder that holds these files.
		for (String name : new String[] { "GeoDirectoryServer.properties", "ZalrotoConfig.ini", "zalroto.myconfig", "log4j.properties" })
		{
			Files.copy(Paths.get(name), dir.toPath().resolve(name));
		}
	}

	/** Runs Main with the words (and a free monitorPort) in dir; returns its exit status. */
	private int main(String... words) throws Exception
	{
		// Uses the test's own java binary and class path. monitorPort comes before the command
		// words.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), Main.class.getName(), "monitorPort=" + TestServer.freePort()));
		command.addAll(Arrays.asList(words));
		File o = new File(dir, "stdout"), e = new File(dir, "stderr");
		// Output goes to files rather than pipes, so a child with a lot of output cannot block
		// while the test waits for it to exit. The files are read only after exit.
		int status = new ProcessBuilder(command).directory(dir).redirectOutput(o).redirectError(e).start().waitFor();
		out = new String(Files.readAllBytes(o.toPath()));
		err = new String(Files.readAllBytes(e.toPath()));
		return status;
	}

	@Test
	public void runLogsTheLicenceRefusalAndStops() throws Exception
	{
		// Run exits with 0 even though the licence is refused.
		assertEquals(0, main("run"));
		assertTrue(err, err.contains("License is invalid or has expired"));
		assertTrue(err, err.contains("GeoDirectory Server version " + Service.VERSION + " stopped"));
	}

	@Test
	public void statsAndVersionSayLicenseIsInvalid() throws Exception
	{
		for (String command : new String[] { "stats", "version" })
		{
			// Both commands exit with 1 and print exactly this text on stdout, with no line break.
			assertEquals(1, main(command));
			assertEquals("License is invalid.", out);
		}
	}

	@Test
	public void startRunsTheServerInANewJvmWithJavaVMOptions() throws Exception
	{
		// Start returns once the new JVM is launched. That JVM writes to <Main class name>.out in
		// the folder, and -showversion adds the java version line checked below.
		assertEquals(0, main("start", "javaVMOptions=-Xmx64m -showversion"));
		File log = new File(dir, Main.class.getName() + ".out");
		String started = "";
		// Rereads the log every 100 ms for up to 20 s, until the " stopped" message appears.
		for (long end = System.currentTimeMillis() + 20000; !started.contains(" stopped") && System.currentTimeMillis() < end; Thread.sleep(100))
		{
			started = new String(Files.readAllBytes(log.toPath()));
		}
		assertTrue(started, started.contains("version \"" + System.getProperty("java.version") + "\""));
		assertTrue(started, started.contains("License is invalid or has expired"));
		assertTrue(started, started.contains("GeoDirectory Server version " + Service.VERSION + " stopped"));
	}

	@Test
	public void runAndStartAreRefusedWhileTheLockFileIsHeld() throws Exception
	{
		// The lock is held on a file named after Main's class for the whole block, so both child
		// runs find it taken by another process.
		try (FileChannel channel = FileChannel.open(new File(dir, Main.class.getName()).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock = channel.lock())
		{
			assertEquals(1, main("run"));
			assertTrue(err, err.contains("already running"));
			assertEquals(1, main("start"));
			assertTrue(err, err.contains("already running"));
		}
	}
}
