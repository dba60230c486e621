// Stand-in for the location helper: listens to the framework LocationManager and keeps the last fix.
package com.insigmainc.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class GetLocationUtils {

    private static final String TAG = "GetLocationUtils";
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 0;

    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    private static Location lastLocation;

    private Activity activity;
    private final LocationCallback callback;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            if (callback != null) {
                callback.onLocationChanged(location);
            }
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

    public GetLocationUtils(Activity activity, LocationCallback callback, boolean option1, boolean option2, boolean option3) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void LocationUpdateRequest() {
        if (locationManager == null) {
            return;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission for " + provider, e);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        activity = null;
    }

    public static String getLatitudeText(Context context) {
        return lastLocation == null ? "0.0" : String.valueOf(lastLocation.getLatitude());
    }

    public static String getLongitudeText(Context context) {
        return lastLocation == null ? "0.0" : String.valueOf(lastLocation.getLongitude());
    }
}
