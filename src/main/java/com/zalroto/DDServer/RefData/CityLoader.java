/*
 * Converts one record's fields into a City and hands it to Cities along with its country and state
 * codes. The first three fields are parsed as integers. Fields 3 to 10 are passed as strings in
 * this order: name, abbreviation, latitude, longitude, time zone, mcity code, mstate code and
 * mdistance.
 */
package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.InputStream;
import java.util.Vector;

class CityLoader extends StreamLoader {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public CityLoader(InputStream is, Cities cities) {
        super(is);
        m_cities = cities;
        m_name = "CityLoader";
    }

    /**
     * All three codes are parsed before the City is built, so a non-numeric code throws
     * NumberFormatException and nothing is added. The record's state must already be loaded for
     * Cities.add to find it.
     */
    protected void add(Vector fields) throws ZalrotoException {
        int countryCode = Integer.parseInt((String) fields.get(COUNTRY_CODE));
        int stateCode = Integer.parseInt((String) fields.get(STATE_CODE));
        int code = Integer.parseInt((String) fields.get(CODE));
        m_cities.add(countryCode, stateCode, new City(code,
                (String) fields.get(NAME), (String) fields.get(ABBREV),
                (String) fields.get(LATITUDE), (String) fields.get(LONGITUDE),
                (String) fields.get(TIME_ZONE), (String) fields.get(MCITY_CODE),
                (String) fields.get(MSTATE_CODE), (String) fields.get(MDISTANCE)));
    }


    Cities m_cities;

    // field indices
    private static final int COUNTRY_CODE = 0;
    private static final int STATE_CODE = 1;
    private static final int CODE = 2;
    private static final int NAME = 3;
    private static final int ABBREV = 4;
    private static final int LATITUDE = 5;
    private static final int LONGITUDE = 6;
    private static final int TIME_ZONE = 7;
    private static final int MCITY_CODE = 8;
    private static final int MSTATE_CODE = 9;
    private static final int MDISTANCE = 10;
}
