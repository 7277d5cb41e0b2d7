package com.zalroto.DDServer;

import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVNotificationObserver;
import com.zalroto.foundation.QVProperties;

import java.util.HashMap;

public final class IPInfoProviderFactory
{
	/*
	 * Possible order of notifications:
	 * NoteUseIPInfoProvider -- fired by getProvider for all requests
	 * 
	 * First-time only, optional, fired in order shown:
	 * NoteNewIPInfoProvider -- fired by getProvider prior to first-time use of a customer ID
	 * NoteBeginIPInfoProviderUpdate -- fired by Provider after new provider instance created
	 * NoteEndIPInfoProviderUpdate -- fired by Provider after pointers updated and old data thrown away
	 */

	public static final String NoteBeginIPInfoProviderUpdate = "NoteBeginIPInfoProviderUpdate";
	public static final String NoteEndIPInfoProviderUpdate = "NoteEndIPInfoProviderUpdate";
	public static final String NoteNewIPInfoProvider = "NoteNewIPInfoProvider";
	public static final String NoteUseIPInfoProvider = "NoteUseIPInfoProvider";
	private static IPInfoProviderFactory instance = null;
	
	public static interface Plugin
	{
		void configure() throws Exception;
		IPInfoProvider createProvider(String customerID, License license);
	}
	
	public static synchronized IPInfoProviderFactory getInstance()
	{
		if (instance == null)
		{
			final String className = QVProperties.getProperty("zalroto.providerPlugin");
			instance = new IPInfoProviderFactory(className);
		}
		return instance;
	}
	
	private QVNotificationObserver fDebugObserver = null;
	private QVLog.Logger fLog = null;
	private final HashMap fProviderMap;
	private final Plugin fPlugin;

	/**
	 * Constructor.
	 * @param className provider plugin class name
	 */
	private IPInfoProviderFactory(String className)
	{
		fProviderMap = new HashMap();
		fLog = QVLog.getLogger(this.getClass());
		if (fLog.isDebugEnabled())
		{
			fDebugObserver = new QVNotificationObserver()
			{
				public void observe(QVNotification n) throws Exception
				{
					fLog.debug(n);
				}
			};
			QVNotificationCenter.defaultCenter().addObserver(fDebugObserver, null, this);
		}
		instance = this;
		Plugin plugin = null;
		try
		{
			plugin = (Plugin) Class.forName(className).newInstance();
			plugin.configure();
		}
		catch (Exception e)
		{
			fLog.fatal("IPInfoProvider plugin installation failed", e);
			System.exit(1);
		}
		finally
		{
			fPlugin = plugin;
		}
	}
	
	/**
	 * Returns an IPInfoProvider indicated by the given customer ID.
	 * @param customerID
	 * @return IPInfoProvider instance
	 */
	public synchronized IPInfoProvider getProvider(String customerID)
	{
		QVNotificationCenter nc = QVNotificationCenter.defaultCenter();
		IPInfoProvider provider = (IPInfoProvider) fProviderMap.get(customerID);
		if (provider == null)
		{
			provider = fPlugin.createProvider(customerID, License.getInstance());
			if (provider != null)
			{
				fProviderMap.put(customerID, provider);
				HashMap map = new HashMap();
				map.put("customerID", customerID);
				map.put("license", License.getInstance());
				map.put("provider", provider);
				nc.postNotification(NoteNewIPInfoProvider, this, map);
			}
		}
		nc.postNotification(NoteUseIPInfoProvider, this, provider);
		return provider;
	}
}
