/* Stand-in for the outside com.zalroto.foundation.plugin.QVLog4jLoggerPlugin (not shipped with this project): QVLog loggers handed on to log4j 1.2. */
package com.zalroto.foundation.plugin;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

import com.zalroto.foundation.QVLog;

public class QVLog4jLoggerPlugin implements QVLog.Plugin
{
	public static final String CONFIG_FILE = "log4j.properties";

	/**
	 * If log4j has no appender yet, it is configured from ./log4j.properties, else it logs
	 * INFO and above to System.err.
	 */
	public QVLog4jLoggerPlugin()
	{
		org.apache.log4j.Logger root = LogManager.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements())
		{
			if (new File(CONFIG_FILE).isFile())
			{
				PropertyConfigurator.configure(CONFIG_FILE);
			}
			else
			{
				root.setLevel(Level.INFO);
				root.addAppender(new ConsoleAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), ConsoleAppender.SYSTEM_ERR));
			}
		}
	}

	public QVLog.Logger getLogger(String name)
	{
		return new Log4jLogger(org.apache.log4j.Logger.getLogger(name));
	}

	private static class Log4jLogger implements QVLog.Logger
	{
		private final org.apache.log4j.Logger fLog;

		Log4jLogger(org.apache.log4j.Logger log)
		{
			fLog = log;
		}

		public boolean isDebugEnabled() { return fLog.isDebugEnabled(); }
		public boolean isInfoEnabled() { return fLog.isInfoEnabled(); }
		public void debug(Object message) { fLog.debug(message); }
		public void debug(Object message, Throwable t) { fLog.debug(message, t); }
		public void info(Object message) { fLog.info(message); }
		public void info(Object message, Throwable t) { fLog.info(message, t); }
		public void warn(Object message) { fLog.warn(message); }
		public void warn(Object message, Throwable t) { fLog.warn(message, t); }
		public void error(Object message) { fLog.error(message); }
		public void error(Object message, Throwable t) { fLog.error(message, t); }
		public void fatal(Object message) { fLog.fatal(message); }
		public void fatal(Object message, Throwable t) { fLog.fatal(message, t); }
	}
}
