/* Stand-in for the outside com.zalroto.Net.Sockets.TCPSocketsServer (not shipped with this project):
 * a TCP listener; each connection gets a worker thread that serves its requests one after another
 * (framing in BaseSocketsServer) until the client closes it or an API closes the output. */
package com.zalroto.Net.Sockets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class TCPSocketsServer extends BaseSocketsServer
{
	private final ServerSocket fServerSocket;
	private final String fName;
	private final Set<Socket> fOpen = new HashSet<Socket>();

	/**
	 * Listens on port at props "address" (default 127.0.0.1); workers are named after props
	 * "SERVER_TYPE".
	 */
	public TCPSocketsServer(int port, Properties props, boolean daemon, int maxConnections) throws IOException
	{
		super(daemon, maxConnections);
		fName = props.getProperty("SERVER_TYPE", "TCP");
		fServerSocket = new ServerSocket(port, 50, InetAddress.getByName(props.getProperty("address", "127.0.0.1")));
	}

	public void run() throws IOException
	{
		while (true)
		{
			final Socket socket;
			try
			{
				socket = fServerSocket.accept();
			}
			catch (SocketException e)
			{
				if (fServerSocket.isClosed()) return;
				throw e;
			}
			synchronized (fOpen)
			{
				if (fServerSocket.isClosed()) socket.close();
				fOpen.add(socket);
			}
			startWorker(fName, new Runnable()
			{
				public void run()
				{
					serveConnection(socket);
				}
			});
		}
	}

	private void serveConnection(Socket socket)
	{
		try
		{
			socket.setSoTimeout(getSocketTimeout());
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (!socket.isClosed()) serve(in, out);
		}
		catch (EOFException e)
		{
			// the client closed the connection
		}
		catch (Exception e)
		{
			if (!fServerSocket.isClosed()) fLog.error("Connection from " + socket.getRemoteSocketAddress() + " ended", e);
		}
		finally
		{
			synchronized (fOpen)
			{
				fOpen.remove(socket);
			}
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public void shutdown()
	{
		synchronized (fOpen)
		{
			try
			{
				fServerSocket.close();
				for (Socket socket : fOpen) socket.close();
			}
			catch (IOException e)
			{
				fLog.error("Error closing the TCP server", e);
			}
		}
	}
}
