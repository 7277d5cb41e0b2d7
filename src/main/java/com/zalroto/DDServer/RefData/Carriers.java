/*
 * Carrier reference list with no members of its own; entries go in through the inherited add, by
 * code and name bytes.
 */
package com.zalroto.DDServer.RefData;

public class Carriers extends SimpleBaseRefs {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
}
