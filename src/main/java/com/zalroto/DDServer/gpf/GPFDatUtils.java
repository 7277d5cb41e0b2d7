package com.zalroto.DDServer.gpf;

import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.ZalrotoException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads and writes the LPT Dat and mask files, and turns a 24-bit index plus a record offset into
 * an IP address.
 */
public class GPFDatUtils
{
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

	private static QErrLog m_eLog = QErrLog.getInstance();
	public int m_index;
	/**
	 * Maps a netmask byte to the number of host bits below it. For example, 240 maps to 4, so one
	 * record covers 16 addresses. Any byte not listed stays 0, so one record covers one address.
	 */
	private static int shifter[] = new int[256];

	// Maps a netmask byte to the number of host bits it leaves
	static
	{
		shifter[0] = 8;
		shifter[128] = 7;
		shifter[192] = 6;
		shifter[224] = 5;
		shifter[240] = 4;
		shifter[248] = 3;
		shifter[252] = 2;
		shifter[254] = 1;
		shifter[255] = 0;
	}

	/**
	 * Reads the index and the LPT records into byte array from the LPT DB (Dat) file.
	 * @param <p> in the input stream.
	 * @exception IOException, ZalrotoException
	 * @return A byte array 
	 */
	public byte[] getLPTRecordsForUpdate(InputStream in) 
		throws IOException, ZalrotoException
	{
		DataInputStream din = new DataInputStream(in);

		// The update layout repeats index, length, bytes, which is what flushToDiskForUpdate
		// writes. The field header must already have been read from the stream.
		m_index = din.readInt();
		int buffsize = din.readInt();

		byte[] recs = null;

		// A length of zero or less returns null, but m_index is still set from the stream.
		if(buffsize > 0)
		{
			recs = new byte[buffsize];
			// Reads until the block is full or the stream ends. If the stream ends first, this
			// throws rather than returning a partial block.
			int num = in.readNBytes(recs, 0, buffsize);
			if(num < buffsize)
			{
				throw new ZalrotoException("<LPTDatUtils::getLPTRecordsForUpdate>Mismatch in bytes read.");
			}
			return recs;
		}

		return null;
	}


	/**
	 * Reads the LPT records into byte array from the LPT DB (Dat) file.
	 * @param <p> in the input stream.
	 * @exception IOException
	 * @return A byte array 
	 */
	public byte[] getLPTRecords(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);

		byte[] recs = null;
		// Reads one length-prefixed block as written by flushToDisk. A length of 0, which covers
		// both null and empty entries, comes back as null.
		int buffsize = din.readInt();

		if(buffsize > 0)
		{
			recs = new byte[buffsize];
			din.readFully(recs, 0, buffsize);
			return recs;
		}

