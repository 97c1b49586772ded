package com.zallalix.boatbeacon;

public class BearingAndDistance {
    /**
     * distance holds nautical miles, per the parameter name, next to the bearing.
     */
    BearingAndDistance(double bearing, double distanceNm) {
        this.bearing = bearing;
        this.distance = distanceNm;
    }
    public double bearing;
    public double distance;
}
