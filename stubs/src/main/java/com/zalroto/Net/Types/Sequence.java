/* Stand-in for the outside com.zalroto.Net.Types.Sequence (not shipped with this project):
 * on the wire a 4-byte element count, then each element in its own form; read uses the
 * element type given by setSerializable. */
package com.zalroto.Net.Types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Sequence implements QSerializable
{
	private Vector fElements;
	private QSerializable fElementType;

	public Sequence()
	{
		this(new Vector());
	}

	public Sequence(Vector elements)
	{
		fElements = elements;
	}

	public void setSerializable(QSerializable elementType)
	{
		fElementType = elementType;
	}

	public Vector getElements()
	{
		return fElements;
	}

	public void write(OutputStream out) throws IOException
	{
		new DataOutputStream(out).writeInt(fElements.size());
		for (int i = 0; i < fElements.size(); i++)
		{
			((QSerializable) fElements.get(i)).write(out);
		}
	}

	public QSerializable read(InputStream in) throws IOException
	{
		int count = new DataInputStream(in).readInt();
		Vector elements = new Vector();
		for (int i = 0; i < count; i++)
		{
			elements.add(fElementType.read(in));
		}
		Sequence s = new Sequence(elements);
		s.setSerializable(fElementType);
		return s;
	}

	public String toString()
	{
		return fElements.toString();
	}
}
