/*
 * Builds a small sample data set with GPFDatGenerateTest in a temporary folder, points the data
 * directory setting at it and checks GPFv3Implementor against it. One test looks up addresses and
 * expects the generated fields, the reserved mask, or a regular but invalid record. The other
 * reloads both data files through a stream that yields at most three bytes a read. It then feeds a
 * truncated LPT copy and an empty netmask file, expects each to throw, and checks that the earlier
 * data and the concurrency setting survive. The data directory is a global property, so each test
 * sets it before building the implementor.
 */
package com.zalroto.DDServer.gpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPFv3ImplementorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lookupsGiveTheDumpedFieldsOrTheSpecialCode() throws Exception
	{
		// Writes networks.dat and lpt.dat under data in the root; the second argument carries
		// extra generator settings, and none are given here.
		GPFDatGenerateTest.generate(tmp.getRoot(), "");
		// The constructor is given no path, so this setting must be in place before it runs.
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.dataDirectory=" + new File(tmp.getRoot(), "data") });
		GPFv3Implementor gpf = new GPFv3Implementor();

		// The upper half of a /24 whose two /25 halves carry equal fields; MergeTest sees them
		// merged into one range.
		GPFRecord upper25 = gpf.getIPInfo(new IPAddress("192.0.2.200"));
		assertEquals(NetMask.REGULAR, upper25.getMask());
		assertEquals(100, upper25.getIntField(GPFType.get("city_code")));
		assertEquals(415, upper25.getIntField(GPFType.get("area_code")));
		// second /27 slot of 198.51.100
		GPFRecord slot = gpf.getIPInfo(new IPAddress("198.51.100.40"));
		assertEquals(200, slot.getIntField(GPFType.get("city_code")));
		assertEquals(64500, slot.getIntField(GPFType.get("asn_id")));

		// A network with an R row reports the RESERVED mask instead of fields.
		assertEquals(NetMask.RESERVED, gpf.getIPInfo(new IPAddress("198.51.101.7")).getMask());
		// An address in no generated network still gets a record: a REGULAR mask but valid()
		// false, so callers must test valid() and not null.
		GPFRecord outside = gpf.getIPInfo(new IPAddress("192.0.3.1"));
		assertEquals(NetMask.REGULAR, outside.getMask());
		assertFalse(outside.valid());
		assertTrue(upper25.valid());
	}

	/** A stream that hands on at most 3 bytes a read and has none ready, as network streams may. */
	static InputStream trickle(InputStream in)
	{
		// With available() forced to 0 and each read capped at 3 bytes, a reader that sizes reads
		// by available() or expects one read to fill a record gets a half-filled record.
		return new FilterInputStream(new BufferedInputStream(in))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 3));
			}

			public int available()
			{
				return 0;
			}
		};
	}

	@Test
	public void reloadsReadStreamsInSmallPiecesAndKeepTheOldDataAndStateWhenOneFails() throws Exception
	{
		GPFDatGenerateTest.generate(tmp.getRoot(), "");
		File data = new File(tmp.getRoot(), "data");
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.dataDirectory=" + data });
		GPFv3Implementor gpf = new GPFv3Implementor();
		// Set before the reloads; the asserts after each reload show that reloading does not reset
		// it.
		gpf.setConcurrency(1);
		gpf.ReloadNetMask(trickle(new FileInputStream(new File(data, "networks.dat"))));
		assertEquals(1, gpf.getConcurrency());
		gpf.ReloadLPT(trickle(new FileInputStream(new File(data, "lpt.dat"))));
		assertEquals(100, gpf.getIPInfo(new IPAddress("192.0.2.200")).getIntField(GPFType.get("city_code")));

		// a copy that stops inside the last block (203.0.113), and an empty netmask file
		byte[] lpt = Files.readAllBytes(new File(data, "lpt.dat").toPath());
		try
		{
			// Cutting 10 bytes ends the stream inside a record of the last block, which must raise
			// an exception rather than load a short table.
			gpf.ReloadLPT(new ByteArrayInputStream(Arrays.copyOf(lpt, lpt.length - 10)));
			fail();
		}
		catch (ZalrotoException expected)
		{
		}
		try
		{
			// A zero-length netmask stream must be refused as well.
			gpf.ReloadNetMask(new ByteArrayInputStream(new byte[0]));
			fail();
		}
		catch (ZalrotoException expected)
		{
		}
		// After both failures, the concurrency and the last block, which the truncated copy
		// lacked, still come from the earlier good load.
		assertEquals(1, gpf.getConcurrency());
		assertTrue(gpf.getIPInfo(new IPAddress("203.0.113.5")).valid());
	}
}
