/*
 * Reads the device's last known location from the network provider and then from GPS, storing the
 * Location and its coordinates in fields. getLatitude and getLongitude each run a fresh lookup
 * before returning the stored value. Coordinates persist from earlier calls whenever a later
 * lookup finds no fix.
 */
package tv.belsario.metrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import tv.belsario.utils.Logger;

public class GeoProvider {
    public static final String LOG_TAG = "GeoProvider";

    private Context mContext;
    private LocationManager mLocationManager;
    /**
     * Both coordinates stay at 0.0 until a non-null fix is read, and they keep their last read
     * values when later lookups return nothing.
     */
    private double mLatitude, mLongitude;
    private Location mLocation;

    public GeoProvider(Context ctx) {
        mContext = ctx;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        try {
            if (hasPermissionForLocation()) {

                boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(isNetworkEnabled) {
                    Logger.d(LOG_TAG, "Cellular network location provider enabled");
                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (mLocation != null) {
                        mLatitude = mLocation.getLatitude();
                        mLongitude = mLocation.getLongitude();
                        Logger.i(LOG_TAG, String.format("Network Location: Lat = %s Long = %s",
                                String.valueOf(mLatitude),
                                String.valueOf(mLongitude)));
                    }
                } else {
                    Logger.w(LOG_TAG, "Cellular network location provider not available");
                }

                // GPS is queried after the network provider, so when both have a fix the GPS
                // coordinates overwrite the network ones. A null GPS result still replaces
                // mLocation, so the returned Location can be null while the coordinate fields hold
                // the network values.
                boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(isGPSEnabled) {
                    Logger.d(LOG_TAG, "GPS provider enabled");
                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (mLocation != null) {
                        mLatitude = mLocation.getLatitude();
                        mLongitude = mLocation.getLongitude();
                        Logger.i(LOG_TAG, String.format("GPS Location: Lat = %s Long = %s",
                                String.valueOf(mLatitude),
                                String.valueOf(mLongitude)));
                    }
                } else {
                    Logger.w(LOG_TAG, "GPS provider not available");
                }
            } else {
                Logger.w(LOG_TAG, "Permission is not granted to acquire geolocation");
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
        return mLocation;

    }

    public boolean hasPermissionForLocation() {
        boolean hasAccessToCoarseLocation = (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean hasAccessToFineLocation = (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // Either permission is enough for getLocation to query both providers.
        return hasAccessToCoarseLocation || hasAccessToFineLocation;
    }

    /**
     * Each call repeats the full lookup, so reading latitude and then longitude does two lookups,
     * and the pair may come from different fixes.
     */
    public double getLatitude() {
        getLocation();
        return mLatitude;
    }

    public double getLongitude() {
        getLocation();
        return mLongitude;
    }
}
