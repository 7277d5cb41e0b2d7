/*
 * Runs GPFDatGenerate in a child JVM on the sample dumps and checks the files it writes.
 * networks.dat holds one byte per /24 block, and lpt.dat holds blocks of fixed-length records
 * keyed by the same /24 index. TestServer.settings also calls generate first, so the server tests
 * run on this layout. Normal mode writes into data, and update mode writes into data/landing.
 */
package com.zalroto.DDServer.gpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPFDatGenerateTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs GPFDatGenerate as users do, in a child JVM whose working folder dir holds a copy of
	 * ZalrotoConfig.ini (plus extra lines) and of the sample dumps.
	 */
	public static void generate(File dir, String extraSettings) throws Exception
	{
		Path ini = dir.toPath().resolve("ZalrotoConfig.ini");
		// The child reads ZalrotoConfig.ini from its working folder, so a copy goes there with
		// extraSettings appended, e.g. GENERATOR_MODE=update and its newline.
		Files.copy(Paths.get("ZalrotoConfig.ini"), ini);
		Files.write(ini, extraSettings.getBytes(), StandardOpenOption.APPEND);
		Path dumps = Files.createDirectories(dir.toPath().resolve("data/dumps"));
		Files.createDirectories(dir.toPath().resolve("data/landing"));
		Files.copy(Paths.get("data/dumps/networks.dmp"), dumps.resolve("networks.dmp"));
		Files.copy(Paths.get("data/dumps/lpt.dmp"), dumps.resolve("lpt.dmp"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), GPFDatGenerate.class.getName())
			.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "generate.log")).start();
		// A non-zero exit fails here; the child's output stays in dir/generate.log.
		assertEquals(0, p.waitFor());
	}

	private static int index(int a, int b, int c)
	{
		// The /24 block index of a.b.c, e.g. 192.0.2 gives 192*65536 + 0*256 + 2 = 12582914.
		return (a << 16) + (b << 8) + c;
	}

	/** Block length by index, in file order, of an LPT dat file. */
	private static Map<Integer, Integer> blocks(File lpt) throws Exception
	{
		Map<Integer, Integer> blocks = new LinkedHashMap<>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(lpt)))
		{
			GPFDatUtils utils = new GPFDatUtils();
			// The field header is read first, leaving the stream at the first record block;
			// LONGITUDE must not be among the kept fields.
			assertFalse(utils.getLPTFields(in).contains("LONGITUDE"));
			while (true)
			{
				// Each call reads one block and sets m_index to its /24 index; the LinkedHashMap
				// keeps the blocks in file order.
				int length = utils.getLPTRecordsForUpdate(in).length;
				blocks.put(utils.m_index, length);
			}
		}
		catch (EOFException end)
		{
			return blocks;
		}
	}

	@Test
	public void normalModeWritesNetworksAndLptDatFromTheDumps() throws Exception
	{
		generate(tmp.getRoot(), "");
		File data = new File(tmp.getRoot(), "data");
		byte[] netmask = Files.readAllBytes(new File(data, "networks.dat").toPath());
		// One byte for each of the 2^24 /24 blocks.
		assertEquals(1 << 24, netmask.length);
		assertEquals((byte) 128, netmask[index(192, 0, 2)]);
		assertEquals((byte) 224, netmask[index(198, 51, 100)]);
		assertEquals(NetMask.RESERVED, netmask[index(198, 51, 101)]);

		// VALID plus the 27 dumped fields kept: 47 bytes a record
		Map<Integer, Integer> expected = new LinkedHashMap<>();
		// Block length is record count × 47: two records for 192.0.2, eight for 198.51.100, and
		// one each for the other two.
		expected.put(index(192, 0, 2), 2 * 47);
		expected.put(index(198, 51, 100), 8 * 47);
		expected.put(index(198, 51, 101), 47);
		expected.put(index(203, 0, 113), 47);
		assertEquals(expected, blocks(new File(data, "lpt.dat")));
	}

	@Test
	public void updateModeWritesIntoTheLandingFolder() throws Exception
	{
		generate(tmp.getRoot(), "GENERATOR_MODE=update\n");
		File data = new File(tmp.getRoot(), "data");
		// In update mode nothing is written to data itself.
		assertFalse(new File(data, "networks.dat").exists());
		assertEquals(1 << 24, new File(data, "landing/networks.dat").length());
		assertTrue(blocks(new File(data, "landing/lpt.dat")).containsKey(index(203, 0, 113)));
	}
}
