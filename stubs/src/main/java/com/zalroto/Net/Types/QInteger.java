/* Stand-in for the outside com.zalroto.Net.Types.QInteger (not shipped with this project): 4-byte big-endian int on the wire. */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QInteger implements QSerializable
{
	private int fValue;

	public QInteger()
	{
	}

	public QInteger(int value)
	{
		fValue = value;
	}

	public int intValue()
	{
		return fValue;
	}

	public void write(OutputStream out) throws IOException
	{
		new DataOutputStream(out).writeInt(fValue);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		return new QInteger(new DataInputStream(in).readInt());
	}
}
