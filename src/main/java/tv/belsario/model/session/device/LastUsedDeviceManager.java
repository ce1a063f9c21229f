/*
 * Remembers, in BelsarioStorage under one key, a JSON object that maps a network ID to the last
 * screen device used there, stored as its unique ID and a millisecond timestamp. add overwrites
 * the entry, remove deletes it, and isLastUsedDevice checks a device against it and deletes
 * entries older than five days as it reads them. Each operation first calls updateStorageId to set
 * networkId, which is a single constant, so all networks share one entry.
 */
package tv.belsario.model.session.device;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public class LastUsedDeviceManager {

    private static final String LOG_TAG = "LastUsedDeviceManager";

    private static final String KEY_LAST_USED_DEVICE = "tv.belsario.LastUsedDeviceManager";
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_DEVICE_TIMESTAMP = "timestamp";

    /**
     * 5 × 24 × 60 × 60 = 432,000 seconds; it is multiplied by 1000L before being compared with
     * millisecond differences.
     */
    private static final int MAX_DEVICE_STORE_TIME = 5 * 24 * 60 * 60; // seconds

    /**
     * Set by updateStorageId at the start of each public operation, before being used as the JSON
     * key.
     */
    private String networkId;

    /**
     * A null device or null unique ID is logged and ignored. Otherwise the entry for this network
     * is replaced and stamped with the current time in milliseconds.
     */
    public void add(DeviceInstance deviceInstance) {
        if (null == deviceInstance || null == deviceInstance.mBelsarioUniqueDeviceID) {
            Log.wtf(LOG_TAG, "Got empty device or deviceID");
            return;
        }

        if (!updateStorageId())
            return;

        Logger.v(LOG_TAG, String.format("AddDevice %s %s", networkId, (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));

        try {
            JSONObject lastUsedDevice = new JSONObject();
            lastUsedDevice.put(KEY_DEVICE_ID, deviceInstance.mBelsarioUniqueDeviceID);
            lastUsedDevice.put(KEY_DEVICE_TIMESTAMP, Calendar.getInstance().getTimeInMillis());

            // Read-modify-write of the whole stored object, so entries under other keys are kept.
            JSONObject allDevicesOnAllNetworks = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
            allDevicesOnAllNetworks.put(networkId, lastUsedDevice);

            BelsarioStorage.putJSONObject(KEY_LAST_USED_DEVICE, allDevicesOnAllNetworks);
            Logger.v(LOG_TAG, allDevicesOnAllNetworks.toString());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    public void remove() {
        if (!updateStorageId())
            return;

        Logger.v(LOG_TAG, String.format("RemoveDevice %s", networkId));

        JSONObject allDevicesOnAllNetworks = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
        allDevicesOnAllNetworks.remove(networkId);

        BelsarioStorage.putJSONObject(KEY_LAST_USED_DEVICE, allDevicesOnAllNetworks);

        Logger.v(LOG_TAG, allDevicesOnAllNetworks.toString());
    }

    public boolean isLastUsedDevice(DeviceInstance deviceInstance) {
        if (!updateStorageId())
            return false;

        Logger.v(LOG_TAG, String.format("IsLastUsedDevice %s %s", networkId, (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));

        JSONObject allDevicesOnAllNetworks = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
        if (null == allDevicesOnAllNetworks) {
            return false;
        }

        Logger.v(LOG_TAG, allDevicesOnAllNetworks.toString());

        JSONObject lastUsedDeviceObj = allDevicesOnAllNetworks.optJSONObject(networkId);
        if (null == lastUsedDeviceObj) {
            return false;
        }

        // optLong gives 0 for a missing timestamp, so the elapsed time equals the current epoch
        // milliseconds and the entry is treated as stale and removed.
        long lastUsedTimestamp = lastUsedDeviceObj.optLong(KEY_DEVICE_TIMESTAMP);
        long timeElapsed = Calendar.getInstance().getTimeInMillis() - lastUsedTimestamp;
        // the stored device is too old
        if (timeElapsed > (MAX_DEVICE_STORE_TIME * 1000L)) {
            Logger.v(LOG_TAG, String.format(Locale.US, "Deleting stale last used device (%d) %s %s", timeElapsed, networkId, (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));
            remove();

            return false;
        }
        Logger.v(LOG_TAG, String.format(Locale.US, "Valid last used device (%d) %s %s", timeElapsed, networkId, (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));

        String lastUsedDeviceId = lastUsedDeviceObj.optString(KEY_DEVICE_ID);
        // An empty or missing stored ID never matches, even a device whose ID is empty.
        if (!TextUtils.isEmpty(lastUsedDeviceId) &&
                lastUsedDeviceId.equals(deviceInstance.mBelsarioUniqueDeviceID)) {
            Logger.v(LOG_TAG, String.format("YES: IsLastUsedDevice %s %s", networkId, (null != deviceInstance) ? deviceInstance.mFriendlyName : "null"));

            return true;
        }

        return false;
    }

    /**
     * Always returns true with the same key, so the early returns in callers do not trigger.
     */
    private boolean updateStorageId() {
        // A single storage ID is shared across all networks
        this.networkId = "COMMON_WIFI_BSSID";

        return true;
    }

}
