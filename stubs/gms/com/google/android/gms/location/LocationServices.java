// Stand-in for Google Play services (not served by this project's registries): the fused
// location is the newest last-known location of the device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        /**
         * Takes the newest fix by time across all providers rather than a fused estimate.
         */
        public Location getLastLocation(GoogleApiClient client) {
            final LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (final String provider : manager.getAllProviders()) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }
    }
}
