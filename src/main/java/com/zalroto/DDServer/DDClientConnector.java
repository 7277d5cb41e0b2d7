/*
 * Serves a binary request protocol over TCP, UDP or HTTP, with two APIs registered on a shared
 * dispatcher. Id 2 manages customers through the Authenticator; id 1 answers IP lookups, query
 * counts and monitoring. configure must follow setDispatcher, since it registers both APIs and
 * hands the dispatcher and this object, as common-data provider, to the socket server it builds.
 * CommonData passed to setCommonData is held per thread, and lookups read the customer ID from it
 * to choose an IPInfoProvider. spawn runs the server on a thread named after the connector;
 * shutdown stops it.
 */
package com.zalroto.DDServer;

import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.acct.Authenticator;
import com.zalroto.DDServer.task.GPFDataUpdateWorker;
import com.zalroto.Net.Sockets.BaseSocketsServer;
import com.zalroto.Net.Sockets.CommonData;
import com.zalroto.Net.Sockets.CommonDataProvider;
import com.zalroto.Net.Sockets.Dispatchable;
import com.zalroto.Net.Sockets.Dispatcher;
import com.zalroto.Net.Sockets.HTTPServerFactory;
import com.zalroto.Net.Sockets.TCPSocketsServer;
import com.zalroto.Net.Sockets.UDPSocketsServer;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QByte;
import com.zalroto.Net.Types.QIPInfo;
import com.zalroto.Net.Types.QInteger;
import com.zalroto.Net.Types.QLong;
import com.zalroto.Net.Types.QString;
import com.zalroto.Util.NVPair;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;
import com.zalroto.foundation.genericplugin.GenericAPIAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class DDClientConnector implements CommonDataProvider, Connector
{
	/**
	 * Customer administration calls: each reads its arguments, calls the Authenticator, then
	 * writes status byte 0. If the Authenticator call throws, no status byte is written.
	 */
	private class AuthAPI extends GenericAPIAdapter implements Dispatchable
	{
		private void addCustomer(InputStream in, OutputStream out) throws IOException
		{
			// Request layout: customer ID string, then expiration as epoch milliseconds in a long.
			QString customerID = (QString) new QString().read(in);
			QLong expirationDate = (QLong) new QLong().read(in);

			m_authenticator.addCustomer(customerID.getString(),new Date(expirationDate.longValue()));

			/*
			 * OK - Go ahead and write the Status value back, indicating success if have not
			 * thrown an exception.
			 */
			new QByte((byte) 0).write(out);
		}

		/**
		 * Request codes are 1 add, 2 remove and 3 list; any other code is logged and the output
		 * stream is closed instead of answered.
		 */
		public void Invoke(int fcn, InputStream in, OutputStream out) throws IOException
		{
			switch (fcn)
			{
				case 1: addCustomer(in,out);   break;
				case 2: removeCustomer(in,out); break;
				case 3: listCustomers(in,out); break;
				default: fLog.error("AuthAPI received invalid request code: " + fcn); out.close(); break;
			}
		}

		private void listCustomers(InputStream in, OutputStream out) throws IOException
		{
			// Status goes first, then a row count and one ID/expiration pair per customer; an
			// empty list yields just status 0 and count 0.
			new QByte((byte) 0).write(out);

			List customers = m_authenticator.listCustomers();
			QInteger rows = new QInteger(customers.size());
			rows.write(out);

			for(Iterator it = customers.iterator(); it.hasNext();)
			{
				Authenticator.CustomerData c = (Authenticator.CustomerData) it.next();
				new QString(c.customerID).write(out);
				// Expiration goes back as epoch milliseconds, matching what addCustomer reads.
				new QLong(c.expirationDate.getTime()).write(out);
			}
		}

		private void removeCustomer(InputStream in, OutputStream out) throws IOException
		{
			QString customerID = (QString) new QString().read(in);

			m_authenticator.removeCustomer(customerID.getString());

			/*
			 * OK - Go ahead and write the Status value back, indicating success if have not
			 * thrown an exception.
			 */
			new QByte((byte) 0).write(out);
		}
	}

	/**
	 * IP lookup and monitoring calls; lookups resolve the provider for the calling thread's
	 * customer ID through the factory passed in.
	 */
	private class ZalrotoAPI extends GenericAPIAdapter implements Dispatchable
	{
		private final IPInfoProviderFactory fProviderFactory;
		
		public ZalrotoAPI(IPInfoProviderFactory providerFactory)
		{
			fProviderFactory = providerFactory;
		}
		
		private void close(InputStream in, OutputStream out) throws IOException
		{
			if (fLog.isDebugEnabled()) fLog.debug("ZalrotoAPI closed");
			QByte retval = new QByte((byte) 0);
			retval.write(out);
		}

		private void init(InputStream in, OutputStream out) throws IOException
		{
			QString qs = new QString();
			QString username = (QString) qs.read(in);
			// One QString reader is reused for both fields; both strings are read from the stream
			// before the reply of status 0.
			QString password = (QString) qs.read(in);
			if (fLog.isDebugEnabled()) fLog.debug("ZalrotoAPI initialized");
			//TODO: Authorize username and password
			QByte retval = new QByte((byte) 0);
			retval.write(out);
		}

		private void lookupInfo(InputStream in, OutputStream out) throws IOException
		{
			// Request layout: count N followed by N addresses. The reply is status 0, then N, then
			// one QIPInfo per address in request order.
			QInteger nIP = (QInteger) new QInteger().read(in);
	
			// On a null provider the helper has already written status 3 and read past the N
			// addresses, so nothing more is written here.
			IPInfoProvider provider = commonLookupInfo(in, out, nIP);
			if (provider != null)
			{
				QByte retval = new QByte((byte) 0);
				retval.write(out);
	
				nIP.write(out);
				IPAddress ip = new IPAddress();
				for (int i = 0; i < nIP.intValue(); i++)
				{
					// Each address is read and answered before the next one is read, so results go
					// out in step with the input.
					ip = (IPAddress) ip.read(in);
					QIPInfo info = provider.lookupInfo(ip);
					info.write(out);
				}
			}
		}

		/**
		 * Same framing as lookupInfo, but each address is answered with the provider's extended
		 * lookup.
		 */
		private void lookupExtInfo(InputStream in, OutputStream out) throws IOException
		{
			QInteger nIP = (QInteger) new QInteger().read(in);
	
			IPInfoProvider provider = commonLookupInfo(in, out, nIP);
			if (provider != null)
			{
				QByte retval = new QByte((byte) 0);
				retval.write(out);
	
				nIP.write(out);
				IPAddress ip = new IPAddress();
				for (int i = 0; i < nIP.intValue(); i++)
				{
					ip = (IPAddress) ip.read(in);
					QIPInfo info = provider.lookupExtInfo(ip);
					info.write(out);
				}
			}
		}

		/**
		 * Chooses the provider for the thread's customer ID, using the empty string when no
		 * CommonData is set. When the factory yields no provider, it writes status 3 and reads
		 * past all N addresses so the stream ends up after the request. For example, N=4 with no
		 * provider writes byte 3 and consumes four addresses.
		 */
		private IPInfoProvider commonLookupInfo(InputStream in, OutputStream out, QInteger nIP) throws IOException
		{
			boolean bad = false;
			if (fLog.isDebugEnabled()) fLog.debug("ZalrotoAPI getIPInfo called: " + nIP.intValue() + " IPs");
			// Thread-local, so this sees only the value set on this same thread.
			CommonData cd = (CommonData) m_commonData.get();
			String customerID = "";
			if (cd != null) customerID = cd.getCustomerId();

			IPInfoProvider provider = null;
			if (!bad)
			{
				provider = fProviderFactory.getProvider(customerID);
				if (provider == null)
				{
					fLog.error("ZalrotoAPI called without required customer ID parameter");
					bad = true;
					new QByte((byte) 3).write(out);
				}
			}

			// Always read the data from the input stream regardless of
			// whether we are going to proceed with the request
			IPAddress ip = new IPAddress();
			if (bad)
			{
				for (int i = 0; i < nIP.intValue(); i++)
				{
					ip = (IPAddress) ip.read(in);
				}
				provider = null;
			}
			return provider;
		}

		private void monitorInfo(InputStream in, OutputStream out) throws IOException
		{
			// The subcode selects the action: 1 is a ping and 2 a status report; any other subcode
			// closes the stream.
			QInteger q = (QInteger) new QInteger().read(in);
			int fcn = q.intValue(); 
			switch (fcn)
			{
				case 1:
				{
					// ping: reply with a bare status byte and flush
					QByte retval = new QByte((byte) 0);
					retval.write(out);
					out.flush();
					return;
				}
				case 2:
				{
					// A fresh worker is configured here just to report its data version.
					GPFDataUpdateWorker w = new GPFDataUpdateWorker();
					w.configure();
					List l = new LinkedList();
					Runtime r = Runtime.getRuntime();
					long fm = r.freeMemory();
					long ft = r.totalMemory();
					// Used memory is total heap minus free; for example, 512 MB total with 200 MB
					// free reports 312 MB.
					long um = ft - fm;
					l.add(new NVPair("assetID", QVProperties.getProperty("zalroto.license.assetID")));
					l.add(new NVPair("customerID", QVProperties.getProperty("zalroto.license.customerID")));
					l.add(new NVPair("licenseID", QVProperties.getProperty("zalroto.license.licenseID")));
					l.add(new NVPair("lptDataVersion", w.getDataVersion()));
					l.add(new NVPair("freeMemory", Long.toString(fm)));
					l.add(new NVPair("usedMemory", Long.toString(um)));
					l.add(new NVPair("queryCount", Long.toString(Accountant.getInstance().getQueryCount())));
					// Reply: status 0, the pair count (7 here), then each name/value pair in the
					// order added.
					QByte retval = new QByte((byte) 0);
					retval.write(out);
					QInteger count = new QInteger(l.size());
					count.write(out);
					for(Iterator it = l.iterator(); it.hasNext();) ((NVPair) it.next()).write(out);
					out.flush();
					return;
				}
				default:
				{
					fLog.error("ZalrotoAPI received invalid monitorInfo request: " + fcn);
					out.close();
				}
			}
		}

		private void queryCount(InputStream in, OutputStream out) throws IOException
		{
			QByte retval = new QByte((byte) 0);
			retval.write(out);

			// The reply is status 0, then the Accountant's query count as a long.
			QLong ql = new QLong(Accountant.getInstance().getQueryCount());
			ql.write(out);
		}

		/**
		 * Codes are 1 lookup, 2 init, 3 close, 4 query count, 5 monitor and 6 extended lookup;
		 * unknown codes are logged and the output stream is closed.
		 */
		public void Invoke(int fcn, InputStream in, OutputStream out) throws IOException
		{
			switch (fcn)
			{
				case 2:   init(in, out);              break;
				case 1:   lookupInfo(in, out);        break;
				case 6:    lookupExtInfo(in, out);        break;
				case 4:   queryCount(in, out);       break;
				case 3:  close(in, out);             break;
				case 5:  monitorInfo(in, out);             break;
				default: fLog.error("ZalrotoAPI received invalid request code: " + fcn); out.close(); break;
			}
		}
	}
	/**
	 * Dispatcher ids under which configure registers the two APIs.
	 */
	private static final int API_AUTH			 = 2;
	private static final int API_ZALROTO 			 = 1;
	/**
	 * Order matters: the index of the configured protocol name selects the server type in
	 * configure.
	 */
	private static final String protocols[] = { "TCP", "UDP", "HTTP" };
	private Thread			fConnectorThread	= null;
	private QVLog.Logger	fLog	  			= QVLog.getLogger(this.getClass());
	private String			fName	  			= null;
	private Properties		fProps            	= null;

	private Authenticator m_authenticator 		= null;
	/**
	 * Static, so every connector instance in the process shares it, with one slot per thread.
	 */
	private static final ThreadLocal m_commonData 	= new ThreadLocal();
	private Dispatcher m_dispatcher 			= null;
	private BaseSocketsServer m_server 			= null;

	public DDClientConnector()
	{
	}

	/**
	 * Needs setDispatcher first, since both APIs are registered on m_dispatcher. Defaults are 75
	 * max connections, port 7000 and TCP.
	 */
	public void configure(String name, Properties props, IPInfoProviderFactory providerFactory) throws Exception
	{
		fName = name;
		fProps = props;
		m_authenticator = new Authenticator(fProps);
		AuthAPI authAPI = new AuthAPI();
		ZalrotoAPI zalrotoAPI = new ZalrotoAPI(providerFactory);
		m_dispatcher.register(API_AUTH, authAPI);
		m_dispatcher.register(API_ZALROTO, zalrotoAPI);
		int maxConnections = Integer.parseInt(props.getProperty("maxConnections", "75"));
		int port = Integer.parseInt(props.getProperty("port", "7000"));
		switch(QVConvertString.toIndex(props.getProperty("protocol", "TCP"), protocols))
		{
			case 0:
			{
				// TCP only: the properties are marked with a server type, and socketTimeout is
				// parsed as a time interval and narrowed to int milliseconds; the default "0m"
				// gives 0.
				fProps.setProperty("SERVER_TYPE", "DDServer");
				m_server = new TCPSocketsServer(port, fProps, false, maxConnections);
				final String socketTimeout = props.getProperty("socketTimeout", "0m");
				int milliseconds = (int)QVConvertString.toTimeInterval(socketTimeout);
				m_server.setSocketTimeout(milliseconds);
				break;
			}
			case 1:
			{
				m_server = new UDPSocketsServer(port, false, maxConnections);
				break;
			}
			case 2:
			{
				// HTTP builds from props alone; the parsed port and maxConnections are not passed.
				m_server = HTTPServerFactory.createHTTPServer(props);
			}
		}
		// Every server type gets this object as common-data provider and the same dispatcher.
		m_server.setCommonDataProvider(this);
		m_server.setDispatcher(m_dispatcher);
	}

	public CommonData getCommonData()
	{
		return (CommonData)m_commonData.get();
	}

	public void setDispatcher(Dispatcher d)
	{
		m_dispatcher = d;
	}

	/**
	 * Runs the server on the calling thread; an exception is logged and ends the run rather than
	 * propagating.
	 */
	public void run()
	{
		try
		{
			m_server.run();
		}
		catch(Exception e)
		{
			fLog.error("Caught exception", e);
		}
	}

	public void setCommonData(CommonData cd)
	{
		m_commonData.set(cd);
	}

	public void shutdown()
	{
		m_server.shutdown();
		m_server = null;
	}

	public void spawn()
	{
		// The new thread executes run, so the server loop runs off the caller's thread.
		fConnectorThread = new Thread(this, fName);
		fConnectorThread.start();
	}
}
