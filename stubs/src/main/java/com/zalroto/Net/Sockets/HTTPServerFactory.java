/* Stand-in for the outside com.zalroto.Net.Sockets.HTTPServerFactory (not shipped with this project):
 * makes an HTTP server on the JDK's com.sun.net.httpserver. Each POST body is one request (framing in
 * BaseSocketsServer); the response body is what the API writes (status 200), 400 when the request
 * cannot be read or names no registered API. */
package com.zalroto.Net.Sockets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class HTTPServerFactory
{
	/**
	 * Listens on props "port" (default 7000) at "address" (default 127.0.0.1), serving at most
	 * "maxConnections" (default 75) requests at once.
	 */
	public static BaseSocketsServer createHTTPServer(Properties props) throws IOException
	{
		return new HTTPSocketsServer(props);
	}

	private static class HTTPSocketsServer extends BaseSocketsServer implements HttpHandler, Executor
	{
		private final HttpServer fServer;
		private final CountDownLatch fStopped = new CountDownLatch(1);

		HTTPSocketsServer(Properties props) throws IOException
		{
			super(false, Integer.parseInt(props.getProperty("maxConnections", "75")));
			int port = Integer.parseInt(props.getProperty("port", "7000"));
			fServer = HttpServer.create(new InetSocketAddress(props.getProperty("address", "127.0.0.1"), port), 0);
			fServer.createContext("/", this);
			fServer.setExecutor(this);
		}

		public void execute(Runnable exchange)
		{
			startWorker("HTTP", exchange);
		}

		public void handle(HttpExchange exchange) throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int status = 200;
			try
			{
				serve(new DataInputStream(exchange.getRequestBody()), out);
			}
			catch (IOException e)
			{
				fLog.error("Request from " + exchange.getRemoteAddress() + " failed", e);
				status = 400;
				out.reset();
			}
			byte[] reply = out.toByteArray();
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0) exchange.getResponseBody().write(reply);
			exchange.close();
		}

		public void run() throws InterruptedException
		{
			fServer.start();
			fStopped.await();
		}

		public void shutdown()
		{
			fServer.stop(0);
			fStopped.countDown();
		}
	}
}
