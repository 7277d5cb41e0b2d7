/*
 * Runs Merge.main over the generated LPT and netmask files, then reads the output back with
 * Merge.readHeader, IntReader and GPFDatUtils. The checks cover the record size in the header, the
 * field list, and the start-end address range of every row. Equal neighbouring ranges must come
 * out as one, and reserved rows must be left out. The rows alone are then run through crunchLPT
 * via the trickling stream, and since no two neighbours are still equal, they must come back byte
 * for byte.
 */
package com.zalroto.DDServer.gpf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalroto.Net.Types.IPAddress;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainCollapsesEqualNeighboursSkipsSpecialRowsAndWritesTheRealHeader() throws Exception
	{
		File dir = tmp.getRoot();
		GPFDatGenerateTest.generate(dir, "");
		File merged = new File(dir, "data/current/lpt.dat");
		// Merge writes to the given path and does not create its folder.
		merged.getParentFile().mkdirs();
		// Arguments in order: input LPT, input netmask, output file.
		Merge.main(new String[] { dir + "/data/lpt.dat", dir + "/data/networks.dat", merged.getPath() });

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(merged))))
		{
			Merge merge = new Merge();
			// Header values are byte arrays, and each is decoded as an int from offset 0.
			Map header = merge.readHeader(in, merge.getHeaderList());
			IntReader ints = new IntReader();
			int count = ints.getIntValFromBytes((byte[]) header.get(Merge.NO_OF_RECORDS), 0);
			int size = ints.getIntValFromBytes((byte[]) header.get(Merge.RECORD_SIZE), 0);
			// Each row holds 47 field bytes after its address pair.
			assertEquals(47, size);
			// The field list sits between the header and the rows, so it must be read to reach the
			// first row.
			assertEquals(28, new GPFDatUtils().getLPTFields(in).size());
			List<String> ranges = new ArrayList<>();
			for (int i = 0; i < count; i++)
			{
				// A row is two ints, start then end address, followed by size field bytes;
				// skipping size bytes lands on the next row.
				ranges.add(new IPAddress(in.readInt()) + "-" + new IPAddress(in.readInt()));
				in.skipBytes(size);
			}
			// Reading -1 here shows that the header's count matches the rows exactly.
			assertEquals(-1, in.read());
			// the two equal /25 records of 192.0.2 are one range; the R row 198.51.101 is left out
			assertEquals(Arrays.asList("192.0.2.0-192.0.2.255", "198.51.100.0-198.51.100.31",
				"198.51.100.32-198.51.100.63", "198.51.100.64-198.51.100.95", "203.0.113.0-203.0.113.255"), ranges);
		}

		// the server's merge step (crunchLPT) over these ranges, read a few bytes at a time
		byte[] file = Files.readAllBytes(merged.toPath());
		// Each row is 8 address bytes plus 47 field bytes, so the five rows are the last 5 × 55 =
		// 275 bytes of the file.
		byte[] rows = Arrays.copyOfRange(file, file.length - 5 * (8 + 47), file.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Merge crunch = new Merge();
		// Feeding through trickle checks that crunchLPT completes each row across 3-byte reads.
		crunch.crunchLPT(GPFv3ImplementorTest.trickle(new ByteArrayInputStream(rows)), out, 47, null, false);
		assertEquals(5, crunch.getNumRecords());
		// The rows are already merged, so crunching again must keep all five and change no byte.
		assertArrayEquals(rows, out.toByteArray());
	}
}
