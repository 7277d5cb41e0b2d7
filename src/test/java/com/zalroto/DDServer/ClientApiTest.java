/*
 * Starts one server for the whole class with TCP, UDP and HTTP connectors and a customers file,
 * then drives the client API through TestServer.Client.call(api, function, customer,
 * arguments...). Each reply begins with a status byte, and lookup answers are decoded with
 * QIPInfo. All tests share the server, its query counter and its customers file, so they check
 * counts as differences from a value read first. Only the customers test changes the customers
 * file, and it leaves the count at 1000. providerCallsForPlugins adds a listener to the factory's
 * provider and removes it before the test ends.
 */
package com.zalroto.DDServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalroto.DDServer.RefData.LatLonToCity;
import com.zalroto.DDServer.acct.Authenticator;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.NameValueCFTuple;
import com.zalroto.Net.Types.QIPInfo;
import com.zalroto.foundation.QVProperties;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client API (1: lookups and session, 2: customers) of DDClientConnector as the server
 * runs it, over TCP, UDP and HTTP connectors, and the provider calls plug-ins make.
 */
public class ClientApiTest
{
	/**
	 * As a class rule the folder is created before start() and deleted after stop(), so the
	 * settings and the customers file last for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The server is started once, so query counts and customers carry over from one test to the
	 * next.
	 */
	private static TestServer server;
	/**
	 * The UDP and HTTP connectors both authorize against this file, and the customers test
	 * rewrites it through API 2.
	 */
	private static File customers;
	/**
	 * Each line is at least 24 bytes ("customer0 4102444800000\n"), so 1000 lines come to well
	 * over 8K and the server must read the file across several buffers.
	 */
	private static final int CUSTOMERS_AT_START = 1000;

	/** The fields zalroto.myconfig selects (IPRoutingType answers as IPRoutingMethod). */
	private static final String MYCONFIG_FIELDS = "[AOL, ASN, AreaCode, Carrier, City, Connection, Continent, "
		+ "Country, DMA, IPRoutingMethod, Latitude, LineSpeed, Longitude, MSA, Message, MetroCity, "
		+ "MetroDistance, MetroState, PMSA, Region, SecondLevelDomain, State, TimeZone, TopLevelDomain, ZIPCode]";

