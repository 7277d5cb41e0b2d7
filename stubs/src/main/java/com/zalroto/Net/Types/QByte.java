/* Stand-in for the outside com.zalroto.Net.Types.QByte (not shipped with this project): one byte on the wire. */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QByte implements QSerializable
{
	private byte fValue;

	public QByte()
	{
	}

	public QByte(byte value)
	{
		fValue = value;
	}

	public byte byteValue()
	{
		return fValue;
	}

	public void write(OutputStream out) throws IOException
	{
		out.write(fValue);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		return new QByte(new DataInputStream(in).readByte());
	}
}
