/*
 * Handles location updates: each fix is stored as GlobalParam's last coordinate and then starts
 * NewFenceTool's fence data refresh. compDist gives the haversine distance in metres on a sphere
 * of radius 6371 km.
 */
package com.alnora.gsjyg.service;

import android.location.Location;
import android.location.LocationListener;

import com.alnora.gsjyg.floatwindow.NewFenceTool;

/**
 * Takes GPS fixes: each goes to GlobalParam and starts a fence refresh.
 */
public class LocalLocationService implements LocationListener {
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Great-circle distance in metres.
     */
    public static double compDist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Capping a at 1 keeps asin defined when rounding lifts it just past 1. For example, a
        // step of 0.001° in latitude gives about 111 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    @Override
    public void onLocationChanged(Location location) {
        GlobalParam.getInstance().setLastLocation(new GeoCoordinate(location.getLatitude(), location.getLongitude()));
        NewFenceTool.getInstance().startFenceDataRefresh("onLocationChanged");
    }
}
