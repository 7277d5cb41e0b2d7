package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the
 * countries raw data.
 *
 * @see StreamLoader
 * @see Countries
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class CountryLoader extends StreamLoader {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * <code>CountryLoader</code> Constructor.
   * @see FileInputStream
   */
  public CountryLoader(InputStream stream, Countries countries) {
    super(stream);
    m_countries = countries;
    m_name = "CountryLoader"; // name of this loader
  }

  /**
   * Method that essentially will read in individual
   * country records and add them to the specified countries
   * object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  protected void add(Vector array) throws ZalrotoException
  {
    // Columns are code, abbreviation, name, time zone (CODE=0, ABBREV=1, NAME=2, TZ=3). A record
    // with fewer than four tokens, or a non-numeric code, throws a RuntimeException.
    // StreamLoader.load turns it into a ZalrotoException that names this loader and the line.
    int code = Integer.parseInt((String)array.get(CODE));
    m_countries.add(new Country(code, (String)array.get(NAME), (String)array.get(ABBREV), (String)array.get(TZ)));
  }

  /**
   * Object storing countries data read in.
   * @see Countries
   */
  Countries m_countries;

  /** Internal identifier for c code column in text file. **/
  private static final int CODE = 0;
  /** Internal identifier for name column in text file. **/
  private static final int NAME = 2;
  /** Internal identifier for abbrev column in text file. **/
  private static final int ABBREV = 1;
  /** Internal identifier for tz column in text file. **/
  private static final int TZ = 3;
}
