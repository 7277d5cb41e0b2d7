/*
 * Builds a Connection from one record, with field 0 parsed as the integer code, field 1 as the
 * type and field 2 as the line speed. It then adds the entry to Connections, where it takes the
 * slot numbered by its code and replaces any entry already there.
 */
package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

class ConnectionLoader extends StreamLoader {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public ConnectionLoader(InputStream is, Connections connections) {
        super(is);
        m_connections = connections;
        m_name = "ConnectionLoader";
    }

    protected void add(Vector fields) throws ZalrotoException {
        int code = Integer.parseInt((String) fields.get(CODE));
        m_connections.add(new Connection(code,
                (String) fields.get(TYPE), (String) fields.get(LINE_SPEED)));
    }

    Connections m_connections;

    // field indices
    private static final int CODE = 0;
    private static final int TYPE = 1;
    private static final int LINE_SPEED = 2;
}
