package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.zalroto.DDServer.gpf.GPFDatGenerateTest;
import com.zalroto.DDServer.gpf.Merge;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.NameValueCFTuple;
import com.zalroto.Net.Types.QIPInfo;
import com.zalroto.Util.LicenseImpl;
import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.stream.Stream;

import org.mockito.MockedConstruction;
import org.mockito.Mockito;

/**
 * Test fixture: the server's Service as Main runs it, behind a licence that Mockito makes valid,
 * on the sample data set built from the dumps in a temporary folder, with one TCP connector on a
 * free loopback port. One server a test class (the server's parts are singletons).
 */
public class TestServer
{
	public static final String LICENSE_KEY = "0123456789abcdef-KEY";

	/**
	 * Opens, on this thread only, a licence valid from yesterday to tomorrow whose key is
	 * LICENSE_KEY followed by keyWords.
	 */
	public static MockedConstruction<LicenseImpl> license(String keyWords)
	{
		return Mockito.mockConstruction(LicenseImpl.class, (mock, context) -> {
			when(mock.getDdsId()).thenReturn("dds1");
			when(mock.getCustomerId()).thenReturn("cust1");
			when(mock.getLicenseKey()).thenReturn(LICENSE_KEY + keyWords);
			when(mock.getStartDate()).thenReturn(new Date(System.currentTimeMillis() - 86400000L));
			when(mock.getEndDate()).thenReturn(new Date(System.currentTimeMillis() + 86400000L));
			when(mock.isLptFields(any())).thenReturn(true);
		});
	}

	/** A setting value for FileUtils' EF folders, which it takes relative to user.dir. */
	public static String relativeToWorkingDir(File f)
	{
		return "/" + Paths.get(System.getProperty("user.dir")).toAbsolutePath().relativize(f.toPath().toAbsolutePath());
	}

	/**
	 * Builds the sample data set (GPFDatGenerate, Merge, ref data, EF sets) under dir/data and
	 * points the settings at dir: data, ledgers, EF folders, customers file, a free TCP port.
	 */
	public static void settings(File dir, String... extra) throws Exception
	{
		GPFDatGenerateTest.generate(dir, "");
		Path current = Files.createDirectories(dir.toPath().resolve("data/current"));
		Merge.main(new String[] { dir + "/data/lpt.dat", dir + "/data/networks.dat", current + "/lpt.dat" });
		copyTree(Paths.get("data/current"), current);
		copyTree(Paths.get("data/ef"), dir.toPath().resolve("data/ef"));
		QVProperties.checkConfigFile();
		Properties p = new Properties();
		p.setProperty("zalroto.dataDirectory", dir + "/data");
		p.setProperty("zalroto.home", dir.getPath());
		p.setProperty("zalroto.acctDirectory", dir + "/acct");
		p.setProperty("zalroto.acctSpoolDirectory", dir + "/acct/spool");
		for (String ef : new String[] { "", "incoming", "current", "previous", "error" })
		{
			String name = ef.isEmpty() ? "zalroto.extendedField.folder" : "zalroto." + ef + "EF.folder";
			p.setProperty(name, relativeToWorkingDir(new File(dir, "data/ef/" + ef)));
		}
		p.setProperty("zalroto.connector.tcp.port", Integer.toString(freePort()));
		p.setProperty("zalroto.connector.tcp.AUTHORIZED_USERS_FILE", dir + "/.auth");
		p.setProperty("monitorPort", Integer.toString(freePort()));
		QVProperties.setPropertiesFromProperties(p);
		QVProperties.setPropertiesFromArgv(extra);
	}

	private static void copyTree(Path from, Path to) throws IOException
	{
		if (!Files.exists(from)) return;
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path f : (Iterable<Path>) files::iterator)
			{
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(target);
				else if (!Files.exists(target)) Files.copy(f, target);
			}
		}
	}

	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public final Service service = new Service();
	private final Thread fThread;

	/**
	 * Runs the service on its own thread, licensed with keyWords, and waits until its TCP
	 * connector takes connections. Call settings first.
	 */
	public TestServer(final String keyWords) throws Exception
	{
		fThread = new Thread(() -> {
			try (MockedConstruction<LicenseImpl> licensed = license(keyWords))
			{
				new QVDaemon(service);
				service.run();
			}
		}, "service");
		fThread.start();
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			try (Socket s = new Socket("127.0.0.1", port()))
			{
				return;
			}
			catch (IOException notYet)
			{
				if (System.currentTimeMillis() > end || !fThread.isAlive()) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	public int port()
	{
		return Integer.parseInt(QVProperties.getProperty("zalroto.connector.tcp.port"));
	}

	/** Stops the service as Main stop does and waits for run() to end. */
	public void stop() throws InterruptedException
	{
		service.stop();
		fThread.join(60000);
	}

	public Client connect() throws IOException
	{
		return new Client(new Socket("127.0.0.1", port()));
	}

	/** Looks one address up with function fcn and gives the named field's value, or null. */
	public String lookUpField(int fcn, String address, String name) throws Exception
	{
		try (Client client = connect())
		{
			DataInputStream in = client.call(1, fcn, "", 1, new IPAddress(address));
			assertEquals(0, in.readByte());
			assertEquals(1, in.readInt());
			QIPInfo info = (QIPInfo) new QIPInfo().read(in);
			for (Object tuple : info.getNameValuePairs().getElements())
			{
				if (name.equals(((NameValueCFTuple) tuple).getName())) return ((NameValueCFTuple) tuple).getGeoInfo();
			}
			return null;
		}
	}

	/** The client side of the wire protocol over one TCP connection. */
	public static class Client implements Closeable
	{
		public final DataInputStream in;
		private final DataOutputStream out;
		private final Socket socket;

		public Client(Socket socket) throws IOException
		{
			this.socket = socket;
			socket.setSoTimeout(30000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		/**
		 * Sends one request (api id, function, customer ID, then each argument: Integer as int,
		 * Long as long, String as UTF, IPAddress as its 4 bytes) and returns the reply stream.
		 */
		public DataInputStream call(int api, int fcn, String customerID, Object... args) throws IOException
		{
			out.write(request(api, fcn, customerID, args));
			out.flush();
			return in;
		}

		public static byte[] request(int api, int fcn, String customerID, Object... args) throws IOException
		{
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bytes);
			o.writeInt(api);
			o.writeInt(fcn);
			o.writeUTF(customerID);
			for (Object a : args)
			{
				if (a instanceof Integer) o.writeInt((Integer) a);
				else if (a instanceof Long) o.writeLong((Long) a);
				else if (a instanceof String) o.writeUTF((String) a);
				else ((IPAddress) a).write(o);
			}
			return bytes.toByteArray();
		}

		public void close() throws IOException
		{
			socket.close();
		}
	}
}
