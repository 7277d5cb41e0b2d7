package com.zalroto.DDServer.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalroto.DDServer.TestServer;
import com.zalroto.foundation.QVProperties;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A task named in zalroto.task.names runs as a child JVM with the server's settings at its
 * executionTime, then every executionInterval, and its exit status is logged.
 */
public class CronTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void taskRunsAsChildJvmAtItsTimeThenEveryInterval() throws Exception
	{
		TestServer.settings(tmp.getRoot(), "zalroto.task.names=probe",
			"zalroto.task.probe.class=" + CronProbeTask.class.getName(),
			"zalroto.task.probe.executionRange=0", "zalroto.task.probe.executionInterval=2s", "probe.exitStatus=3");
		final List<String> log = new CopyOnWriteArrayList<String>();
		Logger.getLogger(Cron.class.getName()).addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				log.add(event.getLevel() + " " + event.getMessage());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		// executionTime is HH:mm: this minute (with the seconds of Cron's start) is now, so keep
		// the minute from turning before the server starts
		if (Calendar.getInstance().get(Calendar.SECOND) > 45)
		{
			Thread.sleep((61 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L);
		}
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.task.probe.executionTime=" + new SimpleDateFormat("HH:mm").format(new Date()) });
		TestServer server = new TestServer("");
		try
		{
			File out = new File(tmp.getRoot(), "probe.out");
			long end = System.currentTimeMillis() + 20000;
			while (!out.exists() || Files.readAllLines(out.toPath()).size() < 2)
			{
				assertTrue("the task did not run twice", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			assertEquals(tmp.getRoot().getPath(), Files.readAllLines(out.toPath()).get(0));
			while (!log.contains("ERROR probe exit status was 3"))
			{
				assertTrue(log.toString(), System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			assertTrue(log.toString(), log.contains("INFO Starting task probe"));
		}
		finally
		{
			server.stop();
		}
	}
}
