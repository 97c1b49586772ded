package com.zallalix.boatbeacon;

public class CPA { // Closest Point of Approach
    /**
     * Stores distance, time and angle exactly as passed, with no conversion.
     */
    CPA(double distance, long time, double angle){
        this.d = distance;
        this.t = time;
        this.a = angle;
    }
    public double d; // distance
    public long t; // time
    public double a; // angle
}
