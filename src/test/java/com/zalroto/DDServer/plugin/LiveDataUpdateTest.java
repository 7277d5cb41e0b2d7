/*
 * Starts one TestServer for the class on a temporary data folder, with the runalways exception
 * strategy, and collects ERROR messages from the GPFUpdator logger. The first test builds a data
 * set in which one block takes another block's fields, then swaps it in as the current folder and
 * drops a .update marker. It polls until lookups and the cached version change, then checks that
 * the version is registered and no LPT file under current stays open. The second test removes
 * lpt.dat, drops a marker, waits for a logged error and checks that lookups and the version are
 * unchanged. Both tests share the server and compare only with values they read themselves.
 */
package com.zalroto.DDServer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalroto.DDServer.TestServer;
import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.gpf.GPFDatGenerateTest;
import com.zalroto.DDServer.gpf.GPFUpdator;
import com.zalroto.DDServer.gpf.Merge;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A ".update" file in the current data folder makes the running server load the new data
 * set on the next time tick.
 */
public class LiveDataUpdateTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestServer server;
	private static File data;
	/**
	 * Filled by the logging thread and read by the test thread, so a copy-on-write list is used.
	 */
	private static final List<String> errors = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		// runalways keeps the server serving when an update task throws, which the second test
		// depends on.
		TestServer.settings(tmp.getRoot(), "zalroto.exception.handling.strategy=runalways");
		data = new File(tmp.getRoot(), "data");
		server = new TestServer("");
		// Only ERROR and above are kept, so an empty list means no update has failed yet.
		Logger.getLogger(GPFUpdator.class.getName()).addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) errors.add(String.valueOf(event.getMessage()));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static String city(String address) throws Exception
	{
		return server.lookUpField(1, address, "City");
	}

	/**
	 * The data set dataUpdate would unpack: the sample dumps with 203.0.113.0/24 given the row of
	 * 198.51.100.64/27, run through GPFDatGenerate and Merge, the shipped ref data and a new VERSION.
	 */
	private static void makeIncoming(File incoming, String version) throws Exception
	{
		File gen = tmp.newFolder();
		Path dumps = Files.createDirectories(gen.toPath().resolve("data/dumps"));
		// Relative to the working directory: the project's sample dump.
		String dump = new String(Files.readAllBytes(Paths.get("data/dumps/lpt.dmp")));
		String[] lines = dump.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			// In the dump each network line is followed by its fields line, so the last block gets
			// the fields of the third /27 slot.
			if (lines[i].equals("203.0.113.0")) lines[i + 1] = lines[Arrays.asList(lines).indexOf("198.51.100.64") + 1];
		}
		Files.write(dumps.resolve("lpt-new.dmp"), String.join("\n", lines).getBytes());
		// The extra setting points the generator at the edited dump.
		GPFDatGenerateTest.generate(gen, "\nLPT_DMP_FILE=dumps/lpt-new.dmp\n");
		incoming.mkdirs();
		// in a child JVM as users run it: Merge's static record layout is the running server's too
		Process merge = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			Merge.class.getName(), gen + "/data/lpt.dat", gen + "/data/networks.dat", incoming + "/lpt.dat").inheritIO().start();
		// A nonzero exit means the merge failed and the data set is unusable.
		assertEquals(0, merge.waitFor());
		// Adds the project's reference files so incoming is a whole data set.
		for (File f : new File("data/current").listFiles())
		{
			Files.copy(f.toPath(), new File(incoming, f.getName()).toPath());
		}
		// The version word comes first, and the rest of the line is description.
		Files.write(new File(incoming, "VERSION").toPath(), (version + " updated sample data set\n").getBytes());
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// A 30-second deadline; the condition is polled every 200 ms, and the assertion fails once
		// the deadline passes.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** The LPT files (lpt.dat and its merge file .lpt.dat) under dir that this JVM holds open. */
	private static List<Path> openLptFiles(File dir) throws Exception
	{
		List<Path> open = new ArrayList<Path>();
		// Lists this process's open descriptors as symbolic links, so it needs a /proc file
		// system.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
		{
			for (Path fd : fds)
			{
				try
				{
					Path target = Files.readSymbolicLink(fd);
					// The canonical path lets a symlinked temp folder still match;
					// endsWith("lpt.dat") catches both lpt.dat and .lpt.dat.
					if (target.startsWith(dir.getCanonicalPath()) && target.toString().endsWith("lpt.dat")) open.add(target);
				}
				catch (IOException closedMeanwhile)
				{
				}
			}
		}
		return open;
	}

	@Test
	public void updateFileLoadsTheNewDataSetAndRegistersItsVersion() throws Exception
	{
		String before = city("203.0.113.5");
		String expected = city("198.51.100.70");
		// The two cities must differ, or a later match would prove nothing.
		assertNotEquals(expected, before);

		// as dataUpdate leaves it: incoming becomes current, the old current is kept as backup
		File incoming = new File(data, "incoming");
		makeIncoming(incoming, "net_version_20240701");
		File current = new File(data, "current");
		Files.move(current.toPath(), new File(data, "backup").toPath());
		Files.move(incoming.toPath(), current.toPath());
		// Written only after both moves, so the server never sees a marker before the new files
		// are in place; it holds just the version word.
		Files.write(new File(current, ".update").toPath(), "net_version_20240701\n".getBytes());

		waitFor("the new data", () -> expected.equals(city("203.0.113.5")));
		// The server deletes the marker once it takes up the update.
		assertFalse(new File(current, ".update").exists());
		waitFor("the new version", () -> "net_version_20240701".equals(Accountant.getCachedDataVersion()));
		assertTrue(Accountant.getRegisteredVersions().contains("Current QVData version=net_version_20240701"));
		assertEquals(expected, city("198.51.100.70"));
		// An empty list shows that after the reload this JVM holds no LPT file under current open.
		assertEquals(new ArrayList<Path>(), openLptFiles(current));
	}

	@Test
	public void failingUpdateLeavesTheServerServingUnderRunAlways() throws Exception
	{
		File current = new File(data, "current");
		String before = city("203.0.113.5");
		String version = Accountant.getCachedDataVersion();
		// an update whose LPT file is missing
		Path lpt = new File(current, "lpt.dat").toPath();
		Path aside = new File(tmp.getRoot(), "lpt.dat.aside").toPath();
		// Moved aside rather than deleted, so it can be put back at the end.
		Files.move(lpt, aside);
		// Cleared just before the marker, so only errors from this update count.
		errors.clear();
		Files.write(new File(current, ".update").toPath(), "net_version_broken\n".getBytes());

		waitFor("the update to fail", () -> !errors.isEmpty());
		// The first error must come from the updater's run loop, which shows the failure was
		// caught there.
		assertTrue(errors.toString(), errors.get(0).startsWith("Caught in LPTUpdator.run()"));
		assertEquals(before, city("203.0.113.5"));
		assertEquals(version, Accountant.getCachedDataVersion());
		// Put back so the shared data folder is whole again for the other test and for shutdown.
		Files.move(aside, lpt, StandardCopyOption.REPLACE_EXISTING);
	}
}
