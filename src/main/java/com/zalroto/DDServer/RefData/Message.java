package com.zalroto.DDServer.RefData;

/**
 * This class represents a request message type.
 *
 * @see BaseRefs
 * @see BaseRef
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class Message extends BaseRef {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * Constructor.
   * 
   * @param code The Message code value.
   * @param name The Message type name.
   */
  public Message(int code, String name) {
    // A message has no abbreviation, so null is passed for it.
    super(code, name, null);
  }
  public byte[] getType() {
    // The type is the name bytes.
    return super.getName();
  }

  @Override
  public String toString() {
    // Output is code|name, with the name decoded using the platform default charset.
    return getCodeString() + "|" + (getName() == null ? "" : new String(getName()));
  }
}
