package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the ZIP codes
 * raw data.
 *
 * @see StreamLoader
 * @see ZIPCodes
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class ZIPCodesLoader  extends StreamLoader {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * <code>ZIPCodesLoader</code> Constructor.
   * @see FileInputStream
   */
  public ZIPCodesLoader(InputStream stream, ZIPCodes zipCodes) {
    super(stream);
    // m_name is set after super and labels any exception thrown while loading this file.
    m_zipCodes = zipCodes;
    m_name = "ZIPCodesLoader"; // name of this loader
  }

  /**
   * Method that will read in an individual ZIP codes record
   * and add it to the specified zipCodes object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  public void add(Vector array) throws ZalrotoException {
    // Columns are id then ZIP code. The id is the vector index, so a very large id grows the
    // vector to id plus 250 slots.
    int code = Integer.parseInt((String)array.get(CODE));
    m_zipCodes.add(code, ((String)array.get(NAME)).getBytes());
  }

  /**
   * Object storing ZIP codes data read in.
   * @see ZIPCodes
   */
  private ZIPCodes m_zipCodes;

  /**
   * Internal identifier for code column in the text file.
   */
  private static final int CODE = 0;
  /**
   * Internal identifier for name column in the text file.
   */
  private static final int NAME = 1;
}
