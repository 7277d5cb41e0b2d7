/* Stand-in for the outside com.zalroto.foundation.genericplugin.PluginManager (not shipped with
 * this project): makes the generic plug-ins named in zalroto.plugin.names (per name N:
 * zalroto.plugin.N.class, zalroto.plugin.N.apiId), registers each with the Dispatcher, announces
 * it with NoteNewGenericPlugin {"plugin": p} and shuts them down on stop. */
package com.zalroto.foundation.genericplugin;

import com.zalroto.Net.Sockets.Dispatcher;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PluginManager
{
	private static PluginManager sInstance = null;

	private final Dispatcher fDispatcher;
	private final List<GenericPlugin> fPlugins = new ArrayList<GenericPlugin>();

	private PluginManager(Dispatcher dispatcher)
	{
		fDispatcher = dispatcher;
	}

	/**
	 * The manager of the given dispatcher; a new dispatcher (a new service run) gets a new one.
	 */
	public static synchronized PluginManager getInstance(Dispatcher dispatcher)
	{
		if (sInstance == null || sInstance.fDispatcher != dispatcher)
		{
			sInstance = new PluginManager(dispatcher);
		}
		return sInstance;
	}

	public void instantiatePlugins() throws GenericPluginException
	{
		Map settings = QVProperties.getNamePrefixedPropertiesMap("zalroto.plugin.names");
		for (Iterator it = settings.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			Properties props = (Properties) entry.getValue();
			GenericPlugin plugin;
			int apiId;
			try
			{
				plugin = (GenericPlugin) Class.forName(props.getProperty("class")).getDeclaredConstructor().newInstance();
				apiId = Integer.parseInt(props.getProperty("apiId"));
			}
			catch (Exception e)
			{
				throw new GenericPluginException("Cannot make generic plug-in " + name, e);
			}
			plugin.initialize(props);
			fDispatcher.register(apiId, plugin);
			fPlugins.add(plugin);
			QVLog.getLogger(PluginManager.class).info("Generic plug-in " + name + " serves API " + apiId);
			Map info = new HashMap();
			info.put("plugin", plugin);
			QVNotificationCenter.defaultCenter().postNotification("NoteNewGenericPlugin", this, info);
		}
	}

	public void shutDownPlugins() throws GenericPluginException
	{
		for (GenericPlugin plugin : fPlugins)
		{
			plugin.shutDown();
		}
		fPlugins.clear();
	}
}
