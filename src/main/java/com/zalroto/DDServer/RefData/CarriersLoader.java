/*
 * add turns one record's fields into a carrier entry. Field 0 is parsed as the integer code and
 * field 1 is stored as the name's bytes. A non-numeric code makes Integer.parseInt throw
 * NumberFormatException before anything is added.
 */
package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

public class CarriersLoader extends StreamLoader {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
	
    public CarriersLoader(InputStream is, Carriers carriers) {
        super(is);
        m_carriers = carriers;
        m_name = "CarriersLoader";
    }

    public void add(Vector fields) throws ZalrotoException {
        int code = Integer.parseInt((String) fields.get(CODE));
        m_carriers.add(code, ((String) fields.get(NAME)).getBytes());
    }


    private Carriers m_carriers;

    // field indices
    private static final int CODE = 0;
    private static final int NAME = 1;
}
