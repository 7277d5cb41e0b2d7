/*
 * Stores each city as a child of its state entry, found through States by country and state code.
 * It also mirrors each city's latitude and longitude into a LatLonRefData index, which
 * getLatLongData queries for proximity. dump walks countries, then states, then each state's
 * cities, so the output follows the code tree.
 */
package com.zalroto.DDServer.RefData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

class Cities {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public Cities(States states) {
        m_states = states;
        initializeLatLonRef();
    }

    public void initializeLatLonRef(){
        m_latLonData = new LatLonRefData();
    }

    /**
     * The state must already be loaded, and the city needs latitude and longitude set. setParent
     * links the city upward before it joins the state's children. The coordinates are then
     * registered under the country, state and city codes.
     */
    public void add(int countryCode, int stateCode, City city) {
        BaseRef state = m_states.get(countryCode, stateCode);
        city.setParent(state);
        state.getChildren().add(city);
        m_latLonData.add(new String(city.getLatitude()), new String(city.getLongitude()), countryCode, stateCode, city.getCode());
    }
    
    /**
     * Passes the centre point and the deltas unchanged to the index, which decides what counts as
     * near.
     */
    public Vector getLatLongData(double latitude, double latDelta, double longitude, double longDelta){   	
    	return m_latLonData.getProximityLatLons(latitude, latDelta, longitude, longDelta);    
    }
    
    /**
     * Three-level lookup: the state by country and state code, then the city slot in that state's
     * children. An unfilled slot within range returns null.
     */
    public BaseRef get(int countryCode, int stateCode, int cityCode) {
        return m_states.get(countryCode, stateCode).getChildren().get(cityCode);
    }


    public void dump(OutputStream os) throws IOException {
        Iterator countries = m_states.getCountries().iterator();
        while (countries.hasNext()) {
            BaseRef country = (BaseRef) countries.next();
            if (country != null) {
                Iterator states = country.getChildren().iterator();
                while (states.hasNext()) {
                    BaseRef state = (BaseRef) states.next();
                    if (state != null) {
                        state.getChildren().dump(os);
                    }
                }
            }
        }
    }

    States m_states;
    LatLonRefData m_latLonData;
}
