/* Stand-in for the outside com.zalroto.Net.Sockets.UDPSocketsServer (not shipped with this project):
 * a UDP listener on 127.0.0.1; each datagram is one request (framing in BaseSocketsServer), served
 * on a worker thread, and what the API writes goes back to the sender as one datagram. */
package com.zalroto.Net.Sockets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPSocketsServer extends BaseSocketsServer
{
	private final DatagramSocket fSocket;

	public UDPSocketsServer(int port, boolean daemon, int maxConnections) throws SocketException
	{
		super(daemon, maxConnections);
		fSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
	}

	public void run() throws IOException
	{
		while (true)
		{
			final DatagramPacket request = new DatagramPacket(new byte[65535], 65535);
			try
			{
				fSocket.receive(request);
			}
			catch (SocketException e)
			{
				if (fSocket.isClosed()) return;
				throw e;
			}
			startWorker("UDP", new Runnable()
			{
				public void run()
				{
					serveDatagram(request);
				}
			});
		}
	}

	private void serveDatagram(DatagramPacket request)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			serve(new DataInputStream(new ByteArrayInputStream(request.getData(), 0, request.getLength())), out);
			byte[] reply = out.toByteArray();
			fSocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
		}
		catch (Exception e)
		{
			if (!fSocket.isClosed()) fLog.error("Request from " + request.getSocketAddress() + " failed", e);
		}
	}

	public void shutdown()
	{
		fSocket.close();
	}
}
