/*
 * Per-customer source of IP information: basic and extended lookups return a QIPInfo for each
 * address. It also offers listener hooks for lookup events, a latitude/longitude range query and
 * index-based access to reference data.
 */
package com.zalroto.DDServer;

import com.zalroto.DDServer.RefData.City;
import com.zalroto.DDServer.RefData.Country;
import com.zalroto.DDServer.RefData.State;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QIPInfo;

import java.util.Set;
import java.util.Vector;

public interface IPInfoProvider
{
	QIPInfo lookupExtInfo(IPAddress ip);
	QIPInfo lookupInfo(IPAddress ip);
	void addIPInfoLookupListener(IPInfoLookupListener l);
	void removeIPInfoLookupListener(IPInfoLookupListener l);
	Vector getLatLonData(double latitude, double latRange, double longitude, double lonRange);
	Set keySet();
	public Country getCountry(int countryIndex);
	public State getState(int countryIndex, int stateIndex);
	public City getCity(int countryIndex, int stateIndex, int cityID);
}
