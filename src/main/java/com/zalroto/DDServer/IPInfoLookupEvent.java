package com.zalroto.DDServer;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QIPInfo;

import java.util.EventObject;

/**
 * 
 * Event indicating an IP Address Lookup occurred.
 * 
 */
public class IPInfoLookupEvent extends EventObject
{
	private final IPAddress fIPAddress;
	private final QIPInfo fIPInfo;
	
	/**
	 * Constructor.
	 * @param source object responsible for lookup
	 * @param ipAddress IP address looked up
	 * @param ipInfo result of lookup
	 */
	public IPInfoLookupEvent(Object source, IPAddress ipAddress, QIPInfo ipInfo)
	{
		super(source);
		fIPAddress = ipAddress;
		fIPInfo = ipInfo;
	}
	
	/**
	 * Returns the IP address looked up.
	 * @return IPAddress 
	 */
	public IPAddress getIPAddress() { return fIPAddress; }
	
	/**
	 * Returns the lookup result.
	 * @return QIPInfo or null if information was not available.
	 */
	public QIPInfo getIPInfo() { return fIPInfo; }
}
