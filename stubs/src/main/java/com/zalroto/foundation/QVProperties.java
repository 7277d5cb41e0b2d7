/* Stand-in for the outside com.zalroto.foundation.QVProperties (not shipped with this project): the global settings, loaded from ./GeoDirectoryServer.properties. */
package com.zalroto.foundation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class QVProperties
{
	public static final String CONFIG_FILE = "GeoDirectoryServer.properties";

	private static final Properties fProperties = new Properties();

	private static boolean fLoaded = false;

	/**
	 * Loads the config file once; its values do not replace ones already set. Returns false when
	 * the file cannot be read.
	 */
	public static synchronized boolean checkConfigFile()
	{
		if (fLoaded)
		{
			return true;
		}
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(CONFIG_FILE))
		{
			file.load(in);
		}
		catch (IOException e)
		{
			return false;
		}
		for (Iterator i = file.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)i.next();
			fProperties.putIfAbsent(entry.getKey(), entry.getValue());
		}
		fLoaded = true;
		return true;
	}

	/**
	 * Gives a program started on its own the server's settings.
	 */
	public static void mergeSharedPropertiesFromClass(Class c)
	{
		checkConfigFile();
	}

	public static Properties getProperties()
	{
		return fProperties;
	}

	public static String getProperty(String name)
	{
		return fProperties.getProperty(name);
	}

	public static String getProperty(String name, String defaultValue)
	{
		return fProperties.getProperty(name, defaultValue);
	}

	public static void setPropertiesFromProperties(Properties properties)
	{
		fProperties.putAll(properties);
	}

	/**
	 * Sets each name=value word; the other words are commands and are left alone.
	 */
	public static void setPropertiesFromArgv(String[] argv)
	{
		for (int i = 0; i < argv.length; i++)
		{
			int eq = argv[i].indexOf('=');
			if (eq > 0)
			{
				fProperties.setProperty(argv[i].substring(0, eq), argv[i].substring(eq + 1));
			}
		}
	}

	/**
	 * For listName "zalroto.X.names" holding "A,B": maps A and B, in list order, to the
	 * "zalroto.X.A.*" (resp. B) keys with that prefix cut.
	 */
	public static Map getNamePrefixedPropertiesMap(String listName)
	{
		Map result = new LinkedHashMap();
		String list = fProperties.getProperty(listName);
		if (list == null)
		{
			return result;
		}
		String base = listName.substring(0, listName.lastIndexOf('.') + 1);
		String[] names = list.split(",");
		for (int n = 0; n < names.length; n++)
		{
			String name = names[n].trim();
			if (name.length() == 0)
			{
				continue;
			}
			String prefix = base + name + ".";
			Properties p = new Properties();
			for (Iterator i = fProperties.stringPropertyNames().iterator(); i.hasNext(); )
			{
				String key = (String)i.next();
				if (key.startsWith(prefix))
				{
					p.setProperty(key.substring(prefix.length()), fProperties.getProperty(key));
				}
			}
			result.put(name, p);
		}
		return result;
	}

	/**
	 * Logs the Java and OS versions; with allProperties also every setting.
	 */
	public static void logServerEnvironment(QVLog.Logger log, boolean allProperties)
	{
		log.info("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vm.name")
			+ "), OS " + System.getProperty("os.name") + " " + System.getProperty("os.version")
			+ " " + System.getProperty("os.arch") + ", working directory " + System.getProperty("user.dir"));
		if (allProperties)
		{
			Map sorted = new TreeMap(fProperties);
			for (Iterator i = sorted.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)i.next();
				log.info(entry.getKey() + "=" + entry.getValue());
			}
		}
	}
}
