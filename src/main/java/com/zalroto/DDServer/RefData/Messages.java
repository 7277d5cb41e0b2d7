package com.zalroto.DDServer.RefData;

/**
 * This class represents a list of request messages.
 *
 * @see BaseRefs
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class Messages extends BaseRefs {
  /**
   * All storage and lookup come from BaseRefs. This class only gives message references their own
   * type.
   */
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * Constructor.
   */
  public Messages() {
  }
}
