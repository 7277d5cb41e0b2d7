/* Stand-in for the outside com.zalroto.Util.NVPair (not shipped with this project): a name/value
 * pair of strings, written as two writeUTF strings (a null value as ""). */
package com.zalroto.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NVPair
{
	private final String fName;
	private final String fValue;

	public NVPair(String name, String value)
	{
		fName = name;
		fValue = value;
	}

	public void write(OutputStream out) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(fName);
		dout.writeUTF(fValue == null ? "" : fValue);
	}
}
