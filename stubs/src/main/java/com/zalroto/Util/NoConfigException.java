/* Stand-in for the outside com.zalroto.Util.NoConfigException (not shipped with this project): thrown when the legacy settings file ZalrotoConfig.ini cannot be read. */
package com.zalroto.Util;

public class NoConfigException extends Exception
{
	public NoConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
