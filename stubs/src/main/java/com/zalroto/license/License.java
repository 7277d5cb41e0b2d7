/* Stand-in for the outside com.zalroto.license.License (not shipped with this project): the maker's
 * licence file reader is not part of this project, so this stand-in refuses every licence file. */
package com.zalroto.license;

import com.zalroto.Util.ZalrotoException;

import java.io.File;
import java.util.Set;

public class License
{
	/**
	 * Always throws: no licence can be verified without the maker's verifier.
	 */
	public License(File file) throws ZalrotoException
	{
		throw new ZalrotoException("License refused (no license verifier in this build): " + file);
	}

	// No instance is ever made, so none of these can be reached.

	public String getLicenseId()
	{
		throw new IllegalStateException("no license");
	}

	public String getLoginPassword()
	{
		throw new IllegalStateException("no license");
	}

	/**
	 * The field names the licence enables.
	 */
	public Set getCapabilities()
	{
		throw new IllegalStateException("no license");
	}
}
