/*
 * Wraps LocationManager for GPS-only last-fix lookups and update requests, and adds a static
 * great-circle distance between two coordinates. The MissingPermission lint check is suppressed,
 * so callers of the GPS methods must already hold location permission.
 */
package com.valdelix.baselibrary.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationHelper {

    private static final double EARTH_RADIUS = 6378137.0;

    private LocationManager locationManager;

    public LocationHelper(Context context) {
        //获取地理位置管理器
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static double toRadians(double v) {
        return v * Math.PI / 180.0;
    }

    /**
     * Applies the haversine formula with the radius above and returns metres rounded to four
     * decimals; longitude comes first in each pair. For example, (0,0) to (0,1) gives 1° =
     * 0.0174533 rad, and times 6378137 that is about 111319.4908.
     */
    public static double distanceMeters(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lon1) - toRadians(lon2);

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    /**
     * Returns null when the GPS provider has no last known fix.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        //获取last local
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void requestUpdates(LocationListener locationListener) {
        // Requests updates at most every 1000 ms with no minimum distance. This overload delivers
        // callbacks on the calling thread's Looper, so it must be called from a thread that has
        // one. Stop updates with removeUpdates and the same listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    public void removeUpdates(LocationListener locationListener) {
        locationManager.removeUpdates(locationListener);
    }
}
