package com.zalroto.DDServer;

import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;

import java.io.File;
import java.util.List;

/**
 * Main executable for DDServer.
 */
public class Main extends QVDaemon
{
	/**
	 * Constructor.
	 */
	public Main()
	{
		super(com.zalroto.DDServer.Service.class);
		fCommandMap.put("stats", StatsCommand.class);
		fCommandMap.put("version", VersionCommand.class);
	}

	/**
	 * Main entry point.
	 * @param args conforms to the QVDaemon command line specifications
	 */
	public static void main(String[] args)
	{
		Thread.currentThread().setName("main");
		QVLog.usePlugin("com.zalroto.foundation.plugin.QVLog4jLoggerPlugin");
		com.zalroto.DDServer.Service.logStart();
		if (!QVProperties.checkConfigFile())
		{
			QVLog.getLogger(QVDaemon.class).fatal("Cannot load config file: GeoDirectoryServer.properties");
			System.exit(-1);
		}
		QVProperties.setPropertiesFromArgv(args);
		Main main = new Main();
		System.exit(main.doCommandFromArgv(args));
	}
	
	/**
	 * Returns java options provided in configuration.
	 * @see com.zalroto.daemon.QVDaemon#getJavaOptions()
	 */
	@Override
	public String[] getJavaOptions()
	{
		List options = QVConvertString.toList("${javaVMOptions}", " ");
		return (String[]) options.toArray(new String[options.size()]);
	}

	/**
	 * Returns lock file for this process.
	 * @see com.zalroto.daemon.QVDaemon#getLockFile()
	 */
	@Override
	public File getLockFile()
	{
		if (fLockFile == null)
		{
			final File dir = QVConvertString.toDirectory("${zalroto.home}");
			fLockFile = new File(dir, getMainClassName());
		}
		return fLockFile;
	}
}
