package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the
 * SLDomains raw data.
 *
 * @see StreamLoader
 * @see SLDomains
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class SLDomainLoader extends StreamLoader {
  /**
   * <code>SLDomainLoader</code> Constructor.
   * @see FileInputStream
   */
  public SLDomainLoader(InputStream stream, SLDomains domains) {
    // m_name labels any exception thrown while loading this file.
    super(stream);
    m_sldomains = domains;
    m_name = "SLDomainLoader"; // name of this loader
  }

  /**
   * Method that will read in an individual
   * SL domain codes record and add them to 
   * the specified sldomains object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  protected void add(Vector array) throws ZalrotoException {
    int code = Integer.parseInt((String)array.get(CODE));
    // Columns are code then name. The name is stored as bytes using the platform default charset,
    // and dump decodes with the same default.
    m_sldomains.add(code, ((String)array.get(NAME)).getBytes());
  }

  /**
   * Object storing sldomains data read in.
   * @see SLDomains
   */
  SLDomains m_sldomains;

  /**
   * Internal identifier for c code column in text file.
   */
  private static final int CODE = 0;
  /**
   * Internal identifier for name column in text file.
   */
  private static final int NAME = 1;
}