	@BeforeClass
	public static void start() throws Exception
	{
		// The order matters: settings are written first, then the customers file they name, then
		// the server that reads both.
		File dir = tmp.getRoot();
		customers = new File(dir, ".auth");
		// The UDP and HTTP ports are picked free here, and the tests read them back later through
		// QVProperties.
		TestServer.settings(dir, "zalroto.connector.names=tcp,udp,http",
			"zalroto.connector.udp.protocol=UDP", "zalroto.connector.udp.port=" + TestServer.freePort(),
			"zalroto.connector.udp.AUTHORIZED_USERS_FILE=" + customers,
			"zalroto.connector.http.protocol=HTTP", "zalroto.connector.http.port=" + TestServer.freePort(),
			"zalroto.connector.http.AUTHORIZED_USERS_FILE=" + customers);
		// a customers file longer than one read buffer (8K)
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < CUSTOMERS_AT_START; i++) lines.append("customer" + i + " 4102444800000\n");
		Files.write(customers.toPath(), lines.toString().getBytes());
		server = new TestServer("");
		// the UDP and HTTP connectors bind after the TCP one TestServer waits for; HTTP binds last
		int httpPort = Integer.parseInt(QVProperties.getProperty("zalroto.connector.http.port"));
		// Polls every 50 ms for up to 30 s. A failed connect is retried until the deadline and
		// then rethrown.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50))
		{
			try (Socket s = new Socket("127.0.0.1", httpPort))
			{
				// A connect that succeeds means HTTP is bound. Leaving the try-with-resources
				// closes the probe socket.
				break;
			}
			catch (IOException notYet)
			{
				if (System.currentTimeMillis() > end) throw notYet;
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static IPAddress ip(String dotted) throws IOException
	{
		return new IPAddress(dotted);
	}

	/** Reads a lookup reply: status 0, the count, then one answer per address. */
	private static List<QIPInfo> answers(DataInputStream in, int count) throws IOException
	{
		// Status 0 is success. A nonzero status, such as the 3 a server without a provider
		// answers, fails here before any count is read.
		assertEquals(0, in.readByte());
		assertEquals(count, in.readInt());
		List<QIPInfo> answers = new ArrayList<QIPInfo>();
		// Answers are read back to back from the same stream, so the count must match the request
		// or later reads go out of step.
		for (int i = 0; i < count; i++) answers.add((QIPInfo) new QIPInfo().read(in));
		return answers;
	}

	/** The answer's tuples by name, in wire order. */
	private static Map<String, NameValueCFTuple> fields(QIPInfo info)
	{
		Map<String, NameValueCFTuple> fields = new LinkedHashMap<String, NameValueCFTuple>();
		// LinkedHashMap keeps the wire order. If a name appeared twice, the later tuple would
		// replace the earlier one.
		for (Object t : info.getNameValuePairs().getElements()) fields.put(((NameValueCFTuple) t).getName(), (NameValueCFTuple) t);
		return fields;
	}

	private static String value(Map<String, NameValueCFTuple> fields, String name)
	{
		NameValueCFTuple t = fields.get(name);
		// Gives geoInfo/confidence, where -1 marks a field with no confidence (for example "us/99"
		// or "north america/-1"). Null means the field is absent, which assertNull relies on.
		return t == null ? null : t.getGeoInfo() + "/" + t.getConfidence();
	}

	/** name=value/confidence of each tuple, in wire order. */
	private static String show(QIPInfo info)
	{
		Map<String, NameValueCFTuple> fields = fields(info);
		Map<String, String> shown = new LinkedHashMap<String, String>();
		for (String name : fields.keySet()) shown.put(name, value(fields, name));
		return shown.toString();
	}

	/**
	 * Function 4 of API 1 answers a status and then a long. The tests show that this call does not
	 * raise the count it reports.
	 */
	private static long queryCount(TestServer.Client client) throws IOException
	{
		DataInputStream in = client.call(1, 4, "");
		assertEquals(0, in.readByte());
		return in.readLong();
	}

	@Test
	public void lookupAnswersMyconfigFieldsReservedNotFoundAndDiscardsTheHeartbeat() throws Exception
	{
		try (TestServer.Client client = server.connect())
		{
			// Read first because other tests on the shared server have already raised the counter.
			long before = queryCount(client);
			// The four addresses are a mapped one, a reserved one, one with no record, and the
			// all-ones heartbeat, answered in request order.
			List<QIPInfo> answers = answers(client.call(1, 1, "", 4, ip("192.0.2.10"), ip("10.1.2.3"),
				ip("203.0.114.1"), ip("255.255.255.255")), 4);

			Map<String, NameValueCFTuple> mapped = fields(answers.get(0));
			assertEquals("SUCCESS", answers.get(0).getRetCode().toString());
			List<String> names = new ArrayList<String>(mapped.keySet());
			// IPAddress and IPType come first and ReturnCode last. The fields between them are
			// sorted before being compared, so their wire order is not checked.
			assertEquals(Arrays.asList("IPAddress", "IPType"), names.subList(0, 2));
			assertEquals("ReturnCode", names.get(names.size() - 1));
			assertEquals(MYCONFIG_FIELDS, new TreeSet<String>(names.subList(2, names.size() - 1)).toString());
			assertEquals("192.0.2.10/-1", value(mapped, "IPAddress"));
			assertEquals("Mapped/-1", value(mapped, "IPType"));
			assertEquals("0/-1", value(mapped, "ReturnCode"));
			// Country_CF, State_CF and City_CF are selected, Continent_CF and DMA_CF are not;
			// MetroCity loads the state and DMA confidences, so DMA has its own
			assertEquals("us/99", value(mapped, "Country"));
			assertEquals("ca/90", value(mapped, "State"));
			assertEquals("san francisco/80", value(mapped, "City"));
			assertEquals("north america/-1", value(mapped, "Continent"));
			assertEquals("807/85", value(mapped, "DMA"));
			// the integer mean of the record's state (90) and DMA (85) confidences
			assertEquals("san francisco/87", value(mapped, "MetroCity"));

			assertEquals("SUCCESS", answers.get(1).getRetCode().toString());
			assertEquals("{IPAddress=10.1.2.3/-1, IPType=Reserved/-1, ReturnCode=0/-1}", show(answers.get(1)));
			assertEquals("NOT_FOUND", answers.get(2).getRetCode().toString());
			assertEquals("{IPAddress=203.0.114.1/-1, ReturnCode=1/-1}", show(answers.get(2)));
			// the heartbeat: only its address, no return code field, and not counted
			assertEquals("NOT_FOUND", answers.get(3).getRetCode().toString());
			assertEquals("{IPAddress=255.255.255.255/-1}", show(answers.get(3)));
			// Four addresses were sent, but the heartbeat is not counted, which gives 3.
			assertEquals(before + 3, queryCount(client));
		}
	}

	@Test
	public void extendedLookupAddsTheSampleEfsFieldsOrItsNoMatchResponse() throws Exception
	{
		try (TestServer.Client client = server.connect())
		{
			// The same two addresses go to function 1 and function 6, so the extended answers can
			// be compared field by field with the basic ones.
			List<QIPInfo> basic = answers(client.call(1, 1, "", 2, ip("192.0.2.10"), ip("203.0.113.200")), 2);
			List<QIPInfo> ext = answers(client.call(1, 6, "", 2, ip("192.0.2.10"), ip("203.0.113.200")), 2);

			Map<String, NameValueCFTuple> matched = fields(ext.get(0));
			assertEquals("Example Org/-1", value(matched, "OrgName"));
			assertEquals("business/-1", value(matched, "OrgType"));
			// Once the two extra fields are removed, the extended answer must carry exactly the
			// basic answer's field names.
			matched.keySet().removeAll(Arrays.asList("OrgName", "OrgType"));
			assertEquals(fields(basic.get(0)).keySet(), matched.keySet());

			// no range holds 203.0.113.200: OrgName answers $key, OrgType \null (left out)
			Map<String, NameValueCFTuple> noMatch = fields(ext.get(1));
			assertEquals("SUCCESS", ext.get(1).getRetCode().toString());
			// With no match, OrgName holds the looked-up address itself, and OrgType is left out
			// altogether.
			assertEquals("203.0.113.200/-1", value(noMatch, "OrgName"));
			assertNull(value(noMatch, "OrgType"));
			noMatch.remove("OrgName");
			assertEquals(fields(basic.get(1)).keySet(), noMatch.keySet());
		}
	}

	@Test
	public void sessionFunctionsAndAnUnknownFunctionClosesTheConnection() throws Exception
	{
		try (TestServer.Client client = server.connect())
		{
			// Function 2 takes two strings and answers only a status byte.
			assertEquals(0, client.call(1, 2, "", "user", "secret").readByte());
			long before = queryCount(client);
			answers(client.call(1, 1, "", 1, ip("192.0.2.10")), 1);
			// A single-address lookup raises the counter by exactly one.
			assertEquals(before + 1, queryCount(client));
			// With argument 1, function 5 answers only a status. With argument 2 (below) it also
			// sends a count and name/value string pairs.
			assertEquals(0, client.call(1, 5, "", 1).readByte());

			DataInputStream in = client.call(1, 5, "", 2);
			assertEquals(0, in.readByte());
			Map<String, String> info = new LinkedHashMap<String, String>();
			for (int n = in.readInt(); n > 0; n--) info.put(in.readUTF(), in.readUTF());
			assertEquals("[assetID, customerID, licenseID, lptDataVersion, freeMemory, usedMemory, queryCount]",
				info.keySet().toString());
			assertEquals("dds1", info.get("assetID"));
			assertEquals("cust1", info.get("customerID"));
			// licenseID is the assetID, a colon, and the first 16 characters of the licence key.
			assertEquals("dds1:" + TestServer.LICENSE_KEY.substring(0, 16), info.get("licenseID"));
			assertEquals("net_version_20240601", info.get("lptDataVersion"));
			// Still before + 1, so the session and info calls here were not counted as queries.
			assertEquals(Long.toString(before + 1), info.get("queryCount"));
			assertTrue(Long.parseLong(info.get("usedMemory")) > 0);

			assertEquals(0, client.call(1, 3, "").readByte());
			// Function 99 gets no reply: read() returning -1 means the server closed the
			// connection.
			assertEquals(-1, client.call(1, 99, "").read());
		}
	}

	@Test
	public void customersAreAddedListedRemovedAndKeptInTheCustomersFile() throws Exception
	{
		try (TestServer.Client client = server.connect())
		{
			// Starts at 1000 because no other test changes customers.
			assertEquals(CUSTOMERS_AT_START, listCustomers(client).size());
			// API 2 function 1 adds "acme" with an expiry in milliseconds, and function 2 removes
			// customer7. One added and one removed leaves the count at 1000.
			assertEquals(0, client.call(2, 1, "", "acme", 1893456000000L).readByte());
			assertEquals(0, client.call(2, 2, "", "customer7").readByte());
			Map<String, Long> listed = listCustomers(client);
			assertEquals(CUSTOMERS_AT_START, listed.size());
			assertEquals(Long.valueOf(1893456000000L), listed.get("acme"));
			assertTrue(!listed.containsKey("customer7"));
		}
		// what the next start reads
		Properties props = new Properties();
		// A fresh Authenticator reads the file from disk, which shows the changes were written and
		// not only held in memory.
		props.setProperty("AUTHORIZED_USERS_FILE", customers.getPath());
		Map<String, Long> read = new LinkedHashMap<String, Long>();
		for (Object o : new Authenticator(props).listCustomers())
		{
			Authenticator.CustomerData c = (Authenticator.CustomerData) o;
			read.put(c.customerID, c.expirationDate.getTime());
		}
		assertEquals(CUSTOMERS_AT_START, read.size());
		assertEquals(Long.valueOf(1893456000000L), read.get("acme"));
		assertTrue(!read.containsKey("customer7"));
	}

	private static Map<String, Long> listCustomers(TestServer.Client client) throws IOException
	{
		DataInputStream in = client.call(2, 3, "");
		assertEquals(0, in.readByte());
		Map<String, Long> listed = new LinkedHashMap<String, Long>();
		// The reply is a count followed by that many (UTF name, long expiry) pairs.
		for (int n = in.readInt(); n > 0; n--) listed.put(in.readUTF(), in.readLong());
		return listed;
	}

	@Test
	public void udpAndHttpConnectorsAnswerTheSameLookupAsTcp() throws Exception
	{
		// The array is passed as the varargs of call and request, so every connector gets
		// identical arguments.
		Object[] lookup = { 2, ip("192.0.2.10"), ip("203.0.114.1") };
		String tcp;
		try (TestServer.Client client = server.connect())
		{
			tcp = answers(client.call(1, 1, "", lookup), 2).toString();
		}
		// The raw request bytes without sending them, so exactly the same bytes can go over UDP
		// and HTTP.
		byte[] request = TestServer.Client.request(1, 1, "", lookup);

		int udpPort = Integer.parseInt(QVProperties.getProperty("zalroto.connector.udp.port"));
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// A 10 s timeout makes a lost datagram fail the test instead of hanging it.
			socket.setSoTimeout(10000);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), udpPort));
			// 65535 bytes holds the largest UDP payload, so the reply cannot be cut short.
			DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
			socket.receive(reply);
			// Reading is limited to the bytes received, not the whole buffer.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.getData(), 0, reply.getLength()));
			assertEquals(tcp, answers(in, 2).toString());
		}

		URL url = new URL("http://127.0.0.1:" + QVProperties.getProperty("zalroto.connector.http.port") + "/");
		// NO_PROXY keeps any system proxy from handling the loopback request.
		HttpURLConnection http = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		http.setDoOutput(true);
		http.setRequestMethod("POST");
		try (OutputStream out = http.getOutputStream())
		{
			out.write(request);
		}
		// The POST body is the raw request, and the response body has the same layout as a TCP
		// reply.
		assertEquals(200, http.getResponseCode());
		try (DataInputStream in = new DataInputStream(http.getInputStream()))
		{
			assertEquals(tcp, answers(in, 2).toString());
		}
	}

	@Test
	public void providerCallsForPlugins() throws Exception
	{
		// the provider of a customer, as the lookups of that customer reach it (over TCP here)
		IPInfoProvider provider = IPInfoProviderFactory.getInstance().getProvider("plugins");
		assertEquals("us", new String(provider.getCountry(1).getAbbrev()));
		assertEquals("ca", new String(provider.getState(1, 5).getAbbrev()));
		assertEquals("san francisco", new String(provider.getCity(1, 5, 100).getName()));

		// around San Francisco (37.7749, -122.4194): latitude, its range, longitude, its range
		Vector near = provider.getLatLonData(37.7749, 0.2, -122.4194, 0.2);
		TreeSet<String> cities = new TreeSet<String>();
		for (Object o : near)
		{
			LatLonToCity c = (LatLonToCity) o;
			cities.add(c.getCountryCode() + "/" + c.getStateCode() + "/" + c.getCityCode());
		}
		assertEquals("[1/5/100, 1/5/101]", cities.toString());

		// The provider's keys match the myconfig field set checked on the wire.
		assertEquals(MYCONFIG_FIELDS, new TreeSet<Object>(provider.keySet()).toString());

		// CopyOnWriteArrayList because the listener may be called from server threads while this
		// thread reads the list.
		final List<String> events = new CopyOnWriteArrayList<String>();
		IPInfoLookupListener listener = new IPInfoLookupListener()
		{
			public void infoFound(IPInfoLookupEvent event)
			{
				events.add("found " + event.getIPAddress() + " " + event.getIPInfo().getRetCode());
			}

			public void infoNotFound(IPInfoLookupEvent event)
			{
				events.add("not found " + event.getIPAddress() + " " + event.getIPInfo());
			}
		};
		provider.addIPInfoLookupListener(listener);
		try (TestServer.Client client = server.connect())
		{
			// Of these three, the found and not-found addresses raise one event each, and the
			// heartbeat raises none.
			answers(client.call(1, 1, "plugins", 3, ip("192.0.2.10"), ip("203.0.114.1"), ip("255.255.255.255")), 3);
			// A lookup for customer "" raises no event on this listener.
			answers(client.call(1, 1, "", 1, ip("192.0.2.10")), 1);
			// Removed before the last lookup, which must therefore add nothing.
			provider.removeIPInfoLookupListener(listener);
			answers(client.call(1, 1, "plugins", 1, ip("192.0.2.10")), 1);
		}
		// A found event carries the answer's return code. A not-found event carries a null IPInfo.
		assertEquals("[found 192.0.2.10 SUCCESS, not found 203.0.114.1 null]", events.toString());
	}
}
