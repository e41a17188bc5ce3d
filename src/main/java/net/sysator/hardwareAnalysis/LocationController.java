/*
 * Holds a GPS position for callers that poll it. The constructor zeroes the coordinates and gets
 * the LocationManager. loadLocation fills the coordinates from the last known GPS fix, or, if
 * there is none, registers a listener that overwrites them on each update. The getters read the
 * fields, so both return 0.0 until a fix arrives. The class also reports whether the GPS provider
 * is enabled and can open the system location settings.
 */
package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import org.qtproject.qt5.android.QtNative;

public class LocationController {

    /**
     * These fields are written only through setCoordinates, either directly from loadLocation or
     * later from the listener callback.
     */
    public double longitude;
    public double latitude;
    private LocationManager locationManager;

    public LocationController() {
        longitude = 0.0;
        latitude = 0.0;
        locationManager = (LocationManager) QtNative.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** script sets longitude and latitude to the given values.*/
    private void setCoordinates(double longitudeValue, double latitudeValue) {
        longitude = longitudeValue;
        latitude = latitudeValue;
    }

    /** script loads coordinates. Uses the last known gps location, if available, or listens to gps.*/
    public void loadLocation() {

        // Returns null when no GPS fix is cached, which sends control to the listener branch.
        Location lastLocation =
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (lastLocation != null) {
            setCoordinates(lastLocation.getLongitude(), lastLocation.getLatitude());
        }
        else {
            // Only onLocationChanged does any work; provider and status changes are ignored.
            final LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        setCoordinates(location.getLongitude(), location.getLatitude());
                    }
                    @Override
                    public void onProviderEnabled(String provider) {

                    }
                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }
            };

            // requestLocationUpdates without a Looper argument needs a calling thread that has a
            // Looper; the UI thread has one, the caller's thread may not.
            QtNative.activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Updates come at most every 10000 ms and only after a move of at least 20 m.
                    locationManager.requestLocationUpdates(
                           LocationManager.GPS_PROVIDER,
                            10000,
                            20,
                            locationListener);
                }
            });
        }
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /** script returns true if location access enabled, false otherwise.*/
    public boolean isLocationAccessEnabled() {
        // Only the GPS provider is checked; network-based location being on does not make this
        // true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** script opens location-settings.*/
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        QtNative.getContext().startActivity(intent);
    }



}
