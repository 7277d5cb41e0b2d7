/*
 * Writes a sample myconfig, mocks every License constructed so its capabilities are a chosen set,
 * and runs GenerateFromLicense.configureZalrotoMyConfig on it. Each field is set to 1 or 0
 * depending on whether a capability names it. IPRoutingType follows the IPRoutingMethod capability
 * and is dropped without it. The tests also check what remains of the old file: no backup in one
 * case, a backup with a 14-digit suffix in the other, and no leftover temp file in the second. The
 * two tests differ in both the format flag and the capabilities.
 */
package com.zalroto.DDServer.MyConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.when;

import com.zalroto.license.License;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

public class GenerateFromLicenseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Comment line, section markers and three fields, so both kept and dropped lines can be seen
	 * in the result.
	 */
	private static final List<String> MYCONFIG = Arrays.asList("# fields", "Begin MyResolution", "Country = 1",
		"City = 1", "IPRoutingType = 1", "End MyResolution");

	private List<String> generate(boolean format, String... capabilities) throws Throwable
	{
		File myconfig = new File(tmp.getRoot(), "zalroto.myconfig");
		Files.write(myconfig.toPath(), MYCONFIG);
		// Every License built inside the block returns these capabilities, so the empty licence
		// file's contents never matter.
		try (MockedConstruction<License> licensed = Mockito.mockConstruction(License.class,
			(mock, context) -> when(mock.getCapabilities()).thenReturn(new HashSet<>(Arrays.asList(capabilities)))))
		{
			GenerateFromLicense.configureZalrotoMyConfig(tmp.newFile("dds-license.txt").getPath(), myconfig.getPath(), format);
		}
		return Files.readAllLines(myconfig.toPath());
	}

	@Test
	public void capabilitiesEnableTheirFieldsAndIPRoutingTypeGoesWithIPRoutingMethodOldFileDeleted() throws Throwable
	{
		assertEquals(Arrays.asList("# fields", "Begin MyResolution", "Country = 1", "City = 0", "IPRoutingType = 1",
			"End MyResolution"), generate(true, "country", "IPRoutingMethod"));
		// Only the licence and the rewritten myconfig remain: no backup and no temp file.
		assertEquals(Arrays.asList("dds-license.txt", "zalroto.myconfig"), Arrays.asList(sorted(tmp.getRoot().list())));
	}

	@Test
	public void withoutIPRoutingMethodIPRoutingTypeIsDroppedAndTheOldFileKeptAsDatedBackup() throws Throwable
	{
		assertEquals(Arrays.asList("# fields", "Begin MyResolution", "Country = 0", "City = 1", "End MyResolution"),
			generate(false, "CITY"));
		// The backup is named zalroto.myconfig.bak. followed by exactly 14 digits, and it holds
		// the old text unchanged.
		File[] backups = tmp.getRoot().listFiles((dir, name) -> name.matches("zalroto\\.myconfig\\.bak\\.\\d{14}"));
		assertEquals(1, backups.length);
		assertEquals(MYCONFIG, Files.readAllLines(backups[0].toPath()));
		assertFalse(new File(tmp.getRoot(), "zalroto.myconfig.temp").exists());
	}

	private static String[] sorted(String[] names)
	{
		// Sorts in place, because File.list returns names in no set order.
		Arrays.sort(names);
		return names;
	}
}
