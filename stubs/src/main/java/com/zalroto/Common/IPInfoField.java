/* Stand-in for the outside com.zalroto.Common.IPInfoField (not shipped with this project):
 * the answer fields, named as in zalroto.myconfig, plus IPAddress, IPType and ReturnCode.
 * getLPTList gives the GPFType record codes a myconfig name needs; a "_CF" name is no field
 * and gives its confidence code. */
package com.zalroto.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class IPInfoField
{
	private static final Map fFields = new HashMap();
	private static final Map fLPTLists = new HashMap();

	public static final IPInfoField IP_ADDRESS = field("IPAddress");
	public static final IPInfoField IP_TYPE = field("IPType");
	public static final IPInfoField RETURN_CODE = field("ReturnCode");
	public static final IPInfoField CONTINENT = field("Continent", 1);
	public static final IPInfoField REGION = field("Region", 2);
	public static final IPInfoField COUNTRY = field("Country", 3);
	public static final IPInfoField STATE = field("State", 3, 4);
	public static final IPInfoField CITY = field("City", 3, 4, 5);
	public static final IPInfoField LATITUDE = field("Latitude", 3, 4, 5);
	public static final IPInfoField LONGITUDE = field("Longitude", 3, 4, 5);
	public static final IPInfoField TIMEZONE = field("TimeZone", 3, 4, 5);
	public static final IPInfoField METRO_CITY = field("MetroCity", 3, 4, 5, 12, 17);
	public static final IPInfoField METRO_STATE = field("MetroState", 3, 4, 5);
	public static final IPInfoField METRO_DISTANCE = field("MetroDistance", 3, 4, 5);
	public static final IPInfoField DMA = field("DMA", 6);
	public static final IPInfoField MSA = field("MSA", 7);
	public static final IPInfoField PMSA = field("PMSA", 8);
	public static final IPInfoField ZIP = field("ZIPCode", 20);
	public static final IPInfoField CONNECTION = field("Connection", 22);
	public static final IPInfoField LINE_SPEED = field("LineSpeed", 22);
	public static final IPInfoField MESSAGE = field("Message", 23);
	public static final IPInfoField SECOND_LEVEL_DOMAIN = field("SecondLevelDomain", 24);
	public static final IPInfoField TOP_LEVEL_DOMAIN = field("TopLevelDomain", 25);
	public static final IPInfoField IP_ROUTING_METHOD = field("IPRoutingMethod", 26, 23);
	public static final IPInfoField AOL = field("AOL", 28);
	public static final IPInfoField ASN = field("ASN", 29);
	public static final IPInfoField CARRIER = field("Carrier", 29);
	public static final IPInfoField AREA_CODE = field("AreaCode", 30);

	static
	{
		needs("City_CF", 11);
		needs("State_CF", 12);
		needs("Country_CF", 13);
		needs("Region_CF", 14);
		needs("Continent_CF", 15);
		needs("MSA_CF", 16);
		needs("DMA_CF", 17);
		needs("PMSA_CF", 18);
		needs("ZIPCode_CF", 21);
		needs("IPRoutingMethod_CF", 27);
	}

	private final String fName;

	private IPInfoField(String name)
	{
		fName = name;
	}

	private static IPInfoField field(String name, int... codes)
	{
		IPInfoField f = new IPInfoField(name);
		fFields.put(name, f);
		if (codes.length > 0)
		{
			needs(name, codes);
		}
		return f;
	}

	private static void needs(String name, int... codes)
	{
		Vector v = new Vector();
		for (int i = 0; i < codes.length; i++)
		{
			v.add(Integer.valueOf(codes[i]));
		}
		fLPTLists.put(name, v);
	}

	/** The field of that name, or null for a name that is no field (e.g. a _CF name). */
	public static IPInfoField get(String name)
	{
		return (IPInfoField) fFields.get(name);
	}

	/** A fresh Vector of the Integer record codes the name needs, or null when it needs none. */
	public static Vector getLPTList(String name)
	{
		Vector v = (Vector) fLPTLists.get(name);
		return v == null ? null : new Vector(v);
	}

	public String toString()
	{
		return fName;
	}
}
