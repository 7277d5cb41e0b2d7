/* Stand-in for the outside com.zalroto.Net.Sockets.Dispatchable (not shipped with this project):
 * one client API; a server hands it each request's function code and the connection's streams. */
package com.zalroto.Net.Sockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Dispatchable
{
	/**
	 * Reads the request's payload from in and writes the response to out.
	 */
	public void Invoke(int fcn, InputStream in, OutputStream out) throws IOException;
}
