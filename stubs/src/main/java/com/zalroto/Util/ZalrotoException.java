/* Stand-in for the outside com.zalroto.Util.ZalrotoException (not shipped with this project): the checked exception of the Zalroto code. */
package com.zalroto.Util;

public class ZalrotoException extends Exception
{
	public ZalrotoException(String message)
	{
		super(message);
	}

	public ZalrotoException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ZalrotoException(Throwable cause)
	{
		super(cause);
	}
}
