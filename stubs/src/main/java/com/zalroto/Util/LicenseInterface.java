/* Stand-in for the outside com.zalroto.Util.LicenseInterface (not shipped with this project):
 * what the server reads off a loaded licence. */
package com.zalroto.Util;

import java.util.Date;
import java.util.Vector;

public interface LicenseInterface
{
	public String getDdsId();

	public String getCustomerId();

	public String getLicenseKey();

	public Date getStartDate();

	public Date getEndDate();

	/**
	 * Whether the licence covers the data fields named in fields.
	 */
	public boolean isLptFields(Vector fields);
}
