package com.zallalix.boatbeacon;

public class BearingAndDistance {
    /**
     * distance holds metres, next to the bearing.
     */
    BearingAndDistance(double bearing, double distanceMetres) {
        this.bearing = bearing;
        this.distance = distanceMetres;
    }
    public double bearing;
    public double distance;
}
