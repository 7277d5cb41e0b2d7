/*
 * Checks that building a FileAccessAPI moves a sample EF set from the incoming folder to current,
 * creates no file named filename in the working directory, and serves the set's fields for an
 * address.
 */
package com.zalroto.DDServer.filemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalroto.DDServer.TestServer;
import com.zalroto.foundation.QVProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anEfsSetMovesFromIncomingToCurrentWithoutAStrayFileInTheWorkingDirectory() throws Exception
	{
		File ef = tmp.newFolder("ef");
		File incoming = new File(ef, "incoming");
		incoming.mkdir();
		for (String name : new String[] { "sample_org.xml", "sample_org.dat" })
		{
			// Both parts of the shipped sample set, the .xml and the .dat.
			Files.copy(new File("data/ef/current", name).toPath(), new File(incoming, name).toPath());
		}
		QVProperties.checkConfigFile();
		Properties p = new Properties();
		for (String folder : new String[] { "", "incoming", "current", "previous", "error" })
		{
			String name = folder.isEmpty() ? "zalroto.extendedField.folder" : "zalroto." + folder + "EF.folder";
			// Folder settings are relative to user.dir, as relativeToWorkingDir gives them; the
			// empty name maps to the EF root.
			p.setProperty(name, TestServer.relativeToWorkingDir(new File(ef, folder)));
		}
		QVProperties.setPropertiesFromProperties(p);
		File stray = new File(System.getProperty("user.dir"), "filename");
		// Removed first, so the exists check below sees only a file made during this test.
		stray.delete();

		// Construction alone performs the move; reload is never called.
		FileAccessAPI api = new FileAccessAPI();

		assertEquals(0, incoming.list().length);
		String[] current = new File(ef, "current").list();
		Arrays.sort(current);
		assertEquals("[sample_org.dat, sample_org.xml]", Arrays.toString(current));
		assertFalse(stray.exists());
		// The TreeMap sorts the fields, so the string compares in a fixed key order.
		assertEquals("{OrgName=Example Org, OrgType=business}",
			new TreeMap<String, String>(api.getRecordFields(new String[] { "192.0.2.10" }).get(0)).toString());
	}
}
