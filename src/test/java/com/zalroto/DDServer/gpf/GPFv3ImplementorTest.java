package com.zalroto.DDServer.gpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.foundation.QVProperties;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPFv3ImplementorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lookupsGiveTheDumpedFieldsOrTheSpecialCode() throws Exception
	{
		GPFDatGenerateTest.generate(tmp.getRoot(), "");
		QVProperties.setPropertiesFromArgv(new String[] { "zalroto.dataDirectory=" + new File(tmp.getRoot(), "data") });
		GPFv3Implementor gpf = new GPFv3Implementor();

		GPFRecord upper25 = gpf.getIPInfo(new IPAddress("192.0.2.200"));
		assertEquals(NetMask.REGULAR, upper25.getMask());
		assertEquals(100, upper25.getIntField(GPFType.get("city_code")));
		assertEquals(415, upper25.getIntField(GPFType.get("area_code")));
		// second /27 slot of 198.51.100
		GPFRecord slot = gpf.getIPInfo(new IPAddress("198.51.100.40"));
		assertEquals(200, slot.getIntField(GPFType.get("city_code")));
		assertEquals(64500, slot.getIntField(GPFType.get("asn_id")));

		assertEquals(NetMask.RESERVED, gpf.getIPInfo(new IPAddress("198.51.101.7")).getMask());
		GPFRecord outside = gpf.getIPInfo(new IPAddress("192.0.3.1"));
		assertEquals(NetMask.REGULAR, outside.getMask());
		assertFalse(outside.valid());
		assertTrue(upper25.valid());
	}
}
