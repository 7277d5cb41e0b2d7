package com.zalroto.DDServer.RefData;

/**
 * This class represents a list of regions (US based).
 *
 * @see BaseRefs
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class Regions extends BaseRefs {
  /**
   * Storage and lookup come entirely from BaseRefs.
   */
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * Constructor.
   */
  public Regions() {
  }
}
