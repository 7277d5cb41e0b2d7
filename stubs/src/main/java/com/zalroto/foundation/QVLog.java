/* Stand-in for the outside com.zalroto.foundation.QVLog (not shipped with this project): named loggers made by a logger plug-in; log4j (QVLog4jLoggerPlugin) until usePlugin names another. */
package com.zalroto.foundation;

import com.zalroto.foundation.plugin.QVLog4jLoggerPlugin;

public class QVLog
{
	public interface Logger
	{
		boolean isDebugEnabled();
		boolean isInfoEnabled();
		void debug(Object message);
		void debug(Object message, Throwable t);
		void info(Object message);
		void info(Object message, Throwable t);
		void warn(Object message);
		void warn(Object message, Throwable t);
		void error(Object message);
		void error(Object message, Throwable t);
		void fatal(Object message);
		void fatal(Object message, Throwable t);
	}

	/**
	 * Makes the loggers; usePlugin takes the name of a class implementing this.
	 */
	public interface Plugin
	{
		Logger getLogger(String name);
	}

	private static Plugin fPlugin = null;

	public static synchronized void usePlugin(String className)
	{
		try
		{
			fPlugin = (Plugin)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new QVError("Cannot use logger plug-in " + className, e);
		}
	}

	public static Logger getLogger(Class c)
	{
		return getLogger(c.getName());
	}

	public static synchronized Logger getLogger(String name)
	{
		if (fPlugin == null)
		{
			fPlugin = new QVLog4jLoggerPlugin();
		}
		return fPlugin.getLogger(name);
	}
}
