/*
 * Checks whether a license is accepted by a server by sending a POST that carries the license ID
 * and login password as HTTP credentials. The argument constructor builds the target URL from
 * arguments and properties, while the URL constructor is for silent use by other code. run calls
 * processHTTPUpdate, which records the HTTP status and sets the authorized and error flags that
 * the getters expose afterwards. Subclasses can add POST parameters and handle a successful
 * response through the two protected hooks. main finds a license file when no arguments are given.
 */
package com.zalroto.usertools;

import com.zalroto.DDServer.task.LedgerTransferWorker;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;
import com.zalroto.license.License;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.PropertyConfigurator;

/**
 * Tests DataDirector licenses against the staging server or your DDServer.
 */
public class TestLicense implements Runnable {

	/**
	 * Must be set before run; the URL constructor leaves it null, so callers using that
	 * constructor must call setLicense first.
	 */
	private com.zalroto.license.License license = null;
	private final String stagingURL;
	/**
	 * Stays 0 until executeMethod returns a status.
	 */
	private int httpStatusCode;
	private boolean authorized;
	/**
	 * A 401 response sets authorized and error both false, which separates a refused license from
	 * a failed request.
	 */
	private boolean error;
	/**
	 * True only for the argument constructor, which is what the command-line path uses.
	 */
	private boolean printResults;
	/**
	 * The proxy fields are filled only by the argument constructor, and proxyPort stays a string
	 * until it is parsed at request time.
	 */
	private boolean useProxy;
	private String proxyHost;
	private String proxyPort;

	public static final String DEFAULT_REALM = "Acme Staging Data Server";

	public static final String HTTP_PROTOCOL = "http://";
	public static final String HTTPS_PROTOCOL = "https://";
	public static final String DEFAULT_URL = "staging.acme.example";
	public static final String WOAPP = "/Gateway/TestAction";

	public TestLicense(String args[]) throws Throwable {
		File qvlxf = new File(args[0]);
		System.out.println("file = "+qvlxf);
		setLicense(new com.zalroto.license.License(qvlxf));
		System.out.println(license);
		String url = null;
		if (args.length > 1) {
			url = args[1].toLowerCase();
		} else {
			// With no second argument the stagingURL property is used, and a null result falls
			// back to DEFAULT_URL.
			url = QVConvertString.replaceVariables("${stagingURL}",QVProperties.getProperties());
			if (url == null) {
				url = DEFAULT_URL;
			}
		}
		String protocol = HTTP_PROTOCOL;
		boolean usessl = QVConvertString.toBoolean("${http.usessl}");
		if (usessl) {
			protocol = HTTPS_PROTOCOL;
		}
		// strip any protocol prefix; the protocol is chosen by http.usessl
		if (url.startsWith(HTTP_PROTOCOL) || url.startsWith(HTTPS_PROTOCOL)) {
			url = url.substring(url.indexOf("://") + 3);
		}
		useProxy = QVConvertString.toBoolean("${http.proxySet}");
		proxyHost = QVProperties.getProperty("http.proxyHost","localhost");
		proxyPort = QVProperties.getProperty("http.proxyPort","8000");
		String verifyAuthURI = QVProperties.getProperty("verifyAuthURI",WOAPP);
		stagingURL = protocol + url + verifyAuthURI;
		System.out.println("Using Staging Server = " + stagingURL);
		printResults = true;
	}
	
	/**
	 * Prints nothing and uses no proxy; the license must be supplied through setLicense before
	 * run.
	 */
	public TestLicense(String stagingURL) {
		this.stagingURL = stagingURL;
		printResults = false;
	}

	/**
	 * Any throwable, including a bad proxy port or a missing license, sets error but leaves
	 * authorized as it was.
	 */
	public void run() {
		try {
			this.processHTTPUpdate();
		} catch (Throwable e) {
			if (printResults) {
				System.err.println("Error running while running test.");
				e.printStackTrace();
				System.out.println("Please contact your Acme representative for assistance.");
			}
			error = true;
		}
	}

