/*
 * Runs EFSUpdateWorker and LedgerTransferWorker in process, joined as their mains join them:
 * configure, run, then read the exit status. They work against a StagingServer started on a free
 * port for each test, with fresh data and spool folders. Class setup points every extended-field
 * folder into one temporary tree and checks that a mocked licence yields an asset id. The
 * data-update tests cover a full bundle with newer EFS sets, a binary patch bundle, a local
 * archive and refused archives. The ledger tests cover posting spooled files and keeping them on a
 * failed answer; one test checks KeyValueFieldBodyFormat, and one runs the real main as a child
 * JVM.
 */
package com.zalroto.DDServer.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalroto.DDServer.License;
import com.zalroto.DDServer.TestServer;
import com.zalroto.Util.LicenseImpl;
import com.zalroto.foundation.QVProperties;
import com.zalroto.staging.StagingServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;

/**
 * dataUpdate and ledgerXfer against the staging stand-in, joined as their mains join
 * them, behind a licence Mockito makes valid.
 */
public class StagingClientsTest
{
	@ClassRule
	public static TemporaryFolder classTmp = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** FileUtils keeps its EF folders for the whole JVM, so they are one per class. */
	private static File ef;

	private HttpServer staging;
	private File stagingFolder;
	private File data;
	private File spool;
	private String url;

	@BeforeClass
	public static void licensedSettings() throws Exception
	{
		ef = classTmp.newFolder("ef");
		new File(ef, "current").mkdir();
		Properties p = new Properties();
		p.setProperty("zalroto.licenseFile", "license.dat");
		p.setProperty("zalroto.lptName", "lpt.dat");
		p.setProperty("zalroto.acctDirectory", classTmp.newFolder("acct").getPath());
		p.setProperty("http.usessl", "false");
		p.setProperty("http.proxySet", "false");
		// The empty name maps to the base extendedField folder; each other name maps to its own
		// subfolder, e.g. incoming gives zalroto.incomingEF.folder.
		for (String f : new String[] { "", "incoming", "current", "previous", "error" })
		{
			String name = f.isEmpty() ? "zalroto.extendedField.folder" : "zalroto." + f + "EF.folder";
			p.setProperty(name, TestServer.relativeToWorkingDir(new File(ef, f)));
		}
		QVProperties.setPropertiesFromProperties(p);
		// The mock holds only inside this try; a non-null asset id shows a licence loads while it
		// does.
		try (MockedConstruction<LicenseImpl> licensed = TestServer.license(""))
		{
			assertNotNull(License.loadLicenseForTask().getAssetID());
		}
	}

	@Before
	public void stagingAndData() throws Exception
	{
		stagingFolder = tmp.newFolder("staging");
		// Port 0 lets the system pick a free port, which is read back to build the URLs.
		staging = StagingServer.start(0, stagingFolder);
		url = "http://127.0.0.1:" + staging.getAddress().getPort();
		data = tmp.newFolder("data");
		spool = tmp.newFolder("spool");
		Properties p = new Properties();
		p.setProperty("zalroto.dataDirectory", data.getPath());
		p.setProperty("zalroto.acctSpoolDirectory", spool.getPath());
		p.setProperty("stagingURL", url);
		// The update and upload endpoints share the base URL, so both reach this server.
		p.setProperty("updateURI", url + StagingServer.UPDATE_PATH);
		p.setProperty("uploadURI", url + StagingServer.UPLOAD_PATH);
		QVProperties.setPropertiesFromProperties(p);
		// The current data starts at an older version word, so the staging bundles count as newer,
		// and the patch bundle below is named after this word.
		write(new File(data, "current/VERSION"), "net_version_20240601 sample data set");
		write(new File(data, "current/lpt.dat"), "old lpt records");
		write(new File(data, "current/ref_cities.dat"), "old cities");
	}

	@After
	public void stopStaging()
	{
		// stop(0) returns without waiting for open exchanges.
		staging.stop(0);
	}

