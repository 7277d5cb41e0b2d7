/*
 * Tests the rollover limits of RollingFileManager. Whatever the setting, the time interval is held
 * between one hour and one day, and the size limit is raised to at least 10240 bytes. tick drives
 * time through NoteTime notifications carrying a date, and writeByteStream drives size. Each
 * rollover leaves a new open file in the acct folder and moves the closed one to spool.
 */
package com.zalroto.DDServer.acct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingFileManagerTest
{
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File fDir;
	private File fSpool;

	private RollingFileManager manager(String maxInterval, String softLimit) throws Exception
	{
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.acctLedgerMaxInterval=" + maxInterval,
			"zalroto.acctLedgerSoftLimit=" + softLimit });
		fDir = tmp.newFolder("acct");
		fSpool = tmp.newFolder("spool");
		// Settings are written before the manager is built; the interval test later changes one,
		// and the clamp still applies.
		return new RollingFileManager(new LedgerEventSource(this), fDir, fSpool);
	}

	/** The name of the one open ledger file. */
	private String open()
	{
		String[] names = fDir.list();
		assertEquals(1, names.length);
		return names[0];
	}

	private static void tick(RollingFileManager manager, long time) throws Exception
	{
		// A NoteTime notification whose date entry is the given time, so rollover by age is tested
		// without waiting.
		manager.observe(new QVNotification("NoteTime", null, Collections.singletonMap("date", new Date(time))));
	}

	@Test
	public void intervalRolloverIsClampedBetweenOneHourAndOneDay() throws Exception
	{
		long start = System.currentTimeMillis();
		// 1s asks for a one-second interval; the 59-minute tick below still stays in the first
		// file because the interval is raised to one hour.
		RollingFileManager manager = manager("1s", "5M");
		tick(manager, start);
		String first = open();
		tick(manager, start + 59 * MINUTE);
		assertEquals(first, open());
		// 3d is longer than a day, so from here on the interval is held at 24 hours.
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.acctLedgerMaxInterval=3d" });
		// One hour and one second after the first tick, just past the one-hour floor.
		long second = start + HOUR + 1000;
		tick(manager, second);
		assertNotEquals(first, open());
		assertEquals(1, fSpool.list().length);
		// One minute short of 24 h after the second file opened, so no rollover yet; at exactly 24
		// h the second file is spooled.
		tick(manager, second + 24 * HOUR - MINUTE);
		assertEquals(1, fSpool.list().length);
		tick(manager, second + 24 * HOUR);
		assertEquals(2, fSpool.list().length);
	}

	@Test
	public void sizeRolloverIsClampedToAtLeastTenKilobytes() throws Exception
	{
		// A soft limit of 1 byte is raised to the 10240-byte floor.
		RollingFileManager manager = manager("1h", "1");
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		records.write(new byte[5000]);
		manager.writeByteStream(records);
		String first = open();
		// Ledger file names have one-second resolution.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		records.write(new byte[5000]);
		manager.writeByteStream(records);
		// 10000 bytes so far, under 10240, so the same file stays open.
		assertEquals(first, open());
		records.write(new byte[240]);
		manager.writeByteStream(records);
		// The 240 bytes bring the total to exactly 10240, which rolls the file; the spooled first
		// file is 5000 + 5000 + 240 bytes, so each call took only the new bytes.
		assertNotEquals(first, open());
		assertEquals(10240, new File(fSpool, first).length());
	}
}
