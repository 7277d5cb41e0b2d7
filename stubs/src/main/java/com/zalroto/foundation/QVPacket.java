/* Stand-in for the outside com.zalroto.foundation.QVPacket (not shipped with this project): a
 * typed binary packet (a String, String[], Properties or QVPacket[]) with an int user tag.
 * Written form, big-endian: short MAGIC ("QV", so never the ledger's record tags 0, -1 or 10),
 * byte type, int user, int payload length, payload. */
package com.zalroto.foundation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class QVPacket
{
	private static final short MAGIC = 0x5156;
	private static final int HEADER_LENGTH = 11;
	private static final byte STRING = 1;
	private static final byte STRING_ARRAY = 2;
	private static final byte PROPERTIES = 3;
	private static final byte PACKET_ARRAY = 4;

	private final byte fType;
	private final byte[] fPayload;
	private int fUser = 0;

	private QVPacket(byte type, byte[] payload)
	{
		fType = type;
		fPayload = payload;
	}

	public static QVPacket valueOf(String s)
	{
		return new QVPacket(STRING, s.getBytes(StandardCharsets.UTF_8));
	}

	public static QVPacket valueOf(int user, String s)
	{
		QVPacket packet = valueOf(s);
		packet.setUser(user);
		return packet;
	}

	public static QVPacket valueOf(String[] strings)
	{
		return new QVPacket(STRING_ARRAY, encodeStrings(strings));
	}

	public static QVPacket valueOf(Properties props)
	{
		String[] pairs = new String[props.size() * 2];
		int i = 0;
		for (String key : props.stringPropertyNames())
		{
			pairs[i++] = key;
			pairs[i++] = props.getProperty(key);
		}
		return new QVPacket(PROPERTIES, encodeStrings(pairs));
	}

	public static QVPacket valueOf(QVPacket[] packets)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(packets.length);
			for (QVPacket packet : packets)
			{
				packet.writeTo(out);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return new QVPacket(PACKET_ARRAY, bytes.toByteArray());
	}

	public void setUser(int user)
	{
		fUser = user;
	}

	public int getUser()
	{
		return fUser;
	}

	/**
	 * The number of bytes writeTo writes.
	 */
	public int getLength()
	{
		return HEADER_LENGTH + fPayload.length;
	}

	public void writeTo(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		out.writeShort(MAGIC);
		out.writeByte(fType);
		out.writeInt(fUser);
		out.writeInt(fPayload.length);
		out.write(fPayload);
		out.flush();
	}

	public static QVPacket readFrom(DataInputStream in) throws IOException
	{
		if (in.readShort() != MAGIC)
		{
			throw new IOException("Not a packet");
		}
		byte type = in.readByte();
		int user = in.readInt();
		int length = in.readInt();
		if (type < STRING || type > PACKET_ARRAY || length < 0)
		{
			throw new IOException("Malformed packet");
		}
		byte[] payload = new byte[length];
		in.readFully(payload);
		QVPacket packet = new QVPacket(type, payload);
		packet.setUser(user);
		return packet;
	}

	public String decodeString() throws IOException
	{
		checkType(STRING);
		return new String(fPayload, StandardCharsets.UTF_8);
	}

	public Properties decodeProperties() throws IOException
	{
		checkType(PROPERTIES);
		String[] pairs = decodeStrings();
		Properties props = new Properties();
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}

	public QVPacket[] decodePacketArray() throws IOException
	{
		checkType(PACKET_ARRAY);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(fPayload));
		QVPacket[] packets = new QVPacket[in.readInt()];
		for (int i = 0; i < packets.length; i++)
		{
			packets[i] = readFrom(in);
		}
		return packets;
	}

	private void checkType(byte type) throws IOException
	{
		if (fType != type)
		{
			throw new IOException("Packet holds type " + fType + ", not " + type);
		}
	}

	private static byte[] encodeStrings(String[] strings)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(strings.length);
			for (String s : strings)
			{
				byte[] b = s.getBytes(StandardCharsets.UTF_8);
				out.writeInt(b.length);
				out.write(b);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private String[] decodeStrings() throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(fPayload));
		String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++)
		{
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			strings[i] = new String(b, StandardCharsets.UTF_8);
		}
		return strings;
	}
}
