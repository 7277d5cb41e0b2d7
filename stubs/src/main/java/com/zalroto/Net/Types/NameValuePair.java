/* Stand-in for the outside com.zalroto.Net.Types.NameValuePair (not shipped with this project):
 * on the wire the name as writeUTF, a 4-byte value length, then the value bytes, so its size
 * depends only on the name and the value size. */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NameValuePair implements QSerializable
{
	private String fName;
	private byte[] fValue;

	public NameValuePair()
	{
	}

	public NameValuePair(String name, byte[] value)
	{
		fName = name;
		fValue = value;
	}

	public String getName()
	{
		return fName;
	}

	public byte[] getValue()
	{
		return fValue;
	}

	public void write(OutputStream out) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(fName);
		dout.writeInt(fValue.length);
		dout.write(fValue);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		String name = din.readUTF();
		byte[] value = new byte[din.readInt()];
		din.readFully(value);
		return new NameValuePair(name, value);
	}
}
