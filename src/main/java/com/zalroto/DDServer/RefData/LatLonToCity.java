package com.zalroto.DDServer.RefData;

/**
 * Ties one point to its country, state and city codes. The fields are private and only the
 * constructor sets them.
 */
public class LatLonToCity
{
    /*
     * Class data
     */
    private double mLat;
    private double mLon;
    private int mCityCode;
    private int mStateCode;
    private int mCountryCode;

    /**
     * Constructor
     * @param pLatitude Latitude
     * @param pLongitude Longitude
     * @param pCountryCode Numeric country code
     * @param pStateCode Numeric state code
     * @param pCityCode Numeric city code
     */
    public LatLonToCity( double pLatitude,
                         double pLongitude,
                         int pCountryCode,
                         int pStateCode,
                         int pCityCode)
    {
        // Values are stored as given, with no check on latitude or longitude range.
        mLat = pLatitude;
        mLon = pLongitude;
        mCountryCode = pCountryCode;
        mStateCode = pStateCode;
        mCityCode = pCityCode;
    }

    /**
     * Is the input latitude and longitude within the proximity range of this
     * objects lat lon?
     * @param lat Latitude
     * @param lon Longitude
     * @param latRange Latitude proximity range
     * @param lonRange Longitude proximity range
     */
    public boolean isLatLonWithinRange(double lat, 
                                       double lon, 
                                       double latRange,
                                       double lonRange)
    {
        /*
         * Is the input lat within lat +/- latRange?
         */
        if(lat >= (mLat - latRange) && 
           lat <= (mLat + latRange))
        {
            /*
             * Is the input lon within the lon +/- lonRange
             */
            if(lon >= (mLon - lonRange) &&
               lon <= (mLon + lonRange))
            {
                // Both windows are inclusive: stored lat 40.0 with latRange 0.5 accepts 39.5 through
                // 40.5. Longitude is compared as plain numbers and does not wrap at 180, so stored
                // 179.8 with lonRange 0.5 does not accept -179.9. A negative range never matches.
                return true;
            }
            
            else
            {
                return false;
            }
        }
        
        // Reached when the latitude is outside its window; longitude is not checked then.
        return false;
    }

    /**
     * Returns city code
     */
    public int getCityCode()
    {
        return mCityCode;
    }

    /**
     * Returns state code
     */
    public int getStateCode()
    {
        return mStateCode;
    }

    /**
     * Returns country code
     */
    public int getCountryCode()
    {
        return mCountryCode;
    }

    /**
     * Returns latitude
     */
    public double getLatitude()
    {
        return mLat;
    }

    /**
     * Returns longitude
     */
    public double getLongitude()
    {
        return mLon;
    }

    /**
     * Converts info to string for printing
     * @return Returns pretty printed info
     */
    @Override
    public String toString()
    {
        // Debug format: Lat: [40.0] Lon: [-74.0] CityCode: [..] StateCode: [..] CountryCode: [..].
        StringBuffer buf = new StringBuffer();

        buf.append("Lat: [");
        buf.append(mLat);
        buf.append("] Lon: [");
        buf.append(mLon);
        buf.append("] CityCode: [");
        buf.append(mCityCode);
        buf.append("] StateCode: [");
        buf.append(mStateCode);
        buf.append("] CountryCode: [");
        buf.append(mCountryCode);
        buf.append("]");

        return(buf.toString());
    }
}