	protected void processHTTPUpdate() throws Exception {
		HostConfiguration hc = new HostConfiguration();
		URI uri = new URI(stagingURL, false);
		// The host and port come from the URI, and the POST below sets only the path.
		hc.setHost(uri);
		if (useProxy) {
			// A non-numeric proxyPort throws here, and run turns that into the error flag.
			hc.setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
		HttpClient client = new HttpClient();
		client.setHostConfiguration(hc);
		HttpState state = client.getState();
		String id = license.getLicenseId();
		String pw = license.getLoginPassword();
		// The credentials are scoped to the server's host, its port and DEFAULT_REALM, so they are
		// sent only in answer to a challenge for that realm.
		state.setCredentials(new AuthScope(uri.getHost(), uri.getPort(), DEFAULT_REALM), new UsernamePasswordCredentials(id, pw));
		PostMethod post = new PostMethod();
		post.setPath(uri.getPath());
		addPostParameters(post);
		try {
			httpStatusCode = client.executeMethod(post);
			if (printResults) {
				System.out.println();
				System.out.println();
			}
			// A 200 response is handed to handleQueryResponse, which decides what counts as
			// authorized.
			if (httpStatusCode == 200) {
				handleQueryResponse(post);
			} else if (httpStatusCode == 401) {
				authorized = false;
				error = false;
				if (printResults) {
					System.out.println("This license is not authorized at this time. HTTP status = " + httpStatusCode + " (" + HttpStatus.getStatusText(httpStatusCode) + ")");
					System.out.println("Please contact your Acme representative for assistance.");
				}
			} else {
				error = true;
				authorized = false;
				if (printResults) {
					System.out.println("Error while posting update request. HTTP status = " + httpStatusCode + " (" + HttpStatus.getStatusText(httpStatusCode) + ")");
					System.out.println("Please contact your Acme representative for assistance.");
				}
			}
		}
		finally {
			// Runs whether or not the response was handled, so the connection is always given
			// back.
			post.releaseConnection();
		}
	}

	/**
	 * Override this to send form data with the check, since the base request has an empty body.
	 */
	protected void addPostParameters(PostMethod post) {
		// no parameters by default
	}

	/**
	 * The response body is read only when printing, and reaching this method alone marks the
	 * license as authorized.
	 */
	protected void handleQueryResponse(PostMethod post) throws Exception {
		if (printResults) {
			System.out.println(post.getResponseBodyAsString());
		}
		authorized = true;
		error = false;
	}

	public void setLicense(com.zalroto.license.License license) {
		this.license = license;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public boolean isError() {
		return error;
	}

	public static void main(String[] args) {

		try {
			QVProperties.mergeSharedPropertiesFromClass(License.class);
			QVProperties.mergeSharedPropertiesFromClass(LedgerTransferWorker.class);

			PropertyConfigurator.configure("log4j.properties");
			QVLog.usePlugin("com.zalroto.foundation.plugin.QVLog4jLoggerPlugin");

			TestLicense testLicense = null;
			// With no arguments, the license file comes from zalroto.licenseFile, and a blank value
			// counts as unset. Otherwise the current directory is searched.
			if (args == null || args.length <= 0) {
				File licenseFile = null;
				String licenseFileName = QVConvertString.replaceVariables("${zalroto.licenseFile}",QVProperties.getProperties());
				if (licenseFileName == null) {
					licenseFile = searchForLicense(".");
				} else if (licenseFileName.trim().equals("")){
					licenseFile = searchForLicense(".");
				} else {
					licenseFile = new File(licenseFileName);
				}
				// Replaces args with a single license path, so the constructor then takes the
				// server address from the stagingURL property.
				args = new String[] {licenseFile.toString()};
			}
			testLicense = new TestLicense(args);
			testLicense.run();
		} catch (Throwable t) {
			t.printStackTrace();
			// Shown after any failure, including a missing or unreadable license file.
			printUsage();
			System.exit(1);			
		}

	}

	/**
	 * Accepts "dds-license.txt" or any name of the form license_<one or more characters>.txt, such
	 * as license_x.txt but not license_.txt. It returns the first match in listFiles order, which
	 * is not sorted, and exits with 1 when the directory cannot be listed or holds no match.
	 */
	private static File searchForLicense(String dirs) {
		File[] files = null;
		File licenseDir = new File(dirs);
		FilenameFilter filenameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if ("dds-license.txt".equals(name) || name.matches("^license_.+[.]txt$")) {
					return true;
				}
				return false;
			}
		};
		files = licenseDir.listFiles(filenameFilter);
		if (files == null || files.length < 1) {
			printUsage();
			System.exit(1);
		}
		return files[0];
	}

	private static void printUsage() {
		System.err.println("arguments: <ZalrotoLicenseFile> [<DataServerURL> | <DataServerAddress>[:<DataServerPort>]]");
	}
}
