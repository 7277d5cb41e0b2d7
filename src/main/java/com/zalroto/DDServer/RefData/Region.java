package com.zalroto.DDServer.RefData;

/**
 * This class represents a region of the US (i.e. States related).
 *
 * @see BaseRefs
 * @see BaseRef
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class Region extends BaseRef {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * Constructor.
   * 
   * @param code The region code value.
   * @param name The region name.
   * @param abbrev The region abbreviation.
   */
  public Region(int code, String name, String abbrev) {
    // Only code, name and abbreviation are stored; no parent is set.
    super(code, name, abbrev);
  }
}
