/* Stand-in for the maker's staging server (not shipped with this project): a small HTTP server on
 * 127.0.0.1, JDK only, answering dataUpdate, ledgerXfer and TestLicense from what its folder holds.
 *   <folder>/lpt/<any>.zip          full bundle (type replace)
 *   <folder>/lpt/patch/<from>.zip   patch bundle for a client whose data version is <from> (type patch)
 *   <folder>/efs/<type>.zip         EFS set for the descriptor type <type>
 *   <folder>/received/              ledgers posted to the upload path are kept here
 * A bundle's version is the net_version... word on the first line of its VERSION entry; an EFS
 * set's version is the version attribute of the <file> element in its .xml entry.
 * Usage: java com.zalroto.staging.StagingServer <port> <folder>   (port 0 picks a free one) */
package com.zalroto.staging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class StagingServer
{
	public static final String UPDATE_PATH = "/Gateway/Update";
	public static final String UPLOAD_PATH = "/Gateway/Upload";
	public static final String VERIFY_PATH = "/Gateway/TestAction";
	public static final String FILES_PATH = "/Gateway/Files/";

	private interface Action
	{
		void run(HttpExchange x) throws Exception;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("arguments: <port> <folder>");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Staging stand-in at http://127.0.0.1:" + server.getAddress().getPort()
			+ " serving " + new File(args[1]).getAbsolutePath());
	}

	/**
	 * Starts the server on 127.0.0.1:port; stop it with stop(0).
	 */
	public static HttpServer start(int port, File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		context(server, UPDATE_PATH, x -> update(x, folder));
		context(server, FILES_PATH, x -> sendFile(x, folder));
		context(server, UPLOAD_PATH, x -> upload(x, folder));
		context(server, VERIFY_PATH, x -> verify(x));
		server.start();
		return server;
	}

	private static void context(HttpServer server, String path, Action action)
	{
		server.createContext(path, x ->
		{
			try
			{
				action.run(x);
			}
			catch (Exception e)
			{
				System.err.println(x.getRequestURI() + ": " + e);
				if (x.getResponseCode() == -1)
				{
					x.sendResponseHeaders(500, -1);
				}
			}
			finally
			{
				x.close();
			}
			System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + x.getResponseCode());
		});
	}

	/**
	 * Update query: the newest bundle version, the bundle for this client and every EFS set.
	 */
	private static void update(HttpExchange x, File folder) throws Exception
	{
		String clientVersion = readForm(x).get("dataVersion");
		Map<String, String> full = versions(new File(folder, "lpt"));
		Map<String, String> patches = versions(new File(folder, "lpt/patch"));
		String latest = null;
		for (String v : full.values())
		{
			latest = (latest == null || v.compareTo(latest) > 0) ? v : latest;
		}
		for (String v : patches.values())
		{
			latest = (latest == null || v.compareTo(latest) > 0) ? v : latest;
		}
		if (latest == null)
		{
			x.sendResponseHeaders(404, -1);
			return;
		}
		x.getResponseHeaders().add("x-staging-lpt-version", latest);
		if (!latest.equals(clientVersion))
		{
			String uri = null;
			String type = null;
			if (latest.equals(patches.get(clientVersion + ".zip")))
			{
				uri = FILES_PATH + "lpt/patch/" + clientVersion + ".zip";
				type = "patch";
			}
			for (Map.Entry<String, String> e : full.entrySet())
			{
				if (uri == null && e.getValue().equals(latest))
				{
					uri = FILES_PATH + "lpt/" + e.getKey();
					type = "replace";
				}
			}
			if (uri == null)
			{
				x.sendResponseHeaders(404, -1);
				return;
			}
			x.getResponseHeaders().add("x-staging-update-file", "uri=\"" + uri + "\", type=\"" + type + "\"");
		}
		File efsFolder = new File(folder, "efs");
		String[] efs = efsFolder.list((dir, name) -> name.endsWith(".zip"));
		efs = efs == null ? new String[0] : efs;
		Arrays.sort(efs);
		x.getResponseHeaders().add("EFS_FILE_COUNT", Integer.toString(efs.length));
		for (int i = 0; i < efs.length; i++)
		{
			x.getResponseHeaders().add("EFS_FILE_NAME" + (i + 1), efs[i]);
			x.getResponseHeaders().add("EFS_NEW_VERSION" + (i + 1), efsVersion(new File(efsFolder, efs[i])));
			x.getResponseHeaders().add("EFS_FILE_URL" + (i + 1), FILES_PATH + "efs/" + efs[i]);
		}
		x.sendResponseHeaders(200, -1);
	}

	/**
	 * Zip file name to the bundle version its VERSION entry holds, for every zip in dir.
	 */
	private static Map<String, String> versions(File dir) throws IOException
	{
		Map<String, String> map = new TreeMap<String, String>();
		String[] names = dir.list((d, name) -> name.endsWith(".zip"));
		for (int i = 0; names != null && i < names.length; i++)
		{
			try (ZipFile zip = new ZipFile(new File(dir, names[i])))
			{
				ZipEntry entry = zip.getEntry("VERSION");
				if (entry == null)
				{
					throw new IOException(names[i] + " has no VERSION entry");
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.ISO_8859_1));
				String line = in.readLine();
				int start = line == null ? -1 : line.indexOf("net_version");
				if (start < 0)
				{
					throw new IOException(names[i] + ": VERSION holds no net_version");
				}
				int end = start;
				while (end < line.length() && Character.isUnicodeIdentifierPart(line.charAt(end)))
				{
					end++;
				}
				map.put(names[i], line.substring(start, end));
			}
		}
		return map;
	}

	private static String efsVersion(File zipFile) throws Exception
	{
		try (ZipFile zip = new ZipFile(zipFile))
		{
			for (ZipEntry entry : Collections.list(zip.entries()))
			{
				if (entry.getName().toLowerCase().endsWith(".xml"))
				{
					Element file = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(zip.getInputStream(entry)).getElementsByTagName("file").item(0);
					if (file != null)
					{
						return file.getAttribute("version");
					}
				}
			}
		}
		throw new IOException(zipFile.getName() + " has no descriptor with a <file> element");
	}

	/**
	 * Sends a file below the folder, named in content-disposition.
	 */
	private static void sendFile(HttpExchange x, File folder) throws IOException
	{
		x.getRequestBody().readAllBytes();
		File file = new File(folder, x.getRequestURI().getPath().substring(FILES_PATH.length()));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
		{
			x.sendResponseHeaders(404, -1);
			return;
		}
		x.getResponseHeaders().add("Content-Type", "application/octet-stream");
		x.getResponseHeaders().add("content-disposition", "attachment; filename=\"" + file.getName() + "\"");
		x.sendResponseHeaders(200, file.length());
		try (OutputStream out = x.getResponseBody())
		{
			Files.copy(file.toPath(), out);
		}
	}

	/**
	 * Ledger upload (multipart/form-data): keeps each file part in <folder>/received and answers
	 * how many it kept.
	 */
	private static void upload(HttpExchange x, File folder) throws IOException
	{
		byte[] body = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!b.find())
		{
			x.sendResponseHeaders(400, -1);
			return;
		}
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		File received = new File(folder, "received");
		received.mkdirs();
		int count = 0;
		// the first delimiter has no CRLF before it; skip its first two bytes
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0)
		{
			pos += delimiter.length - 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
			if (next < 0)
			{
				break;
			}
			String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			String name = m.find() ? new File(m.group(1)).getName() : "";
			if (name.length() > 0)
			{
				try (OutputStream out = new FileOutputStream(new File(received, name)))
				{
					out.write(body, headEnd + 4, next - headEnd - 4);
				}
				count++;
			}
			pos = next + 2;
		}
		x.getResponseHeaders().add("x-staging-files-received", Integer.toString(count));
		x.sendResponseHeaders(200, -1);
	}

	/**
	 * Licence test: no licence is ever accepted here.
	 */
	private static void verify(HttpExchange x) throws IOException
	{
		x.getRequestBody().readAllBytes();
		x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Acme Staging Data Server\"");
		x.sendResponseHeaders(401, -1);
	}

	private static Map<String, String> readForm(HttpExchange x) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
			{
				j++;
			}
			if (j == pattern.length)
			{
				return i;
			}
		}
		return -1;
	}
}
