package com.zalroto.DDServer;

import com.zalroto.Util.LicenseImpl;
import com.zalroto.Util.LicenseInterface;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;

import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;

public class License
{
	private static License instance = null;

	/**
	 * Returns License instance.
	 * @return singleton
	 */
	static public License getInstance() { return instance; }

	static License loadLicenseForService(Service service)
	{
		instance = new License(service);
		instance.scheduleTask();
		return instance;
	}

	public static License loadLicenseForTask()
	{
		if (instance == null)
		{
			final String value = QVProperties.getProperty("zalroto.licenseFile");
			if (value != null) instance = new License(null);
		}
		return instance;
	}
	
	private LicenseInterface fLicense = null;
	private QVLog.Logger fLog = null;
	private final Service fService;
	private boolean fValid = true;
	private static final String keyMobileProbe = "mobileProbe";
	private static final String keyProxyProbe = "proxyProbe";
	private static final String keyLedgerDisableOK = "ledgerDisableOK";

	/**
	 * Constructor.
	 */
	private License(Service service)
	{
		fLog = QVLog.getLogger("License");
		fService = service;
		final String filename = QVConvertString.toString("${zalroto.licenseFile}");
		try
		{
			Properties p = new Properties();
			fLicense = new LicenseImpl(filename);
			p.setProperty("zalroto.license.assetID", getAssetID());
			p.setProperty("zalroto.license.customerID", getCustomerID());
			p.setProperty("zalroto.license.licenseID", getLicenseID());
			QVProperties.setPropertiesFromProperties(p);
		}
		catch (ZalrotoException e)
		{
			if (fLog.isDebugEnabled()) fLog.debug("Caught exception", e);
			fLog.error("Can't load license file: " + filename);
			fValid = false;
		}
	}

	/**
	 * Returns asset ID associated with license.
	 * @return assetID
	 */
	public String getAssetID()
	{
		return fLicense == null ? null : fLicense.getDdsId();
	}

	/**
	 * Returns customer ID associated with license.
	 * @return customerID
	 */
	public String getCustomerID()
	{
		return fLicense == null ? null : fLicense.getCustomerId();
	}

	/**
	 * Returns license ID associated with license.
	 * @return licenseID
	 */
	public String getLicenseID()
	{
		if (fLicense == null) return null;
		String lic = fLicense.getLicenseKey();
		return getAssetID() + ":" + lic.substring(0, 16);
	}

	/**
	 * Returns V4 Java License object.
	 * @return License object or null if invalid
	 */
	public LicenseInterface getV4License()
	{
		return fLicense;
	}

	/**
	 * Returns true if ledgerDisableOK key properly set.
	 * @return keyLedgerDisableOK ? true : false
	 */
	public boolean isLedgerDisableOK()
	{
		boolean b = false;
		if (fLicense == null) return false;
		String license = fLicense.getLicenseKey();
		String upperLic = license.toUpperCase();
		if (upperLic.contains(keyLedgerDisableOK.toUpperCase())) b = true;			
		return b;
	}

	/**
	 * Returns true if mobileProbe key properly set.
	 * @return keyMobileProbe ? true : false
	 */
	public boolean isMobileProbeEnabled()
	{
		boolean b = false;
		if (fLicense == null) return false;
		String license = fLicense.getLicenseKey();
		
		String upperLic = license.toUpperCase();
		if (upperLic.contains(keyMobileProbe.toUpperCase())) b = true;			
		return b;
	}

	/**
	 * Returns true if proxyProbe key properly set.
	 * @return keyProxyProbe ? true : false
	 */
	public boolean isProxyProbeEnabled()
	{
		boolean b = false;
		if (fLicense == null) return false;
		String license = fLicense.getLicenseKey();
		String upperLic = license.toUpperCase();
		if (upperLic.contains(keyProxyProbe.toUpperCase())) b = true;			
		return b;
	}

	/**
	 * Returns true if license is valid, and false otherwise.
	 * @return valid ? true : false
	 */
	boolean isValid()
	{
		if (fValid)
		{
			Date start = fLicense.getStartDate();
			Date end = fLicense.getEndDate();
			Date now = new Date();
			
			if (now.after(end) || now.before(start))
			{
				fValid = false;
			}
		}
		return fValid;
	}

	/**
	 * Schedules license check task if license is valid.
	 */
	private void scheduleTask()
	{
		if (isValid())
		{
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					License.instance.run();
				}
			};
			fService.getTimer().schedule(task, fLicense.getEndDate());
		}
		else
		{
			fLog.error("License is invalid or has expired; contact customer support");
			fService.stop();
		}
	}

	/**
	 * Runs license check task.
	 */
	private void run()
	{
		scheduleTask();
	}
}
