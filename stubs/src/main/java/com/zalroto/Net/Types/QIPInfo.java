/* Stand-in for the outside com.zalroto.Net.Types.QIPInfo (not shipped with this project):
 * the answer for one address. On the wire the return code as one byte, then the Sequence of
 * NameValueCFTuple (4-byte count, then the tuples). */
package com.zalroto.Net.Types;

import com.zalroto.Common.ZalrotoReturnCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QIPInfo implements QSerializable
{
	private Sequence fPairs = new Sequence();
	private ZalrotoReturnCode fRetCode;

	public Sequence getNameValuePairs()
	{
		return fPairs;
	}

	public void setNameValuePairs(Sequence pairs)
	{
		fPairs = pairs;
	}

	public ZalrotoReturnCode getRetCode()
	{
		return fRetCode;
	}

	public void setRetCode(ZalrotoReturnCode retCode)
	{
		fRetCode = retCode;
	}

	public void write(OutputStream out) throws IOException
	{
		out.write(fRetCode.intValue());
		fPairs.write(out);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		QIPInfo info = new QIPInfo();
		info.setRetCode(ZalrotoReturnCode.valueOf(new DataInputStream(in).readByte()));
		Sequence pairs = new Sequence();
		pairs.setSerializable(new NameValueCFTuple());
		info.setNameValuePairs((Sequence) pairs.read(in));
		return info;
	}

	public String toString()
	{
		return fRetCode + " " + fPairs;
	}
}
