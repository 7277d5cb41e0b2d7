/*
 * Builds connectors by name and caches them, so each name maps to one configured instance that all
 * callers share. The implementation class comes from the "class" property and defaults to
 * DDClientConnector.
 */
package com.zalroto.DDServer;

import com.zalroto.Net.Sockets.Dispatcher;
import com.zalroto.foundation.QVLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ConnectorFactory
{
	private static ConnectorFactory instance = null;
	private static final String DEFAULT_CONNECTOR_CLASS_NAME = DDClientConnector.class.getName();
	
	public static synchronized ConnectorFactory getInstance()
	{
		if (instance == null) instance = new ConnectorFactory(); 
		return instance;
	}

	private QVLog.Logger fLog = null;
	private Map fNameConnectorMap = null;

	public ConnectorFactory()
	{
		fLog = QVLog.getLogger(this.getClass());
		fNameConnectorMap = new HashMap();
	}
	
	public synchronized Connector getConnector(String name, Properties param, Dispatcher dispatcher)
	{
		// For a cached name, the existing connector is returned and the new param and dispatcher
		// are ignored.
		Connector c = (Connector) fNameConnectorMap.get(name);
		if (c == null) 
		{
			try
			{
				c = (Connector) Class.forName(param.getProperty("class", DEFAULT_CONNECTOR_CLASS_NAME)).newInstance();
				c.setDispatcher(dispatcher);
				// configure runs after setDispatcher because the connector registers its APIs on
				// that dispatcher. On any failure nothing is cached and null is returned, so a
				// later call tries again.
				c.configure(name, param, IPInfoProviderFactory.getInstance());
				fNameConnectorMap.put(name, c);
			}
			catch (Exception e)
			{
				fLog.error("Error instantiating connector: " + name, e);
				c = null;
			}
		}
		return c;
	}
	
	public synchronized Map getConnectorMap()
	{
		return new TreeMap(fNameConnectorMap);
	}
}
