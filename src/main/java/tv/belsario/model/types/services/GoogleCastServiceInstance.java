/*
 * Wraps one route found by the MediaRouter as a GOOGLECAST service. The RouteInfo constructor
 * pulls the CastDevice out of the route extras and copies its id, address and model fields into
 * the shared ServiceInstance fields. inferDeviceType then classifies the service. It first reads
 * ConfigManager's allowed-device set and JSON config to decide whether to drop the service as
 * BAD_DEVICE because it matches the VIZIO_SMARTCAST filters. Otherwise it chooses SONY_ANDROID_TV
 * or CHROMECAST from the model name. update and getComparisonKey extend the base versions with the
 * route, cast device and port.
 */
package tv.belsario.model.types.services;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

public class GoogleCastServiceInstance extends ServiceInstance {

    public static final String LOG_TAG = GoogleCastServiceInstance.class.getSimpleName();

    /**
     * Both keys are dotted paths that JSONReader resolves against the whole ConfigManager JSON:
     * the first is a boolean switch, the second an array of filter objects with property and
     * matcher entries.
     */
    private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfVizioSmartcast = "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfVizioSmartcast";
    private static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_vizioSmartcastFilters = "data.items.discoveryModule.scanners.googleCast.vizioSmartcastFilters";

    /**
     * These are null or zero when the instance is built by the no-arg constructor or restored
     * through fromJSONObject; the RouteInfo constructor keeps the route it was given.
     */
    public MediaRouter.RouteInfo mRouteInfo;
    public CastDevice mCastDevice;
    public int mServicePort;

    /**
     * Empty instance with only the service type set; every cast-specific field stays null or zero
     * until update copies another instance in.
     */
    public GoogleCastServiceInstance() {

        mRouteInfo = null;
        mCastDevice = null;
        mServicePort = 0;

        mServiceType = ServiceType.GOOGLECAST;
    }

    public GoogleCastServiceInstance(MediaRouter.RouteInfo routeInfo) {

        mRouteInfo = routeInfo;
        // When this yields null, every device field below keeps its base-class value and only the
        // route and the service type are set.
        mCastDevice = CastDevice.getFromBundle(routeInfo.getExtras());

        mServiceType = ServiceType.GOOGLECAST;

        if (null != mCastDevice) {

            // The cast device id serves as both mBelsarioUniqueID and mDeviceID.
            mBelsarioUniqueID = mCastDevice.getDeviceId();
            String hostAddress = mCastDevice.getInetAddress().getHostAddress();
            Logger.i(LOG_TAG,"hostAddress "+ hostAddress);
            Logger.i(LOG_TAG,"isOnLocalNetwork "+mCastDevice.isOnLocalNetwork());
            Logger.i(LOG_TAG,"hasIPv4Address "+mCastDevice.hasIPv4Address());
            Logger.i(LOG_TAG,"hasIPv6Address "+mCastDevice.hasIPv6Address());
            mInternalIP = TextUtils.isEmpty(hostAddress) ? "0.0.0.0" : hostAddress;
            mDeviceMapId = mInternalIP;
            mIsOnLocalNetwork = mCastDevice.isOnLocalNetwork();
            mHasIPv6 = mCastDevice.hasIPv6Address();

            // Device info is taken directly from the cast device
            mDeviceID = mCastDevice.getDeviceId();
            mDeviceVersion = mCastDevice.getDeviceVersion();
            mFriendlyName = mCastDevice.getFriendlyName();
            mModelName = mCastDevice.getModelName();
            mServicePort = mCastDevice.getServicePort();
        }

    }

    /**
     * Base fields are copied through super.update first, then the three cast fields; the route and
     * device references are assigned, so both instances then point at the same objects.
     */
    public void update(GoogleCastServiceInstance gcsi) {

        super.update(gcsi);

        mRouteInfo = gcsi.mRouteInfo;
        mCastDevice = gcsi.mCastDevice;
        mServicePort = gcsi.mServicePort;
    }

    protected String getComparisonKey() {

        String superKey = super.getComparisonKey();
        // A missing cast device contributes an empty string, so the key becomes the base key
        // followed by a single space.
        String castString = (null == mCastDevice) ? "" : mCastDevice.toString();

        String key = String.format("%s %s", superKey, castString);

        return key;
    }

