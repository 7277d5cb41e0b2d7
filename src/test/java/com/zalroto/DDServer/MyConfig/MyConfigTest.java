/*
 * Checks the main methods of MyConfig and MyConfigFile. MyConfig's printout is captured by
 * swapping System.out. MyConfigFile runs in a child JVM inside a fresh folder whose
 * ZalrotoConfig.ini points MYCONFIGFILE_DIR at that folder, and only the exit status is checked.
 * An exit of -1 is seen as status 255.
 */
package com.zalroto.DDServer.MyConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void myConfigMainPrintsResolutionMapOfShippedMyConfig() throws Exception
	{
		// The original stream is restored in finally, so a failing main does not leave stdout
		// captured for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			// With no arguments it reads the shipped myconfig through the test's working
			// directory.
			MyConfig.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains("Resolution Map:"));
		assertTrue(printed, printed.contains("City : 1"));
		assertTrue(printed, printed.contains("Continent_CF : 0"));
	}

	@Test
	public void myConfigFileMainExitsMinusOneForMissingFile() throws Exception
	{
		// Process statuses keep only the low 8 bits on common platforms, so an exit with -1 is
		// seen as 255.
		assertEquals(255, runMyConfigFileMain(null));
	}

	@Test
	public void myConfigFileMainExitsMinusOneForMalformedSectionLine() throws Exception
	{
		assertEquals(255, runMyConfigFileMain("Begin MyResolution\nCity\nEnd MyResolution\n"));
	}

	/**
	 * Runs MyConfigFile main in a child JVM in a folder holding ZalrotoConfig.ini and, unless
	 * myconfig is null, a zalroto.myconfig with that text; returns the exit status.
	 */
	private int runMyConfigFileMain(String myconfig) throws Exception
	{
		File dir = tmp.newFolder();
		// MYCONFIGFILE_DIR=. makes the child look for zalroto.myconfig in its own working folder.
		Files.write(new File(dir, "ZalrotoConfig.ini").toPath(), "MYCONFIGFILE_DIR=.\n".getBytes());
		if (myconfig != null)
		{
			Files.write(new File(dir, "zalroto.myconfig").toPath(), myconfig.getBytes());
		}
		// Output is merged and discarded so the child never blocks on a full pipe while waitFor
		// runs.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), MyConfigFile.class.getName())
			.directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return p.waitFor();
	}
}