		return null;
	}

	/**
	 * Reads the LPT Fields from the LPT DB file.
	 * @param <p> in the input stream.
	 * @exception IOException
	 * @return A vector of LPT Fields 
	 */
	public Vector getLPTFields(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);

		int lptFields = din.readInt();

		Vector vLPTFields = new Vector();
		for(int i = 0; i < lptFields; i++)
		{
			String field = din.readUTF();
			vLPTFields.add(field);
		}
		return vLPTFields;
	}

	/**
	 * Reads Netmasks from the LPT Mask file. 
	 * @param <p> in the input stream.
	 * @exception ZalrotoException
	 * @return A byte array 
	 */
	public byte[] loadNetMaskFromDat(InputStream in) throws ZalrotoException
	{
		int count;
		// Holds one netmask byte per 24-bit index, 16,777,216 bytes in all.
		byte[] netMask = new byte[256 * 256 * 256];
		try
		{
			 count = in.readNBytes(netMask, 0, netMask.length);
		}
		catch(IOException e)
		{
			m_eLog.println("<LPTDatUtils::loadNetMaskFromDat>Exception:" + e);
			throw new ZalrotoException("<LPTDatUtils::loadNetMaskFromDat>Exception:" + e);
		}
		// A stream that ends before the table is full is rejected.
		if( count < netMask.length )
		{
			m_eLog.println("ERROR: bytes read for netmask: " + count);
			throw new ZalrotoException("<LPTDatUtils::loadNetMaskFromDat>Mismatch in bytes read.");
		}
		return netMask;
	}

	/**
	 * Writes the ByteArray into the LPT Dat file.
	 * @param <p> Output stream.
	 * @param <p> ByteArray.
	 * @exception  IOException
	 */
	public void flushToDisk(OutputStream out, byte[][] byteArray)
		throws IOException
	{
		// The layout is the field count, then the field names as UTF, then exactly 2^24
		// length-prefixed blocks in index order. byteArray must have at least that many entries.
		DataOutputStream dout = new DataOutputStream(
		new BufferedOutputStream(out, 1000000));

		int[] currLPTFields = GPFRecord.getCurrentLPTFields();
		//print the number of fields first
		dout.writeInt(currLPTFields.length);

		for(int i = 0; i < currLPTFields.length; i++)
		{
			//save the field name
			dout.writeUTF(GPFType.getType(currLPTFields[i]));
		}

		for(int i = 0; i < (256 * 256 * 256); i++)
		{
			// Null is written as length 0, so on reading it cannot be told apart from an empty
			// array.
			if(byteArray[i] != null)
			{
				dout.writeInt(byteArray[i].length);
				if(byteArray[i].length > 0)
				{
					dout.write(byteArray[i]);
				}
			}
			else
			{
				dout.writeInt(0);
			}
		}
		// Closing also closes the caller's stream.
		dout.close();
	}

	/**
	 * Writes data fragments separately to the LPT Dat File.
	 * @param <p> Output stream.
	 * @param <p> ByteArray.
	 * @exception  IOException
	 */
	public void flushToDiskForUpdate(OutputStream out, byte[][] byteArray)
		throws IOException
	{
		DataOutputStream dout = new DataOutputStream(
		new BufferedOutputStream(out, 1000000));

		int[] currLPTFields = GPFRecord.getCurrentLPTFields();

		// Same header as flushToDisk.
		dout.writeInt(currLPTFields.length);

		for(int i = 0; i < currLPTFields.length; i++)
		{
			dout.writeUTF(GPFType.getType(currLPTFields[i]));
		}

		for(int i = 0; i < (256 * 256 * 256); i++)
		{
			// Only non-null entries are written, each prefixed with its index. No count or
			// terminator follows, so a reader stops at end of stream.
			if(byteArray[i] != null)
			{
				//write the index
				dout.writeInt(i);
				//save the data fragment
				dout.writeInt(byteArray[i].length);
				if(byteArray[i].length > 0)
				{
					dout.write(byteArray[i]);
				}
			}
		}
		dout.close();
	}

	/**
	 * Prints the byteArray into a outputFileName. Each record in LPT file has fields separated by |
	 * @param <p> outputFileName Output file name.
	 * @param <p> ByteArray containing data fragments.
	 * @param <p> ByteArray containing the netmask for each index.
	 * @param <p> Vector containing the LPT fields.
	 * @exception IOException
	 */
	public void dumpLPT(String outputFileName, byte[][] byteArray, byte[] shiftArray, Vector lptFields) throws IOException
	{
		//Get the fields names
		int[] fields = GPFRecord.getCurrentLPTFields();
		// Needs at least one field in the layout. The header line joins the field names with "|".
		String fieldName = GPFType.getType(fields[0]);
		for(int j = 1; j < fields.length; j++)
		{
			fieldName = fieldName + "|" + GPFType.getType(fields[j]);
		}
		String buff = fieldName + "\n";
		String rec = null;

		BufferedWriter fout = new BufferedWriter(new FileWriter(new File(outputFileName)));
		// write the headers first
		fout.write(buff, 0, buff.length());
		for(int i = 0; i < (256 * 256 * 256); i++)
		{
			// shiftArray is looked up with the same index as byteArray.
			if(byteArray[i] != null)
			{
				rec = bytesToString(byteArray[i], i, shiftArray);
				// A block whose records are all zero gives null and writes nothing.
				if(rec != null)
					fout.write(rec, 0, rec.length());
			}
		}
		fout.close();
	}


	/**
	 * Converts the byteArray to a string with fields separated by | 
	 * @param <p> ByteArray containing data fragments.
	 * @param <p> int index.The byte array corresponds to the data fragments beginning with index
	 */
	public String bytesToString(byte[] value, int index, byte shiftInfo)
	{
		// Always uses offset 0, so the fourth octet is 0.
		String buf = getIPFromIndex(index, 0, shiftInfo);
		String f = GPFRecord.getString(value);
		buf = buf + f + "\n";
		return buf;
	}

	/**
	 * Converts the byteArray to a string with fields separated by | 
	 * @param <p> ByteArray containing data fragments.
	 * @param <p> int index.The byte array correspods to the data fragments beginning with index
	 */
	public String bytesToString(byte[] records, int index, byte shiftInfo[])
	{
		String outBuff = null;
		// An empty block gives "" rather than null.
		if(records.length <= 0)
		{
			if(QDebug.getOut())
				QDebug.outln("LPT length null"); 
			return new String("");
		}

		byte[] ba;
		ba = new byte[GPFRecord.REC_SIZE];
		// Loop until there is data left
		int moreRecords = records.length;

		// records.length must be a multiple of REC_SIZE, or the copy runs past the end.
		for(int i = 0; i < moreRecords; i += GPFRecord.REC_SIZE)
		{
			boolean repeat = true;
			for(int j = 0; j < GPFRecord.REC_SIZE; j++)
			{
				ba[j] = records[i+j];
			}
			for(int k = 0; k < GPFRecord.REC_SIZE; k++)
			{
				if(ba[k] != 0)
				{
					repeat = false;
					break;
				}
			}

			// All-zero record slots are skipped. Each other slot adds two lines, its IP and then
			// its field values. If every slot is zero the result stays null.
			if(!repeat)
			{
				//convert bytes to ip again here
				String buff = getIPFromIndex(index, i, shiftInfo);
				if(outBuff == null)
					outBuff = buff + "\n";
				else
					outBuff = outBuff + buff + "\n";

				//get the actual values of the data
				String f = GPFRecord.getString(ba);
				outBuff = outBuff + f + "\n";

			}
		}
		return outBuff;
	}

	/**
	 * Gets the IP address corresponding to the actual lpt data fragment
	 * @param <p> int index. 0 - 16777215. The byte array corresponds to the data fragments starting with index
	 * @param <p> int offset.Index minus the pointer to lpt file in the partition
	 * @param <p> shift. the netmask bytes, looked up by index
	 */
	public String getIPFromIndex(int index, int offset, byte shift[])
	{
		return getIPFromIndex(index, offset, shift[index]);
	}

	public String getIPFromIndex(int index, int offset, byte shift)
	{
		// Splits the 24-bit index into three octets. For example, 658188 gives i=10, j=11 and
		// k=12.
		int i = index / (256 * 256);
		int diff = index - i * 256 * 256;
		int j = diff / 256;
		int k = index - (256 * j + i * 256 * 256);
		//get the size of the data and divide by bytes per record
		int ll = offset / GPFRecord.REC_SIZE << shifter[GPFRecord.getVal(shift)];

		return new Integer(i).toString() + "."
		+ new Integer(j).toString() + "."
		+ new Integer(k).toString() + "."
		+ new Integer(ll).toString();
	}
	/**
	 * Gets the start IP decimal address corresponding to the actual lpt data fragment
	 * @param <p> int index. 0 - 16777215. The byte array corresponds to the data fragments starting with index
	 * @param <p> shift. the netmask byte for the IP
	 */
	public int getStartIP(int index, int offset, byte shift)
	{
		// Here offset is a record number, not a byte offset. For example, offset 3 with mask 240
		// adds 48.
		return (index + (offset << shifter[GPFRecord.getVal(shift)]));
	}

	/**
	 * Gets the end IP decimal address corresponding to the actual lpt data fragment
	 * @param <p> int index. 0 - 16777215. The byte array corresponds to the data fragments starting with index
	 * @param <p> shift. the netmask byte for the IP
	 */
	public int getEndIP(int index, int offset, byte shift)
	{
		// Adds the last address of the record's block. For example, offset 3 with mask 240 adds (4
		// << 4) - 1 = 63.
		return (index + (((offset + 1) << shifter[GPFRecord.getVal(shift)]) - 1));
	}

	/**
	 * Copies num_records bytes starting at offset and returns null if they are all zero. offset +
	 * num_records must not pass data.length.
	 */
	public byte[] getLPTRecord(int offset, int num_records, byte[] data)
	{
		int count = offset;
		byte[] rec = new byte[num_records];
		for(int i = 0; i < num_records; i++)
		{
			rec[i] = data[count];
			count++;
		}
		boolean isRecordNull = true;

		//check if the record is all 0
		for(int k = 0; k < num_records; k++)
		{
			if(rec[k] != 0)
			{
				isRecordNull = false;
				break;
			}
		}
		if(isRecordNull)
		{
			return null;
		}
		return rec;
	}

	//Compare array using arrayCopy
	public byte[] getLPTRecordInC(int offset, int num_records, byte[] data)
	{
		byte[] rec = new byte[num_records];
		System.arraycopy(data, offset, rec, 0, num_records);
		// Arrays.equals also compares lengths, so null comes back only when Merge.zeroArray is
		// exactly num_records long.
		if(Arrays.equals(rec, Merge.zeroArray))
			return null;
		return rec;
	}
}
