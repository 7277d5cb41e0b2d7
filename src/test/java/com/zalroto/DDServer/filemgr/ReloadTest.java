/*
 * Runs one server on the sample data with an empty incoming EF folder and tests EF set reloads
 * through GPFProviderPlugin's FileAccessAPI. incomingZip builds each set from the shipped
 * sample_org files, and lookUpField with function 6 reads back its effect. The one test runs three
 * cases in order, each depending on the state left by the one before: a newer version of an
 * installed set, a new set type, then a resend of an installed version.
 */
package com.zalroto.DDServer.filemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalroto.DDServer.TestServer;
import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.plugin.GPFProviderPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An EFS zip in the incoming EF folder becomes active on FileAccessAPI.reload (Cron's
 * ExtraFieldTask call); a set whose version is already installed goes to the error folder.
 */
public class ReloadTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestServer server;
	private static File ef;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.settings(tmp.getRoot());
		ef = new File(tmp.getRoot(), "data/ef");
		new File(ef, "incoming").mkdirs();
		server = new TestServer("");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static String field(String address, String name) throws Exception
	{
		// Function 6 is the lookup whose reply carries the extended fields read below.
		return server.lookUpField(6, address, name);
	}

	/**
	 * The shipped sample set as set type with fields prefix+"Name"/"Type", at another version and
	 * with 192.0.2.0/24 named orgName, zipped into the incoming folder.
	 */
	private static void incomingZip(String type, String prefix, String version, String orgName) throws Exception
	{
		String xml = new String(Files.readAllBytes(Paths.get("data/ef/current/sample_org.xml")))
			.replace("version=\"20240601\"", "version=\"" + version + "\"");
		String dat = new String(Files.readAllBytes(Paths.get("data/ef/current/sample_org.dat")))
			.replace("Example Org|", orgName + "|");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ef, "incoming/" + type + ".zip"))))
		{
			zip.putNextEntry(new ZipEntry(type + ".xml"));
			// The type replaces sample_org and the prefix replaces Org, e.g. type sample_net with
			// prefix Net gives fields NetName and NetType. orgName goes into the dat before the
			// prefix swap, so a name containing Org is rewritten too when the prefix differs.
			zip.write(xml.replace("sample_org", type).replace("Org", prefix).getBytes());
			zip.putNextEntry(new ZipEntry(type + ".dat"));
			zip.write(dat.replace("Org", prefix).getBytes());
		}
	}

	@Test
	public void newerSetBecomesActiveNewSetIsAddedAndSameVersionGoesToTheErrorFolder() throws Exception
	{
		assertEquals("Example Org", field("192.0.2.10", "OrgName"));

		// 20240701 is newer than the installed 20240601, so this set replaces it; sample_net is a
		// type not yet installed.
		incomingZip("sample_org", "Org", "20240701", "Example Org Two");
		incomingZip("sample_net", "Net", "1", "Example Net");
		GPFProviderPlugin.getFileAccessAPI().reload();
		assertEquals("Example Org Two", field("192.0.2.10", "OrgName"));
		assertEquals("Example Net", field("192.0.2.10", "NetName"));
		// The newer version is registered with the Accountant, and the replaced files move to
		// previous.
		assertTrue(Accountant.getRegisteredVersions().contains("Cached EFS version sample_org.dat=20240701"));
		assertTrue(new File(ef, "previous/sample_org.xml").exists());
		assertTrue(new File(ef, "previous/sample_org.dat").exists());
		// Every zip leaves incoming, whether it is accepted or rejected.
		assertEquals(0, new File(ef, "incoming").list().length);

		// Same version 20240701 again: the set is rejected, the active name stays Example Org Two,
		// and its files land in error.
		incomingZip("sample_org", "Org", "20240701", "Example Org Three");
		GPFProviderPlugin.getFileAccessAPI().reload();
		assertEquals("Example Org Two", field("192.0.2.10", "OrgName"));
		assertTrue(new File(ef, "error/sample_org.xml").exists());
		assertTrue(new File(ef, "error/sample_org.dat").exists());
		assertEquals(0, new File(ef, "incoming").list().length);
	}
}
