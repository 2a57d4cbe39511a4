package com.daldaza.rankzone.others;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.daldaza.rankzone.R;

/**
 * Wraps the GPS provider. Construction starts updates with zero minimum time and distance. The
 * listener discards the fix and removes its updates; registering it only runs the provider until
 * the next fix, so getLastLocation can return one. An owner that goes away before a fix calls
 * removeUpdates.
 */
public class GpsLocator {
    private LocationManager locationManager;
    private String provider = LocationManager.GPS_PROVIDER;
    private LocationListener locationListener;

    public GpsLocator(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Location permission must already be granted before construction, or this call throws a
        // SecurityException.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
    }

    public Location getLastLocation() {
        // Null until the GPS provider has produced a fix.
        return locationManager.getLastKnownLocation(provider);
    }

    // The modes that run GPS count as enabled: sensors only and high accuracy. A missing setting
    // defaults to sensors only.
    public boolean isLocationEnabled(Context context) {
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        return mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    public void requestUpdates() {
        // Registering the same listener again replaces its earlier request rather than adding a
        // second one.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
    }

    public void removeUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    public void promptLocationSettings(Context context) {
        if (!isLocationEnabled(context)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Toast.makeText(context, R.string.gps_off, Toast.LENGTH_LONG).show();
        }
    }
}
