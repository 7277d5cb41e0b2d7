/*
 * Registers each record field type under a numeric id, pairing it with a reader that decodes its
 * bytes and with an upper-case name, and answers lookups both ways. GPFRecord and GPFRecClone use
 * get to turn names into ids, the reader sizes to lay out records, and getType to write field
 * names.
 */
package com.zalroto.DDServer.gpf;

import com.zalroto.Common.LPTTypeConstants;

import java.util.TreeMap;

/**
 * Maps the GPF (LPT) Fields to their actual String Name.
 */
public class GPFType implements LPTTypeConstants
{
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

	//Maintains the types

	private static DataTypesReader[] gpfTypesReader = new DataTypeReader[40];
	private static TreeMap strToType = new TreeMap();

	private static TreeMap typeToStr = new TreeMap();

	//Static function to add types. Add every new type in here
	static
	{
		// Ids index a 40-slot array, so registration order does not matter and valid can be listed
		// last as id 0; a new id must stay below 40.
		addType(1, new ByteReader(), "continent_code");
		addType(2, new ShortReader(), "region_code");
		addType(3, new ShortReader(), "country_code");
		addType(4, new ByteReader(), "state_code");
		addType(5, new ShortReader(), "city_code");
		addType(6, new ShortReader(), "dma_code");
		addType(7, new ShortReader(), "msa_code");
		addType(8, new ShortReader(), "pmsa_code");
		addType(9, new FloatReader(), "longitude");
		addType(10, new FloatReader(), "latitude");
		addType(11, new ByteReader(), "city_cf");
		addType(12, new ByteReader(), "state_cf");
		addType(13, new ByteReader(), "country_cf");
		addType(14, new ByteReader(), "region_cf");
		addType(15, new ByteReader(), "continent_cf");
		addType(16, new ByteReader(), "msa_cf");
		addType(17, new ByteReader(), "dma_cf");
		addType(18, new ByteReader(), "pmsa_cf");
		addType(19, new ByteReader(), "coordinate_cf");
		addType(0, new ByteReader(), "valid");
		addType(20, new IntReader(), "zip_code");
		addType(21, new ByteReader(), "zip_cf");
		addType(22, new ByteReader(), "connection_code");
		addType(23, new ByteReader(), "message_code");
		addType(24, new IntReader(), "sld_code");
		addType(25, new ShortReader(), "tld_code");
		addType(26, new ByteReader(), "ip_routingtype_id");
		addType(27, new ByteReader(), "ip_routingtype_cf");
		addType(28, new ByteReader(), "aol_flag");  
		addType(29, new IntReader(), "asn_id");
		addType(30, new IntReader(), "area_code");
	}

	private static void addType(int num, DataTypeReader dataReader, String name)
	{
		// Names are stored upper-cased, so get matches them in any case.
		gpfTypesReader[num] = dataReader;
		strToType.put(name.toUpperCase(), new Integer(num));
		typeToStr.put(new Integer(num), name.toUpperCase());
	}

	public static DataTypesReader getReader(int type)
	{
		return gpfTypesReader[type];
	}

	public static int get(String s)
	{
		// An unregistered name makes the map return null, and unboxing it throws
		// NullPointerException.
		return ((Integer)strToType.get(s.toUpperCase())).intValue();
	}

	public static String getType(int type)
	{
		// Returns null for an id that was never registered.
		return (String)typeToStr.get(new Integer(type));
	}
}
