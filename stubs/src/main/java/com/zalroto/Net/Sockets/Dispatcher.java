/* Stand-in for the outside com.zalroto.Net.Sockets.Dispatcher (not shipped with this project):
 * maps client API ids to their Dispatchable and hands each request to the registered one. */
package com.zalroto.Net.Sockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dispatcher
{
	// Plug-ins register while the connectors already serve.
	private final Map<Integer, Dispatchable> fApis = new ConcurrentHashMap<Integer, Dispatchable>();

	public Dispatcher(ClassFactory factory)
	{
	}

	public void register(int apiId, Dispatchable api)
	{
		fApis.put(apiId, api);
	}

	/**
	 * Calls the Invoke of the API registered under apiId; an unknown id is an IOException.
	 */
	void dispatch(int apiId, int fcn, InputStream in, OutputStream out) throws IOException
	{
		Dispatchable api = fApis.get(apiId);
		if (api == null) throw new IOException("No API registered under id " + apiId);
		api.Invoke(fcn, in, out);
	}
}
