/* Stand-in for the outside com.zalroto.foundation.genericplugin.GenericPlugin (not shipped with
 * this project): a client API the PluginManager makes from the settings and registers with the
 * Dispatcher; it tells its listeners of each lookup it serves. */
package com.zalroto.foundation.genericplugin;

import com.zalroto.Net.Sockets.Dispatchable;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GenericPlugin extends GenericAPIAdapter implements Dispatchable
{
	private final List<GenericPluginLookupListener> fListeners = new CopyOnWriteArrayList<GenericPluginLookupListener>();

	public void addGenericPluginListener(GenericPluginLookupListener listener)
	{
		fListeners.add(listener);
	}

	/**
	 * Called once with the plug-in's own settings (zalroto.plugin.NAME.* with the prefix cut)
	 * before it is registered.
	 */
	public void initialize(Properties settings) throws GenericPluginException
	{
	}

	/**
	 * Called when the service stops.
	 */
	public void shutDown() throws GenericPluginException
	{
	}

	/**
	 * Tells every listener of one lookup served.
	 */
	protected void fireLookup(Map info)
	{
		GenericPluginLookupEvent evt = new GenericPluginLookupEvent(this, info);
		for (GenericPluginLookupListener listener : fListeners)
		{
			listener.pluginLookup(evt);
		}
	}
}
