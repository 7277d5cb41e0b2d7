/*
 * Code-indexed collection of country entries, with all behaviour inherited from BaseRefs.
 */
package com.zalroto.DDServer.RefData;

public class Countries extends BaseRefs {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

}
