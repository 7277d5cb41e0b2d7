/* Stand-in for the outside com.zalroto.Common.ZalrotoReturnCode (not shipped with this project):
 * the lookup result codes SUCCESS 0, NOT_FOUND 1, FAILURE 2. */
package com.zalroto.Common;

public final class ZalrotoReturnCode
{
	public static final ZalrotoReturnCode SUCCESS = new ZalrotoReturnCode(0, "SUCCESS");
	public static final ZalrotoReturnCode NOT_FOUND = new ZalrotoReturnCode(1, "NOT_FOUND");
	public static final ZalrotoReturnCode FAILURE = new ZalrotoReturnCode(2, "FAILURE");

	private static final ZalrotoReturnCode[] fCodes = { SUCCESS, NOT_FOUND, FAILURE };

	private final int fValue;
	private final String fName;

	private ZalrotoReturnCode(int value, String name)
	{
		fValue = value;
		fName = name;
	}

	/** The code for an int value as written on the wire. */
	public static ZalrotoReturnCode valueOf(int value)
	{
		return fCodes[value];
	}

	public int intValue()
	{
		return fValue;
	}

	public String toString()
	{
		return fName;
	}
}
