/* Stand-in for the outside com.zalroto.Net.Types.NameValueCFTuple (not shipped with this project):
 * one answer field. On the wire the field name (writeUTF), the value (writeUTF) and the
 * confidence as a 4-byte int (-1 for none). */
package com.zalroto.Net.Types;

import com.zalroto.Common.IPInfoField;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NameValueCFTuple implements QSerializable
{
	private IPInfoField fField;
	private String fName;
	private String fGeoInfo;
	private int fConfidence = -1;

	public IPInfoField getFieldName()
	{
		return fField;
	}

	public void setFieldName(IPInfoField field)
	{
		fField = field;
		fName = field.toString();
	}

	/** Names a field that is no IPInfoField, e.g. an extended field. */
	public void setNewFieldName(String name)
	{
		fField = null;
		fName = name;
	}

	public String getName()
	{
		return fName;
	}

	public String getGeoInfo()
	{
		return fGeoInfo;
	}

	public void setGeoInfo(String geoInfo)
	{
		fGeoInfo = geoInfo;
	}

	public void setGeoInfo(byte[] geoInfo)
	{
		fGeoInfo = geoInfo == null ? null : new String(geoInfo);
	}

	public int getConfidence()
	{
		return fConfidence;
	}

	public void setConfidence(int confidence)
	{
		fConfidence = confidence;
	}

	public void write(OutputStream out) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(fName);
		dout.writeUTF(fGeoInfo);
		dout.writeInt(fConfidence);
	}

	public QSerializable read(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		NameValueCFTuple t = new NameValueCFTuple();
		String name = din.readUTF();
		IPInfoField field = IPInfoField.get(name);
		if (field != null)
		{
			t.setFieldName(field);
		}
		else
		{
			t.setNewFieldName(name);
		}
		t.setGeoInfo(din.readUTF());
		t.setConfidence(din.readInt());
		return t;
	}

	public String toString()
	{
		return fName + "=" + fGeoInfo + " (cf " + fConfidence + ")";
	}
}
