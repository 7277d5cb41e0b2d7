/*
 * Exercises the accounting ledgers end to end. serveAndStop runs one server, sends a found and a
 * not-found lookup plus an API 9 request to EchoPlugin, stops the server, and keeps the one
 * spooled .qvl and .qvi file. The tests decode those two files through LedgerReader with a
 * PrinterScribe or a mock listener, through ldump's Main in a child JVM, and through QviReader.
 * Since the tests share the files made in @BeforeClass, they only read them. One further test
 * writes ledger records from two threads into memory instead.
 */
package com.zalroto.DDServer.acct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.zalroto.DDServer.TestServer;
import com.zalroto.DDServer.acct.ldump.PrinterScribe;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QIPInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/**
 * One licensed server (key naming mobileProbe, accounting level all, the test plug-in EchoPlugin
 * on API 9) serves a found and a not-found lookup and one plug-in request, then stops; the tests
 * read the spooled ledgers.
 */
public class LedgerTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The live ledger folder; after stop it must hold no ledger, the files having gone to
	 * acct/spool.
	 */
	private static File acct;
	private static File qvl;
	private static File qvi;

	/** Waits until the server has opened a ledger file with the given suffix. */
	static void awaitLedger(File dir, String suffix) throws InterruptedException
	{
		// Twenty seconds at most; after that the assertion fails and names the missing suffix.
		long end = System.currentTimeMillis() + 20000;
		// The TestServer constructor returns once TCP connects, which need not mean the ledger
		// exists yet, so this polls every 50 ms.
		while (dir.list((d, name) -> name.endsWith(suffix)).length == 0)
		{
			assertTrue("no " + suffix + " opened", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The one file of dir with that suffix. */
	static File only(File dir, String suffix)
	{
		File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
		// Exactly one match is required; zero or several fail here rather than one being picked.
		assertEquals(1, files.length);
		return files[0];
	}

	/** The events of a ledger file as ldump's PrinterScribe prints them. */
	static List<String> dump(File ledger) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LedgerReader reader = new LedgerReader();
		// The reader passes each decoded event to the PrinterScribe, and the printed text is then
		// split on the platform line separator, one entry per line.
		reader.addLedgerListener(new PrinterScribe(new PrintStream(bytes, true)));
		try (InputStream in = new FileInputStream(ledger))
		{
			reader.readFrom(in);
		}
		return Arrays.asList(bytes.toString().split(System.lineSeparator()));
	}

	static List<String> lines(List<String> lines, String prefix)
	{
		return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
	}

	/** Looks up one address of the sample data (found) and one outside it (not found). */
	static void lookUpFoundAndNotFound(TestServer.Client client) throws Exception
	{
		// Function 1 with a count of 2 and two addresses. The reply is status 0, the count 2, then
		// one QIPInfo per address. Both are read so the stream ends exactly at this reply.
		DataInputStream in = client.call(1, 1, "", 2, new IPAddress("192.0.2.10"), new IPAddress("198.18.0.1"));
		assertEquals(0, in.readByte());
		assertEquals(2, in.readInt());
		new QIPInfo().read(in);
		new QIPInfo().read(in);
	}

	@BeforeClass
	public static void serveAndStop() throws Exception
	{
		// Level all ledgers both found and not-found lookups; the plug-in settings register
		// EchoPlugin as plug-in p answering API id 9.
		TestServer.settings(tmp.getRoot(), "zalroto.acctLevel=all", "zalroto.plugin.names=p",
			"zalroto.plugin.p.class=" + EchoPlugin.class.getName(), "zalroto.plugin.p.apiId=9");
		acct = new File(tmp.getRoot(), "acct");
		// The key names mobileProbe; in AccountantLevelTest, a key without it spools no .qvi.
		TestServer server = new TestServer("mobileProbe");
		awaitLedger(acct, ".qvl");
		awaitLedger(acct, ".qvi");
		try (TestServer.Client client = server.connect())
		{
			lookUpFoundAndNotFound(client);
			// API 9, function 7 and the UTF word hello reach EchoPlugin.Invoke, which fires its
			// lookup and answers status byte 0.
			assertEquals(0, client.call(9, 7, "", "hello").readByte());
		}
		// Stopping leaves the ledgers in acct/spool, where only() must find exactly one of each.
		server.stop();
		File spool = new File(acct, "spool");
		qvl = only(spool, ".qvl");
		qvi = only(spool, ".qvi");
	}

	@Test
	public void lookupsAreLedgeredAndTheLedgersSpooledWhenTheServerStops() throws Exception
	{
		// An empty live folder after stop shows that both ledgers were spooled rather than left
		// open.
		assertEquals(0, acct.list((d, name) -> name.endsWith(".qvl") || name.endsWith(".qvi")).length);
		List<String> events = dump(qvl);
		String header = events.get(0);
		assertTrue(header, header.startsWith("fileBegin: name=" + qvl.getName() + " {"));
		// The header carries the mocked licence: assetID and customerID from the mock, and
		// licenseID from dds1 plus the start of LICENSE_KEY.
		for (String entry : new String[] { "ledgerVersion=5.0", "softwareVersion=6.2.0.28", "assetID=dds1",
			"customerID=cust1", "licenseID=dds1:0123456789abcdef", "Current QVData version=net_version_" })
		{
			assertTrue(entry, header.contains(entry));
		}
		assertTrue(events.get(1).startsWith("timestamp: date="));
		// One provider, index 1, with the empty customer ID the client sent.
		assertEquals(Arrays.asList("providerInstantiated: index=1 {customerID=}"), lines(events, "providerInstantiated"));
		List<String> annotations = lines(events, "packetAnnotation");
		assertEquals(1, annotations.size());
		assertTrue(annotations.get(0).contains("contents=provider.keySet"));
		assertTrue(annotations.get(0).contains("providerIndex=1"));
		List<String> found = lines(events, "infoFound");
		assertEquals(1, found.size());
		assertTrue(found.get(0).startsWith("infoFound: ip=192.0.2.10 "));
		List<String> notFound = lines(events, "infoNotFound");
		assertEquals(1, notFound.size());
		assertTrue(notFound.get(0).startsWith("infoNotFound: ip=198.18.0.1 "));
		assertTrue(events.get(events.size() - 1).startsWith("fileEnd: name=" + qvl.getName()));

		// The nonce printed in the ledger header must equal the one saved with the instance data,
		// whose saved query count is 0.
		Map instance = Accountant.loadInstanceData();
		Matcher nonce = Pattern.compile("nonce=([0-9a-f]+)").matcher(header);
		assertTrue(nonce.find());
		assertEquals(nonce.group(1), instance.get("nonce"));
		assertEquals("0", instance.get("queryCount"));
	}

	@Test
	public void pluginLookupLandsInTheInfoLedgerAsNewEvent() throws Exception
	{
		List<String> events = dump(qvi);
		assertTrue(events.get(0).startsWith("fileBegin: name=" + qvi.getName()));
		// EchoPlugin's map keeps insertion order, so its keys and values print as
		// function|7|word|hello|.
		assertEquals(Arrays.asList("New Event: function|7|word|hello| (fired)"), lines(events, "New Event"));
		// No line in the info ledger starts with info, and the lookup ledger below holds no
		// plug-in event.
		assertEquals(0, lines(events, "info").size());
		assertEquals(0, lines(dump(qvl), "New Event").size());

		LedgerListener listener = mock(LedgerListener.class);
		LedgerReader reader = new LedgerReader();
		reader.addLedgerListener(listener);
		try (InputStream in = new FileInputStream(qvi))
		{
			reader.readFrom(in);
		}
		ArgumentCaptor<NewLedgerEvent> event = ArgumentCaptor.forClass(NewLedgerEvent.class);
		// verify without times means exactly one newEvent call for the whole file.
		verify(listener).newEvent(event.capture());
		assertEquals(LedgerConstants.NEW_EVENT, event.getValue().getType());
	}

	@Test
	public void newEventsFromTwoThreadsKeepEveryRecordWhole() throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The manager appends each buffer it is handed to the in-memory file and resets it, so no
		// file is written.
		LedgerScribe scribe = LedgerScribe.makeBufferedScribe(new LedgerManager()
		{
			public void writeByteStream(ByteArrayOutputStream b)
			{
				file.writeBytes(b.toByteArray());
				b.reset();
			}

			public void close()
			{
			}
		});
		NewLedgerEvent event = new NewLedgerEvent(this, LedgerConstants.NEW_EVENT, Collections.singletonMap("word", "hello"), 1, null);
		// Both threads write the same event 20000 times through one scribe.
		Runnable write = () -> { for (int i = 0; i < 20000; i++) scribe.newEvent(event); };
		Thread other = new Thread(write);
		other.start();
		write.run();
		other.join();
		// Writes out what is still buffered, so the reader sees every record.
		scribe.flush();
		LedgerListener listener = mock(LedgerListener.class);
		LedgerReader reader = new LedgerReader();
		reader.addLedgerListener(listener);
		reader.readFrom(new ByteArrayInputStream(file.toByteArray()));
		// 40000 = 2 × 20000; a record torn by interleaved writes would leave the count short or
		// break the read.
		verify(listener, times(40000)).newEvent(any());
	}

	private static Process ldump(File out, File... files) throws Exception
	{
		// Four fixed words (the java binary, -cp, this JVM's class path and ldump's Main class),
		// then one argument per file.
		String[] command = new String[files.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = com.zalroto.DDServer.acct.ldump.Main.class.getName();
		for (int i = 0; i < files.length; i++)
		{
			command[i + 4] = files[i].getPath();
		}
		// The child's output and errors both go to out, which the tests compare or inspect.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
	}

	@Test
	public void ldumpPrintsEveryEventOfPlainAndGzippedLedgers() throws Exception
	{
		// A gzip copy of the .qvl; ldump must print it exactly as it prints the plain file.
		File gz = new File(tmp.getRoot(), qvl.getName() + ".gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz)))
		{
			Files.copy(qvl.toPath(), out);
		}
		File out = tmp.newFile();
		assertEquals(0, ldump(out, qvl, qvi, gz).waitFor());
		// The expected output is the in-process dump of each file in argument order: qvl, qvi,
		// then the gzip copy printed as qvl again, each line ending in the platform separator.
		String expected = String.join(System.lineSeparator(), dump(qvl)) + System.lineSeparator()
			+ String.join(System.lineSeparator(), dump(qvi)) + System.lineSeparator()
			+ String.join(System.lineSeparator(), dump(qvl)) + System.lineSeparator();
		assertEquals(expected, new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void ldumpExitsOneForAnUnreadableFile() throws Exception
	{
		File out = tmp.newFile();
		// A missing file gives exit status 1 and a message starting with Can't read from file:.
		assertEquals(1, ldump(out, new File(tmp.getRoot(), "missing.qvl")).waitFor());
		assertTrue(new String(Files.readAllBytes(out.toPath())).startsWith("Can't read from file: "));
	}

	private static String qviReader(String... args)
	{
		// QviReader.main prints to System.out, so its output is captured here and the console is
		// restored in finally even if main throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			QviReader.main(args);
		}
		finally
		{
			System.setOut(stdout);
		}
		return bytes.toString();
	}

	@Test
	public void qviReaderPrintsTheHeaderAndTheEvents() throws Exception
	{
		String printed = qviReader(qvi.getPath());
		assertTrue(printed, printed.startsWith("-------------------------" + System.lineSeparator() + "-- file header"));
		assertTrue(printed.contains("fileName=" + qvi.getName()));
		assertTrue(printed.contains("ledgerVersion=5.0"));
		assertTrue(printed.contains("fileBegin event"));
		assertTrue(printed.contains("word=hello"));
		assertTrue(printed.endsWith("fileEnd event" + System.lineSeparator()));
	}

	@Test
	public void qviReaderWantsOneQviFile() throws Exception
	{
		// Given a .qvl path, QviReader prints only this message.
		assertEquals(".qvi file name required" + System.lineSeparator(), qviReader(qvl.getPath()));
	}
}
