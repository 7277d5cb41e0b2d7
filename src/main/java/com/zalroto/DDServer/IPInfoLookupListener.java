package com.zalroto.DDServer;

import java.util.EventListener;

/**
 * 
 * Interface for receiving information provider lookup events.
 * 
 */
public interface IPInfoLookupListener extends EventListener
{
	/**
	 * Called whenever an IP address is looked up and information is found.
	 * @param event
	 */
	void infoFound(IPInfoLookupEvent event);
	
	/**
	 * Called whenever an IP address is looked up and information is not found.
	 * @param event
	 */
	void infoNotFound(IPInfoLookupEvent event);
}
