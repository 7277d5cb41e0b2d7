/* Stand-in for the outside com.zalroto.Net.Sockets.CommonData (not shipped with this project):
 * what a server read from a request's header about the caller. */
package com.zalroto.Net.Sockets;

public class CommonData
{
	private final String fCustomerId;

	public CommonData(String customerId)
	{
		fCustomerId = customerId;
	}

	public String getCustomerId()
	{
		return fCustomerId;
	}
}
