package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the
 * TLDomains raw data.
 *
 * @see StreamLoader
 * @see TLDomains
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class TLDomainLoader extends StreamLoader {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * <code>TLDomainLoader</code> Constructor.
   * @see FileInputStream
   */
  public TLDomainLoader(InputStream stream, TLDomains domains) {
    // m_name labels any exception thrown while loading this file.
    super(stream);
    m_tldomains = domains;
    m_name = "TLDomainLoader"; // name of this loader
  }

  /**
   * Method that will read in an individual
   * TL domain codes record and add them to 
   * the specified tldomains object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  protected void add(Vector array) throws ZalrotoException {
    int code = Integer.parseInt((String)array.get(CODE));
    // Columns are code then name. The name is stored as bytes using the platform default charset.
    m_tldomains.add(code, ((String)array.get(NAME)).getBytes());
  }

  /**
   * Object storing tldomains data read in.
   * @see TLDomains
   */
  TLDomains m_tldomains;

  /**
   * Internal identifier for code column in text file.
   */
  private static final int CODE = 0;
  /**
   * Internal identifier for name column in text file.
   */
  private static final int NAME = 1;
}
