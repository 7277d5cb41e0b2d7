package com.zalroto.DDServer.task;

import com.zalroto.foundation.QVProperties;

import java.io.FileWriter;
import java.io.IOException;

/**
 * A task for CronTest: appends the zalroto.home setting it was given to
 * ${zalroto.home}/probe.out and exits with the status set in probe.exitStatus.
 */
public class CronProbeTask
{
	public static void main(String[] args) throws IOException
	{
		QVProperties.mergeSharedPropertiesFromClass(CronProbeTask.class);
		QVProperties.setPropertiesFromArgv(args);
		String home = QVProperties.getProperty("zalroto.home");
		try (FileWriter out = new FileWriter(home + "/probe.out", true))
		{
			out.write(home + "\n");
		}
		System.exit(Integer.parseInt(QVProperties.getProperty("probe.exitStatus")));
	}
}
