/* Stand-in for the outside com.zalroto.Net.Types.IPAddress (not shipped with this project):
 * an IPv4 address, 4 bytes in network order on the wire. */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

public class IPAddress implements QSerializable
{
	private int fAddress;

	public IPAddress()
	{
	}

	public IPAddress(int address)
	{
		fAddress = address;
	}

	/** Takes a dotted quad only; no name lookup is made. */
	public IPAddress(String address) throws UnknownHostException
	{
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4)
		{
			throw new UnknownHostException(address);
		}
		try
		{
			for (int i = 0; i < 4; i++)
			{
				int octet = Integer.parseInt(parts[i]);
				if (octet < 0 || octet > 255)
				{
					throw new UnknownHostException(address);
				}
				fAddress = (fAddress << 8) | octet;
			}
		}
		catch (NumberFormatException e)
		{
			throw new UnknownHostException(address);
		}
	}

	public static long intToLong(int address)
	{
		return address & 0xFFFFFFFFL;
	}

	public int toInt()
	{
		return fAddress;
	}

	public long toLong()
	{
		return intToLong(fAddress);
	}

	public byte[] getAddress()
	{
		return new byte[] { (byte) (fAddress >>> 24), (byte) (fAddress >>> 16), (byte) (fAddress >>> 8), (byte) fAddress };
	}

	public void write(OutputStream out) throws IOException
	{
		new DataOutputStream(out).writeInt(fAddress);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		return new IPAddress(new DataInputStream(in).readInt());
	}

	public boolean equals(Object o)
	{
		return o instanceof IPAddress && ((IPAddress) o).fAddress == fAddress;
	}

	public int hashCode()
	{
		return fAddress;
	}

	public String toString()
	{
		return (fAddress >>> 24) + "." + ((fAddress >>> 16) & 0xFF) + "." + ((fAddress >>> 8) & 0xFF) + "." + (fAddress & 0xFF);
	}
}
