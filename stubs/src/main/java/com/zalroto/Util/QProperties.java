/* Stand-in for the outside com.zalroto.Util.QProperties (not shipped with this project): the legacy settings, read in java Properties form from ZalrotoConfig.ini in the working directory. */
package com.zalroto.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class QProperties extends Properties
{
	public static final String CONFIG_FILE = "ZalrotoConfig.ini";

	/**
	 * @param fileName the settings file, or null for ZalrotoConfig.ini
	 */
	public QProperties(String fileName) throws NoConfigException
	{
		final String name = (fileName == null) ? CONFIG_FILE : fileName;
		try (InputStream in = new FileInputStream(name))
		{
			load(in);
		}
		catch (IOException e)
		{
			throw new NoConfigException("Cannot read " + name, e);
		}
	}
}
