/*
 * Persists SDK values in one private SharedPreferences file through static methods that share a
 * lazily created preferences instance and a single editor. Every public method first calls
 * instantiate(), then either reads with a fixed default or writes and commits synchronously.
 * Generic typed accessors sit beside fixed-key settings, per-service credential keys built by
 * appending a service ID to a prefix, and per-BSSID service lists stored as a count key plus
 * indexed details and type keys. clearDevicesAndServices deletes those lists by a prefix scan, and
 * the log helpers print a table row for each service as it is read or written.
 */
package tv.belsario.model.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.cache.GuidUrlModel;
import tv.belsario.utils.Logger;

/**
 * Persistent Store for Belsario values
 */
public class BelsarioStorage {

    private static final String LOG_TAG = BelsarioStorage.class.getSimpleName();

    /**
     * Both are created together by instantiate() and then shared by every method. They stay null
     * until an application context is available, and because the editor is reused, each commit
     * also writes anything else pending on it.
     */
    private static SharedPreferences mSharedPref = null;
    private static SharedPreferences.Editor mEditor = null;

    private static final String KEY_SHOW_WALK_THROUGH = "key_show_walk_through";
    private static final String KEY_PREV_CONFIG_STATUS = "key_prev_config_status";
    private static final String KEY_DEVICE_SELECTION_TIME = "key_device_selection_time";
    private static final String KEY_SMART_PLAY_COUNT = "key_smart_play_count";
    /**
     * The BSSID is appended to each prefix, and the details and types keys add "_" plus a
     * zero-based index. So BSSID "ab" with index 12 gives "..._ab_12", while BSSID "ab1" with
     * index 2 gives "..._ab1_2", and the two never collide.
     */
    private static final String KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX = "v1_key_bssid_saved_service_details_prefix_";
    private static final String KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX = "v1_key_bssid_saved_service_types_prefix_";
    private static final String KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX = "v1_key_bssid_saved_service_count_prefix_";

    /**
     * An SDK version string is appended to this prefix, and the key's presence, not its value,
     * marks the check as done for that version.
     */
    private static final String KEY_UPDATE_CHECK_PERFORMED = "key_belsario_update_check_performed_";

    // initialize the shared preference instance
    private static void instantiate() {
        // The class lock makes concurrent first calls create the preferences only once; later
        // calls find both fields set and skip creation.
        synchronized (BelsarioStorage.class) {
            // instantiate shared preferences if not there
            if (mSharedPref == null || mEditor == null) {
                Context context = BelsarioContext.getInstance().getApplicationContext();
                if (null != context) {
                    // Mode 0 is Context.MODE_PRIVATE.
                    mSharedPref = context.getSharedPreferences(Constants.SHARED_PREFERENCE_LOCAL_FILE, 0);
                    mEditor = mSharedPref.edit();
                }
            }
        }
    }

    public static boolean contains(String key) {
        instantiate();
        return mSharedPref.contains(key);
    }

    public static void putString(String key, String val) {
        instantiate();
        // commit() writes synchronously on the calling thread; its boolean result is ignored here
        // and in the other setters.
        mEditor.putString(key, val).commit();
    }

    public static String getString(String key) {
        instantiate();
        // An absent key reads as "", just as the int, long and float getters read 0 and getBoolean
        // reads false, so a stored default cannot be told apart from a missing key; use contains()
        // when that matters.
        return mSharedPref.getString(key, "");
    }

    public static void putInt(String key, int val) {
        instantiate();
        mEditor.putInt(key, val).commit();
    }

    public static int getInt(String key) {
        instantiate();
        return mSharedPref.getInt(key, 0);
    }

    public static void putLong(String key, long val) {
        instantiate();
        mEditor.putLong(key, val).commit();
    }

    public static long getLong(String key) {
        instantiate();
        return mSharedPref.getLong(key, 0);
    }

    public static void putFloat(String key, float val) {
        instantiate();
        mEditor.putFloat(key, val).commit();
    }

    public static float getFloat(String key) {
        instantiate();
        return mSharedPref.getFloat(key, 0.0f);
    }

    public static void putBoolean(String key, boolean val) {
        instantiate();
        mEditor.putBoolean(key, val).commit();
    }

    public static boolean getBoolean(String key) {
        instantiate();
        return mSharedPref.getBoolean(key, false);
    }

    public static void putJSONObject(String key, JSONObject val) {
        instantiate();
        // The object is stored as its string form, which getJSONObject parses back.
        mEditor.putString(key, val.toString()).commit();
    }