    @Override
    public DeviceType inferDeviceType() {
        try {
            // check to see if VIZIO_SMARTCAST is in allowedDeviceSet
            // and shouldFilterGooglecastOfVizioSmartcast is true or not in config
            // if so filter out the service for that device
            Set<String> allowedDevices = ConfigManager.getInstance().getAllowedDeviceSet();
            if (null != allowedDevices && allowedDevices.contains(DeviceType.VIZIO_SMARTCAST.mConfigName)) {
                // A missing key defaults to true, so filtering is on unless config turns it off.
                // Example: the allowed set holds VIZIO_SMARTCAST's config name, the flag is absent
                // and the model name matches a filter, so the result is BAD_DEVICE.
                Boolean shouldFilterGooglecastOfVizioSmartcast = JSONReader.getBoolean(ConfigManager.getInstance().getJson(),
                        CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfVizioSmartcast,
                        true);
                if (shouldFilterGooglecastOfVizioSmartcast && isGooglecastServiceOfVizioSmartcastDevice()) {
                    return DeviceType.BAD_DEVICE;
                }
            }
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Config is not active");
            Logger.wtf();
        }

        // if model name contains "bravia", mark it as a Sony Android TV
        if (this.mModelName.toLowerCase().contains("bravia")) {
            return DeviceType.SONY_ANDROID_TV;
        }
        // Every thing else is Google cast
        return DeviceType.CHROMECAST;
    }
    /*
        Checks whether this Googlecast service comes from a Vizio SmartCast device,
        using the configured filters or, by default, the modelName filter
        ^[A-Z][0-9][0-9]([a-z]|[0-9])*?-[A-Z][0-9]$
       output: true if the service instance is identified as Vizio SmartCast
    */
    @VisibleForTesting
    public Boolean isGooglecastServiceOfVizioSmartcastDevice() {
        try {
            JSONObject defaultVizioSmartcastFilter = new JSONObject();

            // With the default pattern, M55a-J8 matches, while M55A-J8 fails because the middle
            // run allows only lowercase letters and digits.
            defaultVizioSmartcastFilter.put("property", "modelName");
            defaultVizioSmartcastFilter.put("matcher", "^[A-Z][0-9][0-9]([a-z]|[0-9])*?-[A-Z][0-9]$");
            JSONArray defaultVizioSmartcastFilters = new JSONArray();
            defaultVizioSmartcastFilters.put(defaultVizioSmartcastFilter);
            // A configured array replaces the default entirely. deserializeFilters turns the array
            // into a string map, and doesServiceMatchFilters tests this instance against that map.
            JSONArray vizioSmartcastFilters = JSONReader.getJSONArray(ConfigManager.getInstance().getJson(),
                    CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_vizioSmartcastFilters,
                    defaultVizioSmartcastFilters);
            Map<String, String> vizioSmartCastFiltersMap = ScreenDeviceConfig.deserializeFilters(vizioSmartcastFilters);
            return AllowedDeviceFilter.doesServiceMatchFilters(this, vizioSmartCastFiltersMap);
        } catch (JSONException e) {
            Logger.e(LOG_TAG,"JSON array while checking googlecast of vizio smartcast");
            Logger.wtf();
        }
        return false;
    }

    /*****************************************************
     *
     * Debugging
     *
     *****************************************************/


    protected void fromJSONObject(JSONObject jo) {

        // Only base fields come back from jo; the route, cast device and port are not read from it
        // and are reset to null and zero.
        super.fromJSONObject(jo);

        try {

            // Set defaults
            mRouteInfo = null;
            mCastDevice = null;
            mServicePort = 0;

        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }

    }

    /**
     * Appends the cast device text, IP and port to the base description and ends with a dashed
     * separator line.
     */
    public String toLongString() {

        String basicInfo = super.toLongString();

        StringBuilder builder = new StringBuilder();
        builder.append(basicInfo)
                .append("\n[CastDevice     ] ").append(null == mCastDevice ? "" : mCastDevice.toString())
                .append("\n[IP Address     ] ").append(mInternalIP)
                .append("\n[Service Port   ] ").append(mServicePort)
                .append("\n-----------------");

        return builder.toString();
    }



}
