package com.elralor.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens for a location update from the enabled providers and passes the first one found
 * to the callback.
 */

final class LocationFinder {

    /**
     * Fetched on the first start call that gets past the permission check, then reused by later
     * calls.
     */
    LocationManager locationManager;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    LocationCallback listener;

    /**
     * Called when location data is found.
     */
    interface LocationCallback {
        /**
         * Called when a location has been found.
         *
         * @param location
         *      the location that was found
         * @param accuracy
         *      2 when it came from the gps listener, 1 when it came from the network listener
         */
        void onLocation(Location location, int accuracy);
    }

    /**
     * The first gps fix is reported with accuracy 2. Both listeners are then removed so no further
     * fixes arrive. Exceptions here are logged, not thrown.
     */
    private LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try {
                listener.onLocation(location, 2);
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(networkListener);
            } catch (Exception e) {
                Logger.logWarning("Error occurred while removing location updates: " + e.getMessage());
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

    /**
     * The first network fix is reported with accuracy 1, then both listeners are removed.
     */
    private LocationListener networkListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocation(location, 1);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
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

    /**
     * Starts requesting location updates from the enabled providers.
     *
     * @param context
     *      Necessary to access Location Providers
     * @param callback
     *      called back when a location has been found
     * @return
     *      true if updates were requested from at least one provider
     */
    public final boolean startLocationUpdates(Context context, LocationCallback callback) {
        try {
            boolean gps = context.getPackageManager().checkPermission(decode(stringTable[5], stringTable[27], stringTable[27] | '.'), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean network = context.getPackageManager().checkPermission(decode(stringTable[5], stringTable[10], -stringTable[25]), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            // Without either permission no updates can be requested
            if (!gps && !network) {
                Logger.logWarning(decode(31, stringTable[0], stringTable[27]));
                return false;
            }
            // The callback is replaced before any provider check, so it changes even when this
            // call later returns false.
            listener = callback;
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(decode(stringTable[10], 33, 132));
            }
            if (gps) {
                try {
                    // Failures from isProviderEnabled are ignored and leave the flag as it was.
                    gpsEnabled = locationManager.isProviderEnabled(decode(stringTable[54], seed & 0x77, 48));
                } catch (Exception e) { }
            }
            if (gps || network) {
                try {
                    networkEnabled = locationManager.isProviderEnabled(decode(stringTable[27], stringTable[27] | '\"', stringTable[55]));
                } catch (Exception e) { }
            }
            // Both flags are fields and are never reset to false, so a later call keeps any true
            // value from an earlier call.
            if (!gpsEnabled && !networkEnabled) {
                return false;
            } else {
                // A minTime and minDistance of 0 ask for every update. The listeners stop updates
                // themselves after the first fix.
                if (gpsEnabled)
                    locationManager.requestLocationUpdates(decode(stringTable[54], seed & 0x77, 48), 0, 0, gpsListener);
                if (networkEnabled)
                    locationManager.requestLocationUpdates(decode(stringTable[27], stringTable[27] | '\"', stringTable[55]), 0, 0, networkListener);
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a missing location service, is logged and ends with false.
            Logger.logWarning(decode(41, stringTable[0], stringTable[0] | '|') + e.getMessage());
        }
        return false;
    }

    /**
     * Removes both listeners, for a caller that stops waiting before a fix arrives.
     */
    public final void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
        }
    }

    // Builds a string from a start value plus running deltas taken from the table.
    private static String decode(int valueBase, int lengthBase, int indexBase) {
        // The output is 41 - lengthBase bytes long, reading the table from index 136 - indexBase.
        // The first byte is 110 - valueBase, and each later byte is the previous one minus the
        // table entry plus 1. For example, 70 followed by a delta of 3 gives 68.
        int length = 41 - lengthBase;
        int index = 136 - indexBase;
        int value = 110 - valueBase;
        byte[] table = LocationFinder.stringTable;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        if (table == null) {
            pos = -1;
            index++;
            value = -last + value + 1;
        } else {
            pos = -1;
        }
        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                // With hibyte 0, every char equals its byte read as unsigned.
                return new String(out, 0).intern();
            }
            byte delta = table[index];
            index++;
            value = -delta + value + 1;
        }
    }

    private static final byte stringTable[] =  {
    1, 8, -96, -36, -2, 13, 3, -18, 12, -5, 
    2, -44, 1, 4, -2, 83, -78, 13, 1, -17, 
    4, 1, 14, 2, 69, -86, 16, 0, -2, 8, 
    70, -69, 2, -14, 18, -4, 0, -4, 8, 72, 
    -75, -2, 13, 3, -18, 12, -5, 2, 53, 27, 
    -12, 11, -13, 4, 7, 6, 55, -65, 12, -12, 
    6, 5, -9, 1, 11, -5, 2, 65, -18, -1, 
    1, -1, -13, 1, -11, 26, -2, -4, 10, -25, 
    20, -2, 13, 3, -18, 12, -5, 2, -8, -2, 
    -12, 11, -13, 4, 7, 6, 55, -65, 12, -12, 
    6, 5, -9, 1, 11, -5, 2, 65, -18, -1, 
    1, -1, -13, 1, -11, 29, -11, 15, -16, 0, 
    15, -25, 20, -2, 13, 3, -18, 12, -5, 2, 
    10, -14, -2, 9, -2, 8, -32, -3, 12, -5, 
    2, 14, -10, 77, -75, -2, 13, 3, -18, 12, 
    -5, 2, 79, -79, 12, -12, 6, 5, -9, 1, 
    11, -5, 2, -4, 84, -77, 0, -4, 85, -69, 
    -8, -5, 8, 11, 55,};
    private static int seed = 174;
}
