/* Stand-in for the outside com.zalroto.foundation.QVTask (not shipped with this project): runs a
 * class's main as a child JVM with this JVM's classpath, working directory and output, passing
 * the server's settings as name=value words. */
package com.zalroto.foundation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class QVTask
{
	private String fClassName;

	public void setClassName(String className)
	{
		fClassName = className;
	}

	/**
	 * Starts the child; the caller waits for it.
	 */
	public Process start()
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(fClassName);
		Properties settings = QVProperties.getProperties();
		for (String name : settings.stringPropertyNames())
		{
			command.add(name + "=" + settings.getProperty(name));
		}
		try
		{
			return new ProcessBuilder(command).inheritIO().start();
		}
		catch (IOException e)
		{
			throw new QVError(e);
		}
	}
}
