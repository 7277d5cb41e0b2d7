/* Stand-in for the outside com.zalroto.Util.QDebug (not shipped with this project): a global debug switch; outln prints to System.out. */
package com.zalroto.Util;

public class QDebug
{
	private static volatile boolean fOut = false;

	public static boolean getOut()
	{
		return fOut;
	}

	public static void setOut(boolean out)
	{
		fOut = out;
	}

	public static void outln(Object message)
	{
		System.out.println(message);
	}
}