	/** As task.gpfupdate.Main joins the worker; archive is its -file= value or null. */
	private static int dataUpdate(File archive)
	{
		EFSUpdateWorker worker = new EFSUpdateWorker();
		// With null the worker fetches from updateURI; with a file it unpacks that archive
		// instead.
		worker.configure(archive);
		worker.run();
		return worker.getExitStatus();
	}

	/** As task.qvlxfer.Main joins the worker. */
	private static int ledgerXfer()
	{
		LedgerTransferWorker worker = new LedgerTransferWorker();
		worker.configure();
		worker.run();
		return worker.getExitStatus();
	}

	@Test
	public void dataUpdateFetchesReplaceBundleAndNewerEfsSets() throws Exception
	{
		zip(new File(stagingFolder, "lpt/full.zip"), "lpt.dat", "new lpt records", "VERSION", "net_version_20240701 full",
			"ref_cities.dat", "new cities");
		// isp is version 2 on staging but 1 locally, while geo is 1 on both, so only isp should be
		// fetched.
		zip(new File(stagingFolder, "efs/isp.zip"), "isp.xml", "<file name=\"isp.dat\" type=\"isp\" version=\"2\"/>");
		zip(new File(stagingFolder, "efs/geo.zip"), "geo.xml", "<file name=\"geo.dat\" type=\"geo\" version=\"1\"/>");
		write(new File(ef, "current/isp.xml"), "<file name=\"isp.dat\" type=\"isp\" version=\"1\"/>");
		write(new File(ef, "current/geo.xml"), "<file name=\"geo.dat\" type=\"geo\" version=\"1\"/>");

		assertEquals(0, dataUpdate(null));
		assertEquals("new lpt records", read(new File(data, "current/lpt.dat")));
		assertEquals("new cities", read(new File(data, "current/ref_cities.dat")));
		// .update receives just the version word from the new VERSION file, the marker the running
		// server watches.
		assertEquals("net_version_20240701", read(new File(data, "current/.update")).trim());
		assertEquals("old lpt records", read(new File(data, "backup/lpt.dat")));
		// incoming was renamed to current, so it no longer exists.
		assertFalse(new File(data, "incoming").exists());
		assertArrayEquals(Files.readAllBytes(new File(stagingFolder, "efs/isp.zip").toPath()),
			Files.readAllBytes(new File(ef, "incoming/isp.zip").toPath()));
		assertFalse("same version is not fetched", new File(ef, "incoming/geo.zip").exists());
	}

