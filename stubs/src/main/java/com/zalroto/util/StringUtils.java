/* Stand-in for the outside com.zalroto.util.StringUtils (not shipped with this project): dotted quad to unsigned long. */
package com.zalroto.util;

public class StringUtils
{
	public static long octet2Long(String octets)
	{
		String[] parts = octets.trim().split("\\.");
		if (parts.length != 4)
		{
			throw new NumberFormatException("Not a dotted quad: " + octets);
		}
		long value = 0;
		for (int i = 0; i < 4; i++)
		{
			int part = Integer.parseInt(parts[i]);
			if (part < 0 || part > 255)
			{
				throw new NumberFormatException("Not a dotted quad: " + octets);
			}
			value = (value << 8) | part;
		}
		return value;
	}
}
