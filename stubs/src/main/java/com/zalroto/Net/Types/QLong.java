/* Stand-in for the outside com.zalroto.Net.Types.QLong (not shipped with this project): 8-byte big-endian long on the wire. */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QLong implements QSerializable
{
	private long fValue;

	public QLong()
	{
	}

	public QLong(long value)
	{
		fValue = value;
	}

	public long longValue()
	{
		return fValue;
	}

	public void write(OutputStream out) throws IOException
	{
		new DataOutputStream(out).writeLong(fValue);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		return new QLong(new DataInputStream(in).readLong());
	}
}
