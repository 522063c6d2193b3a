package com.lorrazo.maps.nmap;

/**
 * A point on the map: x is the longitude and y the latitude, both in degrees.
 */
public class NmapGeoPoint {
    private double x;
    private double y;

    public NmapGeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Longitude in degrees. */
    public double getX() {
        return x;
    }

    /** Latitude in degrees. */
    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
