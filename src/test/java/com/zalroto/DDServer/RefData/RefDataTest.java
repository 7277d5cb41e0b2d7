/*
 * Checks RefData: loading pipe-separated reference files for a chosen list of set codes, lookups
 * by code, and dump. The files a dump writes must load back and dump byte for byte the same. The
 * sample data/current set is used for a latitude/longitude range query around city 1/5/100,
 * checking that a point inside the range finds the city and one two degrees north finds nothing.
 */
package com.zalroto.DDServer.RefData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RefDataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * load takes a raw Vector of the set codes to load.
	 */
	private static Vector codes(Integer... codes)
	{
		return new Vector(Arrays.asList(codes));
	}

	private static void write(File dir, String name, String text) throws Exception
	{
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}

	@Test
	public void loadsChosenSetsLooksUpByCodeAndDumpsFilesThatLoadBack() throws Exception
	{
		File base = tmp.newFolder();
		write(base, "ref_countries.dat", "7|fr|france|1\n");
		write(base, "ref_states.dat", "7|3|idf|ile de france\n");
		write(base, "ref_cities.dat", "7|3|11|paris|par|48.85|2.35|1|11|3|0\n");
		write(base, "ref_continents.dat", "2|europe|eu\n");
		// The carrier file exists, but its set code is not among those passed to load, so the dump
		// below writes it empty.
		write(base, "ref_carriers.dat", "9|not chosen\n");
		RefData ref = new RefData();
		ref.load(base.getPath(), codes(3, 4, 5, 1));

		assertEquals("france", new String(ref.getCountry(7).getName()));
		assertEquals("ile de france", new String(ref.getState(7, 3).getName()));
		assertEquals("paris", new String(ref.getCity(7, 3, 11).getName()));
		assertEquals("48.85", new String(ref.getCity(7, 3, 11).getLatitude()));
		assertEquals("europe", new String(ref.getContinent(2).getName()));

		File first = tmp.newFolder();
		// Dumped, reloaded and dumped again. Identical bytes show the dump format reads back
		// without change.
		ref.dump(first.getPath());
		assertEquals(0, new File(first, "ref_carriers.dat").length());
		RefData back = new RefData();
		back.load(first.getPath(), codes(3, 4, 5, 1));
		File second = tmp.newFolder();
		back.dump(second.getPath());
		for (String name : first.list())
		{
			assertArrayEquals(name, Files.readAllBytes(new File(first, name).toPath()),
				Files.readAllBytes(new File(second, name).toPath()));
		}
		assertEquals("paris", new String(back.getCity(7, 3, 11).getName()));

		// A null third field is written as a single space, giving "4|west| " plus the platform
		// line separator.
		back.m_regions.add(new Region(4, "west", null));
		back.dump(second.getPath());
		assertEquals("4|west| " + System.lineSeparator(), new String(Files.readAllBytes(new File(second, "ref_regions.dat").toPath())));
	}

	@Test
	public void latLonQueryAroundSampleCityFindsItAndNotOutOfRange() throws Exception
	{
		RefData ref = new RefData();
		// Relative to the working directory. City 1/5/100 must exist in that data.
		ref.load("data/current", codes(3, 4, 5));
		City city = ref.getCity(1, 5, 100);
		double lat = Double.parseDouble(new String(city.getLatitude()));
		double lon = Double.parseDouble(new String(city.getLongitude()));

		// The center is 0.05 north and 0.05 west of the city, within the 0.1 range on each axis,
		// so the city must be found.
		Vector near = ref.getLatLonData(lat + 0.05, 0.1, lon - 0.05, 0.1);
		boolean found = false;
		for (Object o : near)
		{
			LatLonToCity c = (LatLonToCity)o;
			found |= c.getCountryCode() == 1 && c.getStateCode() == 5 && c.getCityCode() == 100;
		}
		assertTrue(near.toString(), found);
		// Two degrees north is outside a 0.1 range, so nothing is returned.
		assertTrue(ref.getLatLonData(lat + 2, 0.1, lon, 0.1).isEmpty());
	}
}
