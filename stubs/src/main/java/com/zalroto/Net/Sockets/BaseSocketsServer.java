/* Stand-in for the outside com.zalroto.Net.Sockets.BaseSocketsServer (not shipped with this project):
 * what the TCP, UDP and HTTP servers share: reading a request's header, handing it to the Dispatcher,
 * and worker threads, at most maxConnections at once, that post NotePoolThreadAdded when they start
 * and NotePoolThreadRemoved on the same thread before they end.
 *
 * A request, on every transport: int api id, int function code (DataOutputStream.writeInt, big-endian),
 * the caller's customer ID (DataOutputStream.writeUTF, "" for none), then the API's own payload.
 * The response is exactly what the API's Invoke writes. */
package com.zalroto.Net.Sockets;

import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotificationCenter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public abstract class BaseSocketsServer
{
	protected final QVLog.Logger fLog = QVLog.getLogger(getClass());
	private final boolean fDaemon;
	private final Semaphore fSlots;
	private CommonDataProvider fProvider;
	private Dispatcher fDispatcher;
	private int fSocketTimeout = 0;
	private int fWorkerCount = 0;

	/**
	 * daemon: whether the worker threads are daemon threads.
	 */
	protected BaseSocketsServer(boolean daemon, int maxConnections)
	{
		fDaemon = daemon;
		fSlots = new Semaphore(maxConnections);
	}

	public void setCommonDataProvider(CommonDataProvider provider)
	{
		fProvider = provider;
	}

	public void setDispatcher(Dispatcher dispatcher)
	{
		fDispatcher = dispatcher;
	}

	/**
	 * Read timeout in milliseconds for each connection; 0 waits for ever.
	 */
	public void setSocketTimeout(int milliseconds)
	{
		fSocketTimeout = milliseconds;
	}

	protected int getSocketTimeout()
	{
		return fSocketTimeout;
	}

	/**
	 * Serves requests until shutdown() is called.
	 */
	public abstract void run() throws Exception;

	/**
	 * Stops listening and ends the open connections; run() then returns.
	 */
	public abstract void shutdown();

	/**
	 * Serves one request: reads its header, sets the caller's CommonData, calls the API's Invoke
	 * and flushes what it wrote.
	 */
	protected void serve(DataInputStream in, OutputStream out) throws IOException
	{
		int apiId = in.readInt();
		int fcn = in.readInt();
		fProvider.setCommonData(new CommonData(in.readUTF()));
		fDispatcher.dispatch(apiId, fcn, in, out);
		out.flush();
	}

	/**
	 * Runs job on a new worker thread once fewer than maxConnections are running; waits till then.
	 */
	protected void startWorker(String prefix, final Runnable job)
	{
		fSlots.acquireUninterruptibly();
		Thread worker = new Thread(prefix + "-" + (++fWorkerCount))
		{
			public void run()
			{
				QVNotificationCenter center = QVNotificationCenter.defaultCenter();
				center.postNotification("NotePoolThreadAdded", BaseSocketsServer.this);
				try
				{
					job.run();
				}
				finally
				{
					center.postNotification("NotePoolThreadRemoved", BaseSocketsServer.this);
					fSlots.release();
				}
			}
		};
		worker.setDaemon(fDaemon);
		worker.start();
	}
}
