/*
 * Contract for a network front end: setDispatcher must come before configure, then spawn runs it
 * on its own thread until shutdown.
 */
package com.zalroto.DDServer;

import com.zalroto.Net.Sockets.Dispatcher;

import java.util.Properties;

public interface Connector extends Runnable
{
	public void configure(String name, Properties props, IPInfoProviderFactory providerFactory) throws Exception;
	public void setDispatcher(Dispatcher d);
	public void spawn();
	public void shutdown();
}