	@Test
	public void dataUpdateMergesPatchBundleAndKeepsTheOtherDataFiles() throws Exception
	{
		// ISO-8859-1 maps each char to one byte, so the diff covers exactly these bytes.
		byte[] old = "old lpt records".getBytes(StandardCharsets.ISO_8859_1);
		byte[] neu = "old lpt records and some patched-in ones".getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		Diff.diff(old, neu, patch);
		// Named after the version word in current/VERSION.
		File bundle = new File(stagingFolder, "lpt/patch/net_version_20240601.zip");
		bundle.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bundle)))
		{
			out.putNextEntry(new ZipEntry("VERSION"));
			out.write("net_version_20240801 patch".getBytes(StandardCharsets.ISO_8859_1));
			// lpt.upd carries the bsdiff patch; applied to the current lpt.dat, it must give neu.
			out.putNextEntry(new ZipEntry("lpt.upd"));
			out.write(patch.toByteArray());
		}

		assertEquals(0, dataUpdate(null));
		assertArrayEquals(neu, Files.readAllBytes(new File(data, "current/lpt.dat").toPath()));
		// A patch bundle has no reference files, so the current ones stay.
		assertEquals("old cities", read(new File(data, "current/ref_cities.dat")));
		assertEquals("net_version_20240801", read(new File(data, "current/.update")).trim());
		assertEquals("old lpt records", read(new File(data, "backup/lpt.dat")));
	}

	@Test
	public void dataUpdateFromLocalArchive() throws Exception
	{
		// a VERSION line holding only the version word
		File archive = zip(tmp.newFile("bundle.zip"), "lpt.dat", "archived lpt records", "VERSION", "net_version_20240901");

		assertEquals(0, dataUpdate(archive));
		assertEquals("archived lpt records", read(new File(data, "current/lpt.dat")));
		assertEquals("net_version_20240901", read(new File(data, "current/.update")).trim());
		assertEquals("old lpt records", read(new File(data, "backup/lpt.dat")));
		// again over current data whose VERSION is empty, then lacks the version word
		write(new File(data, "current/VERSION"), "");
		assertEquals(0, dataUpdate(archive));
		write(new File(data, "current/VERSION"), "sample data set");
		assertEquals(0, dataUpdate(archive));
	}

	@Test
	public void updateHeadersEndingInsideAPairParseWithoutIndexErrors()
	{
		KeyValueFieldBodyFormat format = new KeyValueFieldBodyFormat();
		ParsePosition position = new ParsePosition(0);
		// The input ends after a key with no '=', so parsing fails: the index stays 0 and the
		// error index is 17, the input's length.
		assertNull(format.parseObject("type=\"patch\", uri", position));
		assertEquals(0, position.getIndex());
		assertEquals(17, position.getErrorIndex());
		// An unclosed quote also gives null.
		assertNull(format.parseObject("filename=\"u.zip", new ParsePosition(0)));
		// A key with '=' and nothing after it maps to an empty value.
		assertEquals("{filename=}", format.parseObject("filename=", new ParsePosition(0)).toString());
	}

	@Test
	public void dataUpdateRefusesArchiveWithoutLptEntryOrWithEntryLeavingIncoming() throws Exception
	{
		File noLpt = zip(tmp.newFile("nolpt.zip"), "other.dat", "x", "VERSION", "net_version_20240901 local");
		// An entry named with .. would land outside incoming, and the worker must refuse it before
		// writing it there.
		File slip = zip(tmp.newFile("slip.zip"), "lpt.dat", "x", "../escaped.dat", "x");

		// Both refusals exit with status 1.
		assertEquals(1, dataUpdate(noLpt));
		assertEquals(1, dataUpdate(slip));
		assertFalse(new File(data, "escaped.dat").exists());
		assertEquals("old lpt records", read(new File(data, "current/lpt.dat")));
		// No backup folder shows that current was never swapped.
		assertFalse(new File(data, "backup").exists());
	}

	@Test
	public void ledgerXferPostsAndDeletesEachSpooledLedger() throws Exception
	{
		write(new File(spool, "a.qvl"), "ledger a");
		write(new File(spool, "b.qvlz"), "ledger b");

		assertEquals(0, ledgerXfer());
		// Each file is deleted from the spool once posted, whether .qvl or .qvlz.
		assertEquals(0, spool.list().length);
		assertEquals("ledger a", read(new File(stagingFolder, "received/a.qvl")));
		assertEquals("ledger b", read(new File(stagingFolder, "received/b.qvlz")));
	}

	@Test
	public void ledgerXferKeepsLedgerOnNon200Answer() throws Exception
	{
		write(new File(spool, "a.qvl"), "ledger a");
		// A path the server does not serve gives a non-200 answer.
		QVProperties.setPropertiesFromArgv(new String[] { "uploadURI=" + url + "/Gateway/Missing" });

		// Exit 1, and the ledger stays for the next run.
		assertEquals(1, ledgerXfer());
		assertTrue(new File(spool, "a.qvl").exists());
	}

	@Test
	public void dataUpdateAsUsersRunItStopsAtTheRefusedLicence() throws Exception
	{
		// The child JVM has neither the mocked licence nor these settings, so the real licence
		// check runs and refuses.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				com.zalroto.DDServer.task.gpfupdate.Main.class.getName())
			.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(255, p.waitFor());
		assertTrue(output, output.contains("License is invalid or has expired"));
	}

	private static File zip(File file, String... namesAndContents) throws Exception
	{
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Arguments alternate name and content and must come in pairs, or the last index is
			// out of range.
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				// ISO-8859-1 turns each char into one byte.
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return file;
	}

	private static void write(File file, String content) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}
}
