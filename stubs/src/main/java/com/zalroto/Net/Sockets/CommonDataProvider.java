/* Stand-in for the outside com.zalroto.Net.Sockets.CommonDataProvider (not shipped with this project):
 * takes the CommonData of the request about to be served, on the thread that serves it. */
package com.zalroto.Net.Sockets;

public interface CommonDataProvider
{
	public void setCommonData(CommonData cd);
}
