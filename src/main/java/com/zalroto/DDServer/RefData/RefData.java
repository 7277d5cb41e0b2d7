package com.zalroto.DDServer.RefData;

import com.zalroto.Util.QDebug;
import com.zalroto.Util.ZalrotoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class unifies all of the reference (lookup) classes
 * into one object.   The following reference data indicated
 * in the file names of 'ref_xxx.dat' are recognized:
 * <p><ul>
 * <li> Continents</li>
 * <li> Countries</li>
 * <li> States</li>
 * <li> Cities</li>
 * <li> Regions (of the US)</li>
 * <li> Connections</li>
 * <li> Messages</li>
 * <li> SLDomains (second level)</li>
 * <li> TLDomains (top level)</li>
 * <li> Carriers</li>
 * <li> ZIP codes</li>
 * </ul><p>
 * Addtionally, accessor methods are available to retrieve
 * any of the data elements by their redpective index value.
 * Public dump and load methods read in the data to each of
 * the maps and write out the contents from the maps.
 *
 * @see Continents
 * @see Countries
 * @see States
 * @see Cities
 * @see Regions
 * @see Connections
 * @see Messages
 * @see SLDomains
 * @see TLDomains
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class RefData {
  /**
   * Iterates through the data tokens setting them
   * into the appropriate value maps.
   * @param base Specifies a directory where the text files reside.
   * @param codes A vector of selected set of data that should be 
   * read in. If the vector valued was set to {3, 5} only Countries 
   * and Cities will be loaded.
   * @throws ZalrotoException A problem occurred setting a token entried
   * into the appropriate map value.
   * @throws IOException A problem occurred opening a reference file.
   */
  public void load(String base, Vector codes) throws ZalrotoException, IOException {
    // Each selected set opens its file, loads it into the field collection, and closes it. Nothing
    // is cleared first, so calling load again adds into the existing collections.
    InputStream loader;
    // Codes are checked with Integer.equals, so the vector must hold Integer values; strings or
    // Longs match nothing. Codes not listed here are ignored, and an empty vector loads nothing.
    // Countries (3) come before states (4) because States.add attaches each state to a country
    // already in m_countries. States come before cities (5) because Cities is built on m_states.
    if (codes.contains(new Integer(3))) {
      loader = new FileInputStream(base + File.separator + COUNTRY_FILE);
      new CountryLoader(loader, m_countries).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("country data read");
    }
    if (codes.contains(new Integer(4))) {
      loader = new FileInputStream(base + File.separator + STATE_FILE);
      new StateLoader(loader, m_states).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("states data read");
    }
    if (codes.contains(new Integer(5))) {
      loader = new FileInputStream(base + File.separator + CITY_FILE);
      // Runs before CityLoader so it happens before any city record is added.
      m_cities.initializeLatLonRef();
      new CityLoader(loader, m_cities).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("cities data read");
    }
    // Continents, regions and the simple code-to-name sets below do not depend on each other.
    if (codes.contains(new Integer(1))) {
      loader = new FileInputStream(base + File.separator + CONTINENT_FILE);
      new ContinentLoader(loader, m_continents).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("continents data read");
    }
    if (codes.contains(new Integer(2))) {
      loader = new FileInputStream(base + File.separator + REGION_FILE);
      new RegionLoader(loader, m_regions).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("region data read");
    }
    // Selection codes: 22 connections, 23 messages, 24 SL domains, 25 TL domains, 29 carriers, 20
    // ZIP codes.
    if (codes.contains(new Integer(22))) {
      loader = new FileInputStream(base + File.separator + CONNECTION_FILE);
      new ConnectionLoader(loader, m_connections).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("connection data read");
    }
    if (codes.contains(new Integer(23))) {
      loader = new FileInputStream(base + File.separator + MESSAGE_FILE);
      new MessageLoader(loader, m_messages).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("message data read");
    }
    if (codes.contains(new Integer(24))) {
      loader = new FileInputStream(base + File.separator + SLDOMAIN_FILE);
      new SLDomainLoader(loader, m_sldomains).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("sldomain data read");
    }
    if (codes.contains(new Integer(25))) {
      loader = new FileInputStream(base + File.separator + TLDOMAIN_FILE);
      new TLDomainLoader(loader, m_tldomains).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("tldomain data read");
    }
    if (codes.contains(new Integer(29))) {
      loader = new FileInputStream(base + File.separator + CARRIERS_FILE);
      new CarriersLoader(loader, m_carriers).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("Carriers data read");
    }
    if (codes.contains(new Integer(20))) {
      loader = new FileInputStream(base + File.separator + ZIPCODES_FILE);
      new ZIPCodesLoader(loader, m_zipCodes).load();
      loader.close();
      if (QDebug.getOut()) QDebug.outln("ZIP codes data read");
    }
  }

  /**
   * Iterate through all of the reference data writting
   * out each maps entry to the specified 'base' location.  The
   * loading mechanism could use as a glob pattern to load these
   * files back in effieciently. (given a 'ref_*.dat' argument.)
   */
  public void dump(String base) throws IOException {
    // Writes all eleven files whether or not each set was loaded. FileOutputStream truncates any
    // existing file of the same name.
    OutputStream dumper;

    dumper = new FileOutputStream(base + File.separator + COUNTRY_FILE);
    m_countries.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + STATE_FILE);
    // States are written as one file covering every country's state children.
    m_states.dump(dumper);
    dumper.close();

    // Cities are written after states, mirroring the load order.
    dumper = new FileOutputStream(base + File.separator + CITY_FILE);
    m_cities.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + CONTINENT_FILE);
    m_continents.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + REGION_FILE);
    m_regions.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + CONNECTION_FILE);
    m_connections.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + MESSAGE_FILE);
    m_messages.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + SLDOMAIN_FILE);
    m_sldomains.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + TLDOMAIN_FILE);
    m_tldomains.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + CARRIERS_FILE);
    m_carriers.dump(dumper);
    dumper.close();

    dumper = new FileOutputStream(base + File.separator + ZIPCODES_FILE);
    m_zipCodes.dump(dumper);
    dumper.close();
  }

  //============================================================
	// LAT/LONG STUFF
	//

	/**
   * Returns the lat/lon data lying within the given ranges
   * around the specified latitude and longitude.
	 */
	public Vector getLatLonData( double latitude,
															 double latRange,
															 double longitude,
															 double lonRange )
	{
		// The arguments keep their order (lat, lat range, lon, lon range) when passed to Cities.
		return m_cities.getLatLongData( latitude, latRange, longitude, lonRange );
	}

  //============================================================
	// Getters
	//

  /**
   * Returns the Country object for the specified country code.
   * @see Countries#get
   */
  public Country getCountry(int countryCode) {
    // The country code is passed straight to Countries.get; the cast assumes a Country is stored
    // there.
    return (Country)m_countries.get(countryCode);
  }

  /**
   * Returns the State object for the specified country and
   * state code.
   * @see States#get(int, int)
   */
  public State getState(int countryCode, int stateCode) {
    return (State)m_states.get(countryCode, stateCode);
  }

  /**
   * Returns the City object for the specified country, state and city code.
   * @see Cities#get(int, int, int)
   */
  public City getCity(int countryCode, int stateCode, int cityCode) {
    // The cast to City fails with ClassCastException if another BaseRef type is stored under these
    // codes.
    return (City)m_cities.get(countryCode, stateCode, cityCode);
  }

  /**
   * Returns the Continent object for the specified continent code.
   * @see Continents#get(int)
   */
  public Continent getContinent(int continentCode) {
    return (Continent)m_continents.get(continentCode);
  }

  /**
   * Returns the Region object for the specified region code.
   * @see Regions#get(int)
   */
  public Region getRegion(int regionCode) {
    return (Region)m_regions.get(regionCode);
  }

  /**
   * Returns the Connection object for the specified connection code.
   * @see Connections#get(int)
   */
  public Connection getConnection(int connectionCode) {
    return (Connection)m_connections.get(connectionCode);
  }

  /**
   * Returns the Message object for the specified message code.
   * @see Messages#get(int)
   */
  public Message getMessage(int msgType) {
    return (Message)m_messages.get(msgType);
  }

  /**
   * Returns the SLDomain name for the specified domain code.
   * @see SLDomains#getName(int)
   */
  public byte[] getSLDomain(int domainCode) {
    // Returns the stored array itself, so changing its bytes changes the table. An unset code
    // within the vector's size gives null, and a code at or past the size throws
    // ArrayIndexOutOfBoundsException.
    return m_sldomains.getName(domainCode);
  }

  /**
   * Returns the TLDomain name for the specified domain code.
   * @see TLDomains#getName(int)
   */
  public byte[] getTLDomain(int domainCode) {
    return m_tldomains.getName(domainCode);
  }

  /**
   * Returns the carrier name for the specified carrier code.
   * @see Carriers#getName(int)
   */
  public byte[] getCarrier(int carrCode) {
    // Same lookup rules as getSLDomain: null for an unset code, an exception past the end.
    return m_carriers.getName(carrCode);
  }

  /**
   * Returns the ZIP code for the specified ZIP code id.
   * @see ZIPCodes#getName(int)
   */
  public byte[] getZIPCode(int zipId) {
    // Same lookup rules as getSLDomain: null for an unset code, an exception past the end.
    return m_zipCodes.getName(zipId);
  }

  /** Holds country data element. **/
  Countries m_countries = new Countries();
  /** Holds state (province) data element. **/
  States m_states = new States(m_countries);
  /** Holds the cities data element. **/
  Cities m_cities = new Cities(m_states);
  /** Holds the continents data element. **/
  Continents m_continents = new Continents();
  /** Holds the regions (US specific) data elements. **/
  Regions m_regions = new Regions();
  /** Holds the connections data element. **/
  Connections m_connections = new Connections();
  /** Holds the messages data element. **/
  Messages m_messages = new Messages();
  /** Holds the 2nd level site name data elements. **/
  SLDomains m_sldomains = new SLDomains();
  /** Holds the top level domain code data elements. **/
  TLDomains m_tldomains = new TLDomains();
  /** Holds the carrier code data elements. **/
  Carriers m_carriers = new Carriers();
  /** Holds the ZIP codes data elements. **/
  ZIPCodes m_zipCodes = new ZIPCodes();

  /** Data file names. */
  private static final String COUNTRY_FILE    = "ref_countries.dat";
  /**
   * Both load and dump use these names, so dump into a directory writes files that load on that
   * directory will open.
   */
  private static final String STATE_FILE      = "ref_states.dat";
  private static final String CITY_FILE       = "ref_cities.dat";
  private static final String CONTINENT_FILE  = "ref_continents.dat";
  private static final String REGION_FILE     = "ref_regions.dat";
  private static final String CONNECTION_FILE = "ref_connections.dat";
  private static final String MESSAGE_FILE    = "ref_messages.dat";
  private static final String SLDOMAIN_FILE   = "ref_sldomains.dat";
  private static final String TLDOMAIN_FILE   = "ref_tldomains.dat";
  private static final String CARRIERS_FILE   = "ref_carriers.dat";
  private static final String ZIPCODES_FILE   = "ref_zipcodes.dat";

}
