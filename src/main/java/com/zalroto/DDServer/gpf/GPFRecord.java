/*
 * Holds one record's field bytes together with the IP they belong to, and converts between those
 * bytes, pipe-separated text and typed field values. The layout is static and shared: init turns
 * field names into type ids, byte offsets and REC_SIZE, and all instances and static helpers read
 * those arrays, so init must run before records are built or printed. parse makes a record for an
 * IP and fills it from a text line.
 */
package com.zalroto.DDServer.gpf;

import com.zalroto.Util.QErrLog;

import java.util.Vector;

/**
 * LPT Record: the field bytes of one record and the IP it belongs to.
 */
public class GPFRecord
{
	private static QErrLog m_eLog = QErrLog.getInstance();
	
	public static int REC_SIZE = 0;
	private static int[] lptFieldPos;
	private static int[] currLPTFields; 

	private byte[] m_bytes;
	private byte[] m_ip;
	private boolean updating = false;
	private int m_mask = -1;
	private boolean valid;

	public static int[] getCurrentLPTFieldPos()
	{
		return lptFieldPos;
	}
	public static int[] getCurrentLPTFields()
	{
		return currLPTFields;
	}

	public static String getString(byte[] value)
	{
		String f = null;
		// Each value is followed by a pipe, so fields holding a, b and c give "a|b|c|".
		f = GPFType.getReader(currLPTFields[0]).getValFromBytes(value, lptFieldPos[(currLPTFields[0])]) + "|";
		for(int i = 1; i < currLPTFields.length; i++)
		{
			f = f + GPFType.getReader(currLPTFields[i]).getValFromBytes(value, lptFieldPos[(currLPTFields[i])]) + "|";
		}
		return f;
	}

	/**
	 * Get the byte value into integer value.
	 */
	public static int getVal(byte b)
	{
		// Reads the byte as unsigned: -1 gives 255 and -128 gives 128.
		return b >= 0 ? b : 256 + b;
	}

	public static void init(Vector lptFields)
	{
		currLPTFields = new int[lptFields.size()];
		for(int i = 0; i < lptFields.size(); i++)
		{
			currLPTFields[i] = GPFType.get((String)lptFields.elementAt(i));
		}

		//Create an array for field postions
		lptFieldPos = new int[40];
		for(int i = 0; i < 40; i++)
		{
			lptFieldPos[i] = -1;
		}

		lptFieldPos[currLPTFields[0]] = 0;
		for(int i = 1; i < currLPTFields.length; i++)
		{
			// Each offset is the previous listed field's offset plus that field's reader size, so
			// type ids must stay below 40 and at least one name is needed.
			lptFieldPos[currLPTFields[i]] = 
				lptFieldPos[(currLPTFields[i - 1])] + GPFType.getReader(currLPTFields[i - 1]).size();
		}
		int lastPosition = currLPTFields[currLPTFields.length - 1];
		REC_SIZE = lptFieldPos[(lastPosition)] + GPFType.getReader(lastPosition).size();
	}

	public static GPFRecord parse(byte[] b, String str, int[] fields)
	{
		GPFRecord rec = new GPFRecord(b);
		rec.setRecord(str, fields);
		return rec;
	}

	public GPFRecord(byte[] ip)
	{
		// Sized from the current REC_SIZE, so a record made before init gets an empty buffer.
		m_bytes = new byte[REC_SIZE];
		m_ip = ip;
		valid = false;
		updating = false;
	}


	private void copyBytes(byte[] source, byte[] dest, int offset, int length)
	{
		int count = offset;
		for(int i = 0; i < length; i++)
		{
			dest[(count)] = source[i];
			count++;
		}
	}

	public void displayRecord()
	{
		m_eLog.println(" DISPLAYING LPT RECORDS");
		for(int i = 0; i < currLPTFields.length; i++)
		{
			String ret = GPFType.getReader(currLPTFields[i]).getValFromBytes(m_bytes, lptFieldPos[currLPTFields[i]]);
			m_eLog.println(ret);
		}
		m_eLog.println("END DISPLAY");
	}

	public void displayRecord(int[] fields)
	{
		m_eLog.println(" DISPLAYING LPT RECORDS");
		for(int i = 0; i < fields.length; i++)
		{
			String ret = GPFType.getReader(fields[i]).getValFromBytes(m_bytes, lptFieldPos[fields[i]]);
			m_eLog.println(ret);
		}
		m_eLog.println("END DISPLAY");
	}

	public byte[] getBytes()
	{
		return m_bytes;
	}

	public String getField(int field)
	{
		return GPFType.getReader(field).getValFromBytes(m_bytes, lptFieldPos[field]);
	}

	public int getIndex()
	{
		// The first three octets form the 24-bit index: 10.1.2.x gives 10*65536 + 1*256 + 2 =
		// 655618.
		return getVal(m_ip[0]) * 256 * 256
		+ getVal(m_ip[1]) * 256
		+ getVal(m_ip[2]);
	}

	public int getIntField(int field)
	{
		// Types absent from the layout return -1 instead of reading at offset -1.
		if (lptFieldPos[field] == -1) return -1;
		else
			return GPFType.getReader(field).getIntValFromBytes(m_bytes, lptFieldPos[field]);
	}

	public int getMask()
	{
		return m_mask;
	}

	public int getOctet(int o)
	{
		return getVal(m_ip[o]);
	}

	public int getSize()
	{
		return REC_SIZE;
	}

	public String getStringIP()
	{
		if (m_ip != null) {
			return new Integer(getOctet(0)).toString() + "."
			+ getOctet(1) + "." + getOctet(2) + "." + getOctet(3);
		} else
			return "ip not set";
	}

	public boolean isValid()
	{
		// Unlike valid(), which only notes that setBytes ran, this decodes field 0 and is true
		// only when its text is "1".
		String v = getField(0);
		return (v.equals("1")) ? true : false;
	}

	public void setBytes(byte[] b)
	{
		// Stores the caller's array itself, so later changes to it show in this record.
		m_bytes = b;
		valid = true;
	}

	public void setIP(byte[] ip)
	{
		m_ip = ip;
	}

	public void setMask(int m)
	{
		m_mask = m;
	}

	private void setRecord(String lptRecord, int[] fields)
	{
		GPFTokenizer lptTokens = new GPFTokenizer(lptRecord, '|');

		int count = 0;
		// Tokens match fields by position; tokens whose type is not in the layout are skipped, and
		// more tokens than fields throws ArrayIndexOutOfBoundsException. The tokenizer turns empty
		// tokens into "0" and drops text after the last pipe.
		while(lptTokens.hasMoreTokens())
		{
			String val = lptTokens.nextToken();
			int id = fields[count];

			if (lptFieldPos[(id)] == -1)
			{
				count += 1;
				continue;
			}
			copyBytes(GPFType.getReader(id).Read(val), m_bytes, lptFieldPos[(id)], GPFType.getReader(id).size());
			count += 1;
		}
	}

	public void setUpdate(boolean in)
	{
		updating = in;
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(getStringIP()).append(":");
		buf.append(getBytes() == null ? "null" : getString(getBytes()));
		return buf.toString();
	}

	public boolean updateInProgress()
	{
		return updating;
	}
	public boolean valid()
	{
		return valid;
	}

}
