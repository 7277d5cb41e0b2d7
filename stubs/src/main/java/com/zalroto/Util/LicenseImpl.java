/* Stand-in for the outside com.zalroto.Util.LicenseImpl (not shipped with this project): the maker's
 * licence verifier is not part of this project, so this stand-in refuses every licence file. */
package com.zalroto.Util;

import java.util.Date;
import java.util.Vector;

public class LicenseImpl implements LicenseInterface
{
	/**
	 * Always throws: no licence can be verified without the maker's verifier.
	 */
	public LicenseImpl(String filename) throws ZalrotoException
	{
		throw new ZalrotoException("License refused (no license verifier in this build): " + filename);
	}

	// No instance is ever made, so none of these can be reached.

	public String getDdsId()
	{
		throw new IllegalStateException("no license");
	}

	public String getCustomerId()
	{
		throw new IllegalStateException("no license");
	}

	public String getLicenseKey()
	{
		throw new IllegalStateException("no license");
	}

	public Date getStartDate()
	{
		throw new IllegalStateException("no license");
	}

	public Date getEndDate()
	{
		throw new IllegalStateException("no license");
	}

	public boolean isLptFields(Vector fields)
	{
		throw new IllegalStateException("no license");
	}
}
