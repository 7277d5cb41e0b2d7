/*
 * Continent entry with only a code, name and abbreviation; built without a parent, so its toString
 * starts with its own code.
 */
package com.zalroto.DDServer.RefData;

public class Continent extends BaseRef {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public Continent(int code, String name, String abbrev) {
        super(code, name, abbrev);
    }
}
