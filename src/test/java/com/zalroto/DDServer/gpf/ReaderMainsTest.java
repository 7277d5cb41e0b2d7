/*
 * Captures standard output while running the mains of IntReader and ShortReader, and checks that
 * only IntReader prints: "val: " and the number it was given.
 */
package com.zalroto.DDServer.gpf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ReaderMainsTest
{
	@Test
	public void intReaderMainPrintsTheValueAndShortReaderMainRunsSilently()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(buf, true));
		try
		{
			IntReader.main(new String[] { "-123456" });
			ShortReader.main(new String[] { "258" });
		}
		finally
		{
			// Restored in finally, so a failing main does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		assertEquals("val: -123456" + System.lineSeparator(), buf.toString());
	}
}
