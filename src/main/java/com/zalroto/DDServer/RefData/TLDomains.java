package com.zalroto.DDServer.RefData;

/**
 * This class represents a list of TLD references (top level domain).
 *
 * @see SimpleBaseRefs
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class TLDomains extends SimpleBaseRefs {
  /**
   * Storage, lookup and dump come from SimpleBaseRefs, keyed directly by code.
   */
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * Constructor.
   */
  public TLDomains() {
  }
}