    public static JSONObject getJSONObject(String key) {
        instantiate();

        JSONObject jsonObject;
        // An absent key yields "", which the JSONObject constructor rejects, so a missing or
        // corrupt value falls through to the catch and comes back as an empty object rather than
        // null.
        String val = mSharedPref.getString(key, "");
        try {
            jsonObject = new JSONObject(val);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    public static void putGuidUrlMap(@NonNull String key, @NonNull HashMap<String, GuidUrlModel> guidUrlMap) {
        instantiate();
        Gson gson = new Gson();
        // Gson serialises the map to a JSON string, and the whole string is logged at debug level.
        String json = gson.toJson(guidUrlMap);
        Logger.d(LOG_TAG, "putGuidUrlMap = " + json);
        mEditor.putString(key, json).commit();
    }

    @NonNull
    public static HashMap<String, GuidUrlModel> getGuidUrlMap(@NonNull String key) {
        instantiate();
        String json = mSharedPref.getString(key, "");
        Logger.d(LOG_TAG, "getGuidUrlMap = " + json);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic map type, so Gson builds GuidUrlModel
        // values rather than untyped maps.
        Type type = new TypeToken<HashMap<String, GuidUrlModel>>(){}.getType();
        HashMap<String, GuidUrlModel> guidUrlMap = new HashMap<>();
        if (json != null) {
            // Gson returns null for the empty string read from an absent key. That case and a
            // stored JSON null both become an empty map, which keeps the @NonNull result.
            guidUrlMap = gson.fromJson(json, type);
            if (guidUrlMap == null) {
                guidUrlMap = new HashMap<>();
            }
        }

        return guidUrlMap;
    }

    public static void removeKey(String key) {
        instantiate();

        // remove() only queues the change on the shared editor; the commit() on the next line
        // applies it.
        mEditor.remove(key);
        mEditor.commit();
    }

    @VisibleForTesting
    public static void clearAll() {
        instantiate();
        mEditor.clear().commit();
    }

    /*
    auth code for smartcast device
     */

    public static void setSmartcastAuthCode(String serviceID, String key) {
        instantiate();
        mEditor.putString(KEY_SMARTCAST_AUTH_PREFIX + serviceID, key).commit();
    }

    public static String getSmartcastAuthCode(String serviceID) {
        // Unlike the other getters, this returns null for a null ID or an unavailable preferences
        // file, and also returns null rather than "" when no code was saved.
        if (null == serviceID) {
            return null;
        }

        instantiate();
        if (null == mSharedPref) {
            return null;
        }

        return mSharedPref.getString(KEY_SMARTCAST_AUTH_PREFIX + serviceID, null);
    }

    private static final String KEY_SMARTCAST_AUTH_PREFIX = "key_smartcast_auth_prefix_";

    /*
    webos pin key
     */

    public static void setWebOSPinKey(String serviceID, String key) {

        instantiate();

        mEditor.putString(KEY_WEBOS_PIN_PREFIX + serviceID, key).commit();
    }

    public static String getWebOSPinKey(String serviceID) {

        instantiate();

        // "NONE" comes back when no PIN was saved for this service ID, so callers compare against
        // it instead of checking for null or "".
        return mSharedPref.getString(KEY_WEBOS_PIN_PREFIX + serviceID, "NONE");
    }

    private static final String KEY_WEBOS_PIN_PREFIX = "key_webos_pin_prefix_";


    /*
    netcast pin key
     */

    public static void setNetCastPinKey(String serviceID, String key) {

        instantiate();

        mEditor.putString(KEY_NETCAST_PIN_PREFIX + serviceID, key).commit();
    }

    public static String getNetCastPinKey(String serviceID) {

        instantiate();

        return mSharedPref.getString(KEY_NETCAST_PIN_PREFIX + serviceID, "NONE");
    }

    private static final String KEY_NETCAST_PIN_PREFIX = "key_netcast_pin_prefix_";



    /*
    walk through check
     */

    public static void setShowWalkThrough(boolean value) {

        instantiate();

        mEditor.putBoolean(KEY_SHOW_WALK_THROUGH, value).commit();
    }

    public static boolean shouldShowWalkThrough() {

        instantiate();

        // The default is true, so the walkthrough shows until setShowWalkThrough(false) has been
        // stored.
        return mSharedPref.getBoolean(KEY_SHOW_WALK_THROUGH, true);
    }

    /*
    previous config status check
     */

    public static void setPrevConfigStatus(boolean prevStatus) {

        instantiate();

        mEditor.putBoolean(KEY_PREV_CONFIG_STATUS, prevStatus).commit();
    }

    public static boolean getPrevConfigStatus() {

        instantiate();

        // This also defaults to true when nothing was saved.
        return mSharedPref.getBoolean(KEY_PREV_CONFIG_STATUS, true);
    }

    /*
    Device selection time stamp
     */

    public static void setDeviceSelectionTime(Long time) {

        instantiate();

        // The Long argument is unboxed, so it must not be null.
        mEditor.putLong(KEY_DEVICE_SELECTION_TIME, time).commit();
    }

    public static Long getDeviceSelectionTime() {

        instantiate();

        // Returns 0 when no selection time was saved; the primitive result is boxed to Long.
        return mSharedPref.getLong(KEY_DEVICE_SELECTION_TIME, 0);
    }


    /*
    Smart Play Utils
     */

    public static void setSmartPlayCount(int count) {

        instantiate();

        mEditor.putInt(KEY_SMART_PLAY_COUNT, count).commit();
    }

    public static int getSmartPlayCount() {

        instantiate();

        return mSharedPref.getInt(KEY_SMART_PLAY_COUNT, 0);
    }

    public static void resetSmartPlayCount() {

        instantiate();

        mEditor.putInt(KEY_SMART_PLAY_COUNT, 0).commit();
    }

    /*
    Services saved per BSSID
     */

    public static ArrayList<ServiceType> getServiceTypes(String bssid) {
        instantiate();

        String serviceCountKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + bssid;
        String serviceTypesKey = KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX + bssid + "_";
        ArrayList<ServiceType> serviceTypes = new ArrayList<>();
        String temp;

        ServiceType serviceType;
        // The count key bounds the loop, so index keys left past it by a longer earlier list are
        // never read.
        int count = mSharedPref.getInt(serviceCountKey, 0);

        if (count > 0) {
            logServiceTypesHeader("Getting Service Types");
        }

        for (int i = 0; i < count; i++) {
            temp =  mSharedPref.getString(serviceTypesKey + i, "");
            try {
                // ServiceType.valueOf needs the exact constant name. An absent entry reads as ""
                // and throws IllegalArgumentException, so that index is logged and skipped, and
                // the result can be shorter than count.
                serviceType = ServiceType.valueOf(temp);
                serviceTypes.add(serviceType);
                Logger.d(Constants.STORAGE_TAG, "(" + i + "): " + temp);
            } catch (IllegalArgumentException e) {
                Logger.e(Constants.STORAGE_TAG, String.format(Locale.US, "(%d): error: %s", i, e.getLocalizedMessage()));
            }
        }

        return serviceTypes;
    }

    public static ArrayList<String> getServiceDetails(String bssid) {
        instantiate();

        String serviceCountKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + bssid;
        String serviceDetailsKey = KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX + bssid + "_";
        ArrayList<String> serviceDetailsList = new ArrayList<>();

        String serviceDetails;
        int count = mSharedPref.getInt(serviceCountKey, 0);

        if (count > 0) {
            logServiceDetailsHeader("Getting Service Details");
        }

        for (int i = 0; i < count; i++) {
            serviceDetails =  mSharedPref.getString(serviceDetailsKey + i, "");
            // Indices arrive in order 0, 1, 2…, so add(i, ...) appends. A missing entry is kept as
            // "", so the list size always equals the stored count.
            serviceDetailsList.add(i, serviceDetails);
            logServiceReadWrite(serviceDetails, String.valueOf(i));
        }

        return serviceDetailsList;
    }

    /**
     * Writes the count and both indexed lists for one BSSID through a fresh editor and applies
     * them in one commit.
     */
    public static void putServiceTypeAndDetails(String bssid, HashMap<String, String> servicesDetailsMap, HashMap<String, String> serviceTypeMap) {
        instantiate();

        String serviceCountKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + bssid;
        String serviceDetailsStringPrefix = KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX + bssid + "_";
        String serviceTypeStringPrefix = KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX + bssid + "_";

        // The count comes from the details map alone; both maps are looked up by the same USN key.
        int count = servicesDetailsMap.size();
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(serviceCountKey, count);

        String serviceKey;
        String serviceDetails;
        String serviceType;
        String serviceKeyName;
        String serviceTypeName;
        int i = 0;

        if (servicesDetailsMap.keySet().size() > 0) {
            logServiceDetailsHeader("Putting Service Type and Details");
        }

        // Indices follow HashMap iteration order, so index i pairs a details entry with its type
        // but does not reflect insertion order. With USNs u1 and u2, the keys ending "_0" and "_1"
        // go to whichever USN iterates first.
        for (String usn : servicesDetailsMap.keySet()) {

            serviceKey = usn;
            serviceDetails = servicesDetailsMap.get(serviceKey);
            // A USN missing from serviceTypeMap yields null, and SharedPreferences treats
            // putString with null as removing the key. getServiceTypes then reads "" at that index
            // and skips it.
            serviceType = serviceTypeMap.get(serviceKey);
            serviceKeyName = serviceDetailsStringPrefix + i;
            serviceTypeName = serviceTypeStringPrefix + i;

            // write details and service types
            editor.putString(serviceKeyName, serviceDetails);
            editor.putString(serviceTypeName, serviceType);

            logServiceReadWrite(serviceDetails, String.valueOf(i));
            i++;
        }

        editor.commit();
    }


    /*
    On-board update check
     */

    public static boolean alreadyPerformedUpdateCheck(String sdkVersion) {
        instantiate();
        String key = KEY_UPDATE_CHECK_PERFORMED + sdkVersion;
        // This uses contains(), so any value stored under this version's key counts as performed.
        return mSharedPref.contains(key);
    }

    public static void performUpdate(String sdkVersion) {
        instantiate();
        String key = KEY_UPDATE_CHECK_PERFORMED + sdkVersion;
        mEditor.putBoolean(key, true).commit();
    }

    public static void clearDevicesAndServices() {
        instantiate();

        // Removals are queued on the shared editor during the scan and applied by the single
        // commit after the loop.
        Map<String,?> keys = mSharedPref.getAll();

        for(String key : keys.keySet()) {
            if (key.startsWith(KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX)
                 || key.startsWith(KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX)
                 || key.startsWith(KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX)) {
                mEditor.remove(key);
            }
        }

        mEditor.commit();

        // Also remove Deprecated SSID Based Cached Devices and Services
        clearDeprecatedDevicesAndServices();
    }

    /**
     * Removes lists saved under the older SSID-based prefixes in the same way. It relies on
     * instantiate() having already run in clearDevicesAndServices, its only caller here.
     */
    private static void clearDeprecatedDevicesAndServices() {
        final String KEY_SSID_SAVED_SERVICE_DETAILS_PREFIX = "v1_key_ssid_saved_service_details_prefix_";
        final String KEY_SSID_SAVED_SERVICE_TYPES_PREFIX = "v1_key_ssid_saved_service_types_prefix_";
        final String KEY_SSID_SAVED_SERVICE_COUNT_PREFIX = "v1_key_ssid_saved_service_count_prefix_";

        Map<String,?> keys = mSharedPref.getAll();

        for(String key : keys.keySet()) {
            if (key.startsWith(KEY_SSID_SAVED_SERVICE_DETAILS_PREFIX)
                || key.startsWith(KEY_SSID_SAVED_SERVICE_TYPES_PREFIX)
                || key.startsWith(KEY_SSID_SAVED_SERVICE_COUNT_PREFIX)) {
                mEditor.remove(key);
            }
        }

        mEditor.commit();
    }

    /*
    Log methods
     */

    private static void logServiceTypesHeader(String msg) {
        Logger.v(Constants.STORAGE_TAG, "======================================");
        Logger.v(Constants.STORAGE_TAG, msg);
        Logger.v(Constants.STORAGE_TAG, "======================================");
    }

    private static void logServiceDetailsHeader(String msg) {
        // Every column is left-aligned and padded to a fixed width, for example %-5s for "INDEX"
        // and %-20s for "FRIENDLY NAME", so this header and the row of equals signs beneath it
        // share the same column widths.
        String servicesHeader = String.format(
                "%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "INDEX",
                "STA",
                "FRIENDLY NAME",
                "TYPE",
                "MANUFACTURER",
                "MODEL NAME",
                "MODEL NUMBER",
                "IP ADDRESS",
                "STG ID",
                "MAP ID",
                "SERVICE UUID");
        String servicesAccentHeader = String.format(
                "%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "=====",
                "===",
                "=============",
                "====",
                "============",
                "==========",
                "============",
                "==========",
                "======",
                "======",
                "============");
        Logger.v(Constants.STORAGE_TAG, "======================================");
        Logger.v(Constants.STORAGE_TAG, msg);
        Logger.v(Constants.STORAGE_TAG, "======================================");
        Logger.v(Constants.STORAGE_TAG, servicesHeader);
        Logger.v(Constants.STORAGE_TAG, servicesAccentHeader);
    }

    private static void logServiceReadWrite(String serviceInstanceJson, String serviceIndex) {
        // Each stored details string is parsed into a ServiceInstance only to print its short
        // form.
        ServiceInstance si = new ServiceInstance();
        si.fromJSON(serviceInstanceJson);
        // Single-digit indices get a leading zero, so "7" prints as "07" while "12" stays "12".
        String index = serviceIndex.length() == 1 ? "0" + serviceIndex : serviceIndex;
        Logger.v(Constants.STORAGE_TAG, si.toShortString(index));
    }

}
