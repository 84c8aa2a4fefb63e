package lk.letsta.whitelabel.services;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import lk.letsta.whitelabel.network.APIBackend;

/**
 * The one listener MainActivity registers for location fixes and removes on logout. Each fix
 * becomes the position APIBackend sends with new conversations.
 */
public class LocationReportingListener implements LocationListener {
    private static LocationReportingListener instance;

    private LocationReportingListener() {
    }

    public static synchronized LocationReportingListener getInstance() {
        if (instance == null) {
            instance = new LocationReportingListener();
        }
        return instance;
    }

    @Override
    public void onLocationChanged(Location location) {
        APIBackend.doLocationUpdate(location);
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
}
