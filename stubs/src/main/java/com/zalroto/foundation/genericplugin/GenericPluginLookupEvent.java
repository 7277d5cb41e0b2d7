/* Stand-in for the outside com.zalroto.foundation.genericplugin.GenericPluginLookupEvent (not
 * shipped with this project): one lookup a generic plug-in served, described by its info map. */
package com.zalroto.foundation.genericplugin;

import java.util.EventObject;
import java.util.Map;

public class GenericPluginLookupEvent extends EventObject
{
	private final Map fInfo;

	public GenericPluginLookupEvent(Object source, Map info)
	{
		super(source);
		fInfo = info;
	}

	public Map getInfo()
	{
		return fInfo;
	}
}
