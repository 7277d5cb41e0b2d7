/* Stand-in for the outside com.zalroto.Net.Types.QString (not shipped with this project):
 * on the wire a 2-byte big-endian length and modified UTF-8 (DataOutputStream.writeUTF). */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QString implements QSerializable
{
	private String fValue = "";

	public QString()
	{
	}

	public QString(String value)
	{
		fValue = value;
	}

	public String getString()
	{
		return fValue;
	}

	public void write(OutputStream out) throws IOException
	{
		new DataOutputStream(out).writeUTF(fValue);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		return new QString(new DataInputStream(in).readUTF());
	}

	public String toString()
	{
		return fValue;
	}
}
