package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the
 * regions (US specific) raw data.
 *
 * @see StreamLoader
 * @see Regions
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class RegionLoader extends StreamLoader {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * <code>RegionLoader</code> Constructor.
   * @see FileInputStream
   */
  public RegionLoader(InputStream stream, Regions regions) {
    super(stream);
    m_regions = regions;
    m_name = "RegionLoader"; // name of this loader
  }

  /**
   * Method that will read in an individual
   * regions (of the US) record and add them to 
   * the specified regions object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  protected void add(Vector array) throws ZalrotoException {
    // Regions list code, name, abbreviation (NAME=1, ABBREV=2). The country file has abbreviation
    // before name, so the column constants differ per loader.
    int code = Integer.parseInt((String)array.get(CODE));
    m_regions.add(new Region(code, (String)array.get(NAME), 
      (String)array.get(ABBREV)));
  }

  /**
   * Object storing regions data read in.
   * @see Regions
   */
  Regions m_regions;

  /**
   * Internal identifier for c code column in text file.
   */
  private static final int CODE = 0;
  /**
   * Internal identifier for name column in text file.
   */
  private static final int NAME = 1;
  /**
   * Internal identifier for abbrev column in text file.
   */
  private static final int ABBREV = 2;
}
