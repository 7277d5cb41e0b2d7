package com.zalroto.DDServer.RefData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * LatLonRefData stores a vector of LatLonToCity objects.
 * Used by location service to quickly obtain all lat/lon
 * information relevant to a user's location request.
 *
 */

public class LatLonRefData 
{
    /**
     * A vector of lat/lon data objects.
     */
    private Vector mLatLonData = new Vector();

    /**
     * Returns a vector of LatLonToCity objects whose latitudes and longitudes fall in within
     * the provided ranges.
     * @param pLatitude Basis latitude.
     * @param pLatitudeRange Latitude range. +/- latitude from basis.
     * @param pLongitude Basis longitude.
     * @param pLongitudeRange Longitude range. +/- longitude from basis.
     * @return Vector containing LatLonToCity objects.
     */
    public Vector getProximityLatLons(double pLatitude, 
                                      double pLatitudeRange, 
                                      double pLongitude, 
                                      double pLongitudeRange)
    {
        // Checks every stored record on each call. Matches come back in insertion order, and the
        // result is an empty vector when nothing matches.
        Vector result = new Vector();

        /*
         * Iterate through all stored data records
         */
        Enumeration elems = mLatLonData.elements();
        // This method takes (lat, latRange, lon, lonRange), but isLatLonWithinRange takes (lat,
        // lon, latRange, lonRange). The arguments below are reordered to match it. Both bounds are
        // inclusive.
        while(elems.hasMoreElements())
        {
            /*
             * Get the next lat/lon data
             */
            LatLonToCity latLon = (LatLonToCity)elems.nextElement();

            /*
             * Is this one inside the specified range?  
             */
            if(latLon.isLatLonWithinRange(pLatitude, 
                                        pLongitude, 
                                        pLatitudeRange, 
                                        pLongitudeRange) == true)
            {
                /*
                 * It's within range, add it to the result vector
                 */
                result.add(latLon);
            }

        }

        /**
         * Return vector
         */
        return result;
    }

    /**
     * Creates lat/lon data record and stores it in the vector.
     * @param pLatitude Latitude
     * @param pLongitude Longitude
     * @param pCountryCode Numeric country code
     * @param pStateCode Numeric state code
     * @param pCityCode Numeric city code
     */
    public void add( String pLatitude, 
                     String pLongitude, 
                     int pCountryCode, 
                     int pStateCode, 
                     int pCityCode )
    {
        // Both strings are parsed before anything is stored. A malformed value throws
        // NumberFormatException, a null throws NullPointerException, and no record is added.
        double lat = Double.parseDouble(pLatitude);
        double lon = Double.parseDouble(pLongitude);

        LatLonToCity latLon =
            new LatLonToCity( lat, 
                              lon,
                              pCountryCode,
                              pStateCode,
                              pCityCode);
        
        // Duplicates are not detected, so the same point added twice is returned twice by
        // getProximityLatLons.
        mLatLonData.add(latLon);
    }
}
