package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Used by StreamLoader to read in and load the
 * message/request type raw data.
 *
 * @see StreamLoader
 * @see Messages
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class MessageLoader extends StreamLoader {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * <code>MessageLoader</code> Constructor.
   * @see FileInputStream
   */
  public MessageLoader(InputStream stream, Messages messages) {
    // m_name is set after the super call and is only used to label the exception on a bad line.
    super(stream);
    m_messages = messages;
    m_name = "MessageLoader"; // name of this loader
  }

  /**
   * Method that will read in an individual
   * messages (i.e. request) record and add them to 
   * the specified messages object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  @Override
  protected void add(Vector array) throws ZalrotoException {
    // Columns are code then type, and extra tokens are ignored. A missing column or a non-numeric
    // code throws, and load wraps that with this loader's name.
    int code = Integer.parseInt((String)array.get(CODE));
    m_messages.add(new Message(code, (String)array.get(TYPE)));
  }

  /**
   * Object storing message data read in.
   * @see Messages
   */
  Messages m_messages;

  /** Internal identifier for c code column in text file. **/
  private static final int CODE = 0;
  /** Internal identifier for type column in text file. **/
  private static final int TYPE = 1;
}
