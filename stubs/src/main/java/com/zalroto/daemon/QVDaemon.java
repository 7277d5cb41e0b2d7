/* Stand-in for the outside com.zalroto.daemon.QVDaemon (not shipped with this project): runs a
 * Service from the command words run (in this JVM, holding the lock file, with a command monitor
 * on 127.0.0.1:${monitorPort}), start (run in a new JVM), stop and the monitor commands in
 * fCommandMap, which the client sends to the running server's monitor. */
package com.zalroto.daemon;

import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVPacket;
import com.zalroto.foundation.QVProperties;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class QVDaemon
{
	/**
	 * What a daemon runs.
	 */
	public interface Service
	{
		public void initializeFromArgv(String[] argv);

		public void run();

		/**
		 * Asks run() to end; returns a status.
		 */
		public int stop();

		public int getExitStatus();

		public Timer getTimer();
	}

	/**
	 * A Service with a logger, a stop flag, a timer and the optional NoteTime tick.
	 */
	public abstract static class AbstractService implements Service
	{
		protected final QVLog.Logger fLog = QVLog.getLogger(getClass());
		protected volatile boolean fStopped = false;
		private final Timer fTimer = new Timer("ServiceTimer", true);
		private TimerTask fTimeTask = null;

		public Timer getTimer()
		{
			return fTimer;
		}

		/**
		 * Queues "NoteTime" {"date": Date} at the default center every second while enabled.
		 */
		public synchronized void setTimeNotificationEnabled(boolean enabled)
		{
			if (fTimeTask != null)
			{
				fTimeTask.cancel();
				fTimeTask = null;
			}
			if (enabled)
			{
				fTimeTask = new TimerTask()
				{
					public void run()
					{
						Map info = new HashMap();
						info.put("date", new Date());
						QVNotificationCenter.defaultCenter().enqueueNotification(
							new QVNotification("NoteTime", AbstractService.this, info));
					}
				};
				fTimer.schedule(fTimeTask, 0, 1000);
			}
		}
	}

	/**
	 * A command the client makes and initializes; the running server's monitor makes its own
	 * instance and calls runInMonitor, which writes one reply packet whose text the client prints.
	 */
	public abstract static class MonitorCommand
	{
		protected int fExitStatus = 0;

		public void initializeFromArgv(String[] argv)
		{
		}

		public int getExitStatus()
		{
			return fExitStatus;
		}

		protected QVLog.Logger getLogger()
		{
			return QVLog.getLogger(getClass());
		}

		public abstract void runInMonitor(Socket socket) throws IOException;
	}

	/**
	 * The server side: takes one request packet (the command name) a connection. Commands wait
	 * until the service accepts them; once the service has ended the connection is closed unanswered.
	 */
	public static class Monitor extends Thread
	{
		private static boolean sAccepting = false;

		private final QVDaemon fDaemon;
		private final ServerSocket fServerSocket;
		private boolean fClosed = false;

		Monitor(QVDaemon daemon, int port) throws IOException
		{
			super("Monitor");
			setDaemon(true);
			fDaemon = daemon;
			fServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		public static void startAcceptingCommands()
		{
			synchronized (Monitor.class)
			{
				sAccepting = true;
				Monitor.class.notifyAll();
			}
		}

		public static void stopAcceptingCommands()
		{
			synchronized (Monitor.class)
			{
				sAccepting = false;
			}
		}

		public void run()
		{
			while (true)
			{
				try (Socket socket = fServerSocket.accept())
				{
					serve(socket);
				}
				catch (Exception e)
				{
					if (fServerSocket.isClosed())
					{
						return;
					}
					fDaemon.fLog.error("Monitor command failed", e);
				}
			}
		}

		private void serve(Socket socket) throws Exception
		{
			String name = QVPacket.readFrom(new DataInputStream(socket.getInputStream())).decodeString();
			synchronized (Monitor.class)
			{
				while (!sAccepting && !fClosed)
				{
					Monitor.class.wait();
				}
				if (!sAccepting)
				{
					return;
				}
			}
			if (STOP.equals(name))
			{
				QVPacket.valueOf(getService().stop(), "").writeTo(socket.getOutputStream());
			}
			else if (fDaemon.fCommandMap.containsKey(name))
			{
				MonitorCommand command = (MonitorCommand) fDaemon.fCommandMap.get(name).getDeclaredConstructor().newInstance();
				command.runInMonitor(socket);
			}
		}

		void close()
		{
			synchronized (Monitor.class)
			{
				fClosed = true;
				sAccepting = false;
				Monitor.class.notifyAll();
			}
			try
			{
				fServerSocket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static final String RUN = "run";
	private static final String START = "start";
	private static final String STOP = "stop";

	private static volatile Service sService = null;

	protected final Map<String, Class<?>> fCommandMap = new TreeMap<String, Class<?>>();
	protected File fLockFile = null;
	private final QVLog.Logger fLog = QVLog.getLogger(QVDaemon.class);
	private final Class<? extends Service> fServiceClass;
	private final Service fService;

	/**
	 * A daemon that makes a new serviceClass for run.
	 */
	public QVDaemon(Class<? extends Service> serviceClass)
	{
		fServiceClass = serviceClass;
		fService = null;
	}

	/**
	 * A daemon for the given service, which becomes the running service.
	 */
	public QVDaemon(Service service)
	{
		fServiceClass = null;
		fService = service;
		sService = service;
	}

	/**
	 * The service this JVM runs.
	 */
	public static Service getService()
	{
		return sService;
	}

	public String getMainClassName()
	{
		return getClass().getName();
	}

	public File getLockFile()
	{
		if (fLockFile == null)
		{
			fLockFile = new File(getMainClassName() + ".lock");
		}
		return fLockFile;
	}

	/**
	 * Options for the JVM that start launches.
	 */
	public String[] getJavaOptions()
	{
		return new String[0];
	}

	/**
	 * Does the first word that is no name=value setting; returns the exit status.
	 */
	public int doCommandFromArgv(String[] argv)
	{
		String command = null;
		for (int i = 0; i < argv.length && command == null; i++)
		{
			if (argv[i].indexOf('=') < 0)
			{
				command = argv[i];
			}
		}
		if (RUN.equals(command))
		{
			return run(argv);
		}
		if (START.equals(command))
		{
			return start(argv);
		}
		if (STOP.equals(command) || (command != null && fCommandMap.containsKey(command)))
		{
			return sendCommand(command, argv);
		}
		System.err.println("Usage: java " + getMainClassName() + " [name=value ...] run|start|stop"
			+ (fCommandMap.isEmpty() ? "" : "|" + String.join("|", fCommandMap.keySet())));
		return 1;
	}

	private int getMonitorPort()
	{
		String port = QVProperties.getProperty("monitorPort");
		return port == null ? 7001 : Integer.parseInt(port.trim());
	}

	/**
	 * The lock file's channel, locked, or null when another holds the lock.
	 */
	private FileChannel lock() throws IOException
	{
		FileChannel channel = FileChannel.open(getLockFile().toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		try
		{
			if (channel.tryLock() != null)
			{
				return channel;
			}
		}
		catch (OverlappingFileLockException e)
		{
		}
		channel.close();
		return null;
	}

	private int run(String[] argv)
	{
		FileChannel lock = null;
		Monitor monitor = null;
		try
		{
			lock = lock();
			if (lock == null)
			{
				fLog.error(getMainClassName() + " is already running (lock file " + getLockFile() + ")");
				return 1;
			}
			// The pid tells start that this JVM holds the lock.
			lock.truncate(0);
			lock.write(ByteBuffer.wrap(Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII)));
			monitor = new Monitor(this, getMonitorPort());
			Service service = fService != null ? fService : fServiceClass.getDeclaredConstructor().newInstance();
			sService = service;
			service.initializeFromArgv(argv);
			monitor.start();
			service.run();
			return service.getExitStatus();
		}
		catch (Exception e)
		{
			fLog.fatal("Cannot run " + getMainClassName(), e);
			return 1;
		}
		finally
		{
			if (monitor != null)
			{
				monitor.close();
			}
			if (lock != null)
			{
				try
				{
					lock.truncate(0);
					lock.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Runs "run" in a new JVM (output to the lock file's name plus ".out") and returns once that
	 * JVM holds the lock file, or with its exit status if it ended first.
	 */
	private int start(String[] argv)
	{
		try
		{
			FileChannel lock = lock();
			if (lock == null)
			{
				fLog.error(getMainClassName() + " is already running (lock file " + getLockFile() + ")");
				return 1;
			}
			lock.close();
			List<String> command = new ArrayList<String>();
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			command.addAll(Arrays.asList(getJavaOptions()));
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(getMainClassName());
			for (String arg : argv)
			{
				command.add(START.equals(arg) ? RUN : arg);
			}
			File out = new File(getLockFile().getPath() + ".out");
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
			String pid = Long.toString(process.pid());
			long deadline = System.currentTimeMillis() + 60000;
			while (process.isAlive() && System.currentTimeMillis() < deadline)
			{
				if (pid.equals(new String(Files.readAllBytes(getLockFile().toPath()), StandardCharsets.US_ASCII)))
				{
					fLog.info(getMainClassName() + " started as process " + pid + ", output in " + out);
					return 0;
				}
				Thread.sleep(100);
			}
			if (process.isAlive())
			{
				fLog.error(getMainClassName() + " process " + pid + " did not take the lock file");
				return 1;
			}
			return process.exitValue();
		}
		catch (Exception e)
		{
			fLog.fatal("Cannot start " + getMainClassName(), e);
			return 1;
		}
	}

	/**
	 * The client side of stop and the monitor commands.
	 */
	private int sendCommand(String name, String[] argv)
	{
		MonitorCommand command = null;
		int status = 1;
		try
		{
			if (!STOP.equals(name))
			{
				command = (MonitorCommand) fCommandMap.get(name).getDeclaredConstructor().newInstance();
				command.initializeFromArgv(argv);
			}
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), getMonitorPort()))
			{
				QVPacket.valueOf(name).writeTo(socket.getOutputStream());
				QVPacket reply = QVPacket.readFrom(new DataInputStream(socket.getInputStream()));
				System.out.print(reply.decodeString());
				status = reply.getUser();
			}
		}
		catch (Exception e)
		{
			fLog.error("No running " + getMainClassName() + " took the command " + name
				+ " on 127.0.0.1:" + getMonitorPort() + ": " + e);
			if (command == null)
			{
				return 1;
			}
			int commandStatus = command.getExitStatus();
			return commandStatus == 0 ? 1 : commandStatus;
		}
		return command == null ? status : command.getExitStatus();
	}
}
