/*
 * Keeps the device's latest location in static state, fed from two sources: listener updates from
 * the GPS and network providers, and a scan of the last known fixes that keeps the most accurate
 * one. getLocation calls requestPermission. When every requested permission is granted, that calls
 * startLocationUpdates, and only if it returns true does getLocation hand over lastLocation,
 * refreshing it first if it is still null. Both public entry points store the activity before
 * anything else, because the settings dialog needs it.
 */
package game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import game.base.MyApplication;

import in.brarolia.debug.R;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {
    /**
     * Written by the listener on the main looper and by findBestLastLocation. It stays null until
     * some provider has a fix.
     */
    private static Location lastLocation;
    private static Activity activity;
    private final static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every update replaces the stored fix, whatever its accuracy.
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // A provider that has just been enabled may already have a last known fix, so a fresh
            // scan runs.
            refreshLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public interface PermissionCallback {
        /**
         * never is passed through unchanged from the permission helper's denial callback.
         */
        public void onPermissionResult(boolean never);

        public void onGranted();
    }

    static void refreshLocation() {
        findBestLastLocation();
    }

    public static void requestPermission(Activity activity, PermissionCallback callback) {
        LocationHelper.activity = activity;
        List<String> permList = new ArrayList<String>();
        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        permission.PermissionHelper.with(LocationHelper.activity).permissions(permList).request(new permission.PermissionResultListener() {
            @Override
            public void onDenied(List<String> denied, boolean never) {
                callback.onPermissionResult(never);
            }

            @Override
            public void onGranted(List<String> granted, boolean allGranted) {
                // If only some permissions are granted, neither callback method is called.
                if (allGranted) {
                    if (startLocationUpdates()) {
                        callback.onGranted();
                    }
                }
            }
        });
    }

    /**
     * Returns true only when both providers exist and are enabled. When it returns false, the
     * caller's onGranted is skipped.
     */
    private static boolean startLocationUpdates() {
        LocationManager locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            showLocationSettingsDialog();
            return false;
        }

        List<String> providers = locationManager.getAllProviders(); // gps and network provider
        int count = 0;
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                count = count + 1;
            }
        }
        // A device that lacks either provider gets false here, with no dialog and no update
        // request.
        if (count != 2) {
            return false;
        }
        boolean locationServiceActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The dialog is shown, but updates are still requested below, so they start once the user
        // enables the providers.
        if (locationServiceActive == false) {
            showLocationSettingsDialog();
        }
        // Updates come at most every 2000 ms or after 8 m of movement, and they are delivered on
        // the main looper.
        if (ContextCompat.checkSelfPermission(MyApplication.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 8, locationListener, Looper.getMainLooper());
        }
        if (ContextCompat.checkSelfPermission(MyApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 8, locationListener, Looper.getMainLooper());
        }

        return locationServiceActive;
    }

    /**
     * Unregisters the listener from both providers. The game activity calls this when it is
     * destroyed.
     */
    static void stopLocationUpdates() {
        LocationManager locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Keeps the fix with the smallest getAccuracy radius among enabled providers. For example, a
     * network fix of 40 m and a GPS fix of 10 m yields the GPS fix.
     */
    private static void findBestLastLocation() {
        LocationManager locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        Location bestLocation = null;
        List<String> matchingProviders = locationManager.getProviders(true);
        for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }
        // Assigned even when no provider has a fix, which can clear an earlier value to null.
        lastLocation = bestLocation;
    }

    public interface LocationCallback {
        public void onPermissionResult(boolean never);

        public void onLocationReady(Location location);
    }

    public static void getLocation(Activity activity, LocationCallback callback) {
        LocationHelper.activity = activity;
        requestPermission(activity, new PermissionCallback() {
            @Override
            public void onPermissionResult(boolean never) {
                callback.onPermissionResult(never);
            }

            @Override
            public void onGranted() {
                // Falls back to the last known fixes only when the listener has not yet delivered
                // one. The value passed on may still be null.
                if (lastLocation == null) {
                    refreshLocation();
                }
                callback.onLocationReady(lastLocation);
            }
        });
    }

    /**
     * Posted to the UI thread because startLocationUpdates can run from the permission callback.
     * The dialog cannot be dismissed by tapping outside, so the user must pick a button.
     */
    private static void showLocationSettingsDialog() {
        activity.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.rationale_location_provider))
                        .setPositiveButton(activity.getString(R.string.sure), (dialog, id) -> {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system location settings, with request code 6204 for the
                            // result.
                            activity.startActivityForResult(intent, 6204);
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .setCancelable(false)
                        .show();
            }
        }));
    }
}
