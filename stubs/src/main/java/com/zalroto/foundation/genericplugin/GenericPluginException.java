/* Stand-in for the outside com.zalroto.foundation.genericplugin.GenericPluginException (not
 * shipped with this project): a plug-in could not be made, started or shut down. */
package com.zalroto.foundation.genericplugin;

public class GenericPluginException extends Exception
{
	public GenericPluginException(String message)
	{
		super(message);
	}

	public GenericPluginException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
