package com.zalroto.DDServer.RefData;

/**
 * This class represents a list of ZIP references.
 *
 * @see SimpleBaseRefs
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class ZIPCodes extends SimpleBaseRefs {
  /**
   * Storage, lookup and dump come from SimpleBaseRefs, keyed by ZIP id.
   */
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
}
