package com.zalroto.DDServer.gpf;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Util.ZalrotoException;

/**
 * The interface all IP partition classes should implement.
 * 
 */
public interface GPFInterface
{

	/**
	 * Looks up the record for one address.
	 */
	public GPFRecord getIPInfo(IPAddress IPAddr)
		throws ZalrotoException;

}
