/* Stand-in for the outside com.zalroto.foundation.QVConvertString (not shipped with this project): setting strings with ${name} expanded from QVProperties, converted to booleans, indices, intervals, sizes, lists and files. */
package com.zalroto.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class QVConvertString
{
	/**
	 * Expands every ${name} from properties, values too; null when s is null or a name is unset.
	 */
	public static String replaceVariables(String s, Properties properties)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		int from = 0;
		int start;
		while ((start = s.indexOf("${", from)) >= 0)
		{
			int end = s.indexOf('}', start);
			if (end < 0)
			{
				break;
			}
			String value = replaceVariables(properties.getProperty(s.substring(start + 2, end)), properties);
			if (value == null)
			{
				return null;
			}
			result.append(s, from, start).append(value);
			from = end + 1;
		}
		return result.append(s.substring(from)).toString();
	}

	public static String toString(String s)
	{
		return replaceVariables(s, QVProperties.getProperties());
	}

	/**
	 * True for true, yes, on or 1 (any case); false otherwise, also for null or unset.
	 */
	public static boolean toBoolean(String s)
	{
		String value = toString(s);
		if (value == null)
		{
			return false;
		}
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
			|| value.equalsIgnoreCase("on") || value.equals("1");
	}

	/**
	 * The index of the value in choices (any case).
	 * @throws IllegalArgumentException for a value not listed
	 */
	public static int toIndex(String s, String[] choices)
	{
		String value = toString(s);
		for (int i = 0; value != null && i < choices.length; i++)
		{
			if (choices[i].equalsIgnoreCase(value.trim()))
			{
				return i;
			}
		}
		throw new IllegalArgumentException("Not one of the choices: " + value);
	}

	/**
	 * Milliseconds of "30s", "10m", "1h", "1d" or a plain number of ms.
	 * @throws IllegalArgumentException (NumberFormatException) for null or another form
	 */
	public static long toTimeInterval(String s)
	{
		return toNumber(s, "smhd", new long[] {1000L, 60000L, 3600000L, 86400000L});
	}

	/**
	 * Bytes of "10K", "5M", "1G" or a plain number of bytes.
	 * @throws IllegalArgumentException (NumberFormatException) for null or another form
	 */
	public static long toSizeInBytes(String s)
	{
		return toNumber(s, "KMG", new long[] {1024L, 1024L * 1024L, 1024L * 1024L * 1024L});
	}

	private static long toNumber(String s, String units, long[] factors)
	{
		String value = toString(s);
		if (value == null)
		{
			throw new NumberFormatException("No value for " + s);
		}
		value = value.trim();
		int unit = value.isEmpty() ? -1
			: units.toUpperCase().indexOf(Character.toUpperCase(value.charAt(value.length() - 1)));
		if (unit >= 0)
		{
			return Long.parseLong(value.substring(0, value.length() - 1).trim()) * factors[unit];
		}
		return Long.parseLong(value);
	}

	/**
	 * The words of the expanded value split at any character of separators; empty when unset.
	 */
	public static List toList(String s, String separators)
	{
		List result = new ArrayList();
		String value = toString(s);
		if (value != null)
		{
			for (StringTokenizer t = new StringTokenizer(value, separators); t.hasMoreTokens(); )
			{
				result.add(t.nextToken());
			}
		}
		return result;
	}

	/**
	 * The expanded value as a File; null when unset.
	 */
	public static File toFile(String s)
	{
		String value = toString(s);
		return (value == null) ? null : new File(value);
	}

	/**
	 * The expanded value as a directory, made when missing; null when unset.
	 */
	public static File toDirectory(String s)
	{
		File dir = toFile(s);
		if (dir != null && !dir.exists())
		{
			dir.mkdirs();
		}
		return dir;
	}
}
