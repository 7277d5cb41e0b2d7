/*
 * Builds a Continent from one record, with field 0 parsed as the integer code and fields 1 and 2
 * as name and abbreviation. It adds the entry to Continents at the slot for that code. A
 * non-numeric code throws NumberFormatException before anything is added.
 */
package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

class ContinentLoader extends StreamLoader {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public ContinentLoader(InputStream is, Continents continents) {
        super(is);
        m_continents = continents;
        m_name = "ContinentLoader";
    }

    protected void add(Vector fields) throws ZalrotoException {
        int code = Integer.parseInt((String) fields.get(CODE));
        m_continents.add(new Continent(code,
                (String) fields.get(NAME), (String) fields.get(ABBREV)));
    }


    Continents m_continents;

    // field indices
    private static final int CODE = 0;
    private static final int NAME = 1;
    private static final int ABBREV = 2;
}
