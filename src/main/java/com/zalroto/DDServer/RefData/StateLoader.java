package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the
 * states raw data.
 *
 * @see StreamLoader
 * @see States
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class StateLoader extends StreamLoader {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * <code>StateLoader</code> Constructor.
   * @see FileInputStream
   */
  public StateLoader(InputStream stream, States states) {
    super(stream);
    m_states = states;
    m_name = "StateLoader"; // name of this loader
  }

  /**
   * Method that will read in an individual
   * state record and add them to the 
   * specified state object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  protected void add(Vector array) throws ZalrotoException {
    // The country code is read first, because States.add attaches the state to that country's
    // children.
    int countryCode = Integer.parseInt((String)array.get(COUNTRY_CODE));
    int code = Integer.parseInt((String)array.get(CODE));
    m_states.add(countryCode, 
                 new State(code, (String)array.get(NAME) ,
                           (String)array.get(ABBREV)));
  }

  /**
   * Object storing state data read in.
   * @see States
   */
  States m_states;

  /**
   * State file columns: country code, state code, abbreviation, name. ABBREV (2) precedes NAME
   * (3).
   */
  private static final int COUNTRY_CODE = 0;
  private static final int CODE = 1;
  private static final int NAME = 3;
  private static final int ABBREV = 2;
}
