package tv.belsario.metrics;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * The attributes of one metrics event, kept as a JSON object keyed by {@link Key} names.
 */
public class MetricsProperties {
    private static final String LOG_TAG = MetricsProperties.class.getSimpleName();

    /**
     * Attribute names. The lower-case constants are also used as values (screen type, distinct
     * id), so their names stay as sent.
     */
    public enum Key {
        // Values
        mobile,
        tablet,
        UNKNOWN,
        NONE,

        distinct_id,

        // Entry point and flow
        SDK_ENTRY_POINT,
        IS_FROM_SMARTNOTIFICATION,
        SMART_PLAY_CARD_VISIBILITY,
        VIA_SMART_PLAY,
        AUTO_SELECTED,
        SOURCE_APPLICATION,

        // Screen devices
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,
        ALLOWED_SCREEN_DEVICES_LIST,
        ALL_SCREEN_DEVICES_LIST,
        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_ALLOWED_STATUS,
        SCREEN_DEVICE_FILTERED,
        SCREEN_IDFA,
        SCREEN_FRIENDLY_NAME,
        SCREEN_SERIAL_NUMBER,
        SCREEN_WIFI_SSID,
        SCREEN_WIFI_BSSID,
        SCREEN_WIFI_MAC_ADDRESS,
        SCREEN_ETH_MAC_ADDRESS,
        SCREEN_MAC_ADDRESS,
        SCREEN_DEVICE_VERSION,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_MANUFACTURER,
        SCREEN_INTERNAL_IP,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,
        VZB_SCREEN_APP_ID,

        // Video
        VIDEO_ID,
        VIDEO_TITLE,
        VIDEO_IS_LIVE,

        // Remote (this phone) and its network
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,
        REMOTE_DEVICE_REGISTERED_CARRIERS,
        REMOTE_DEVICE_CURRENT_CARRIERS,
        REMOTE_FRIENDLY_NAME,
        REMOTE_NETWORK_SESSION_ID,
        REMOTE_SESSION_ID,
        REMOTE_REFERRER,
        WIFI_CONNECTED,
        WIFI_SSID,
        WIFI_BSSID,
        WIFI_ON_COUNT,
        EXTERNAL_IP_ADDRESS,
        IPV6_ADDRESS,
        WANS,
        WIFIS,
        GEO_LAT,
        GEO_LONG,
        TIMEZONE,

        // Stages
        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,
        CANCELLATION_VALUE,
        FAILURE_VALUE,
        RECONNECTION,
        SYNC_CHANNEL_ID
    }

    private final JSONObject mProperties = new JSONObject();

    /**
     * A collection is stored as a JSON array and null as JSON null; anything else as given.
     */
    public void put(Key key, Object value) {
        putValue(key.name(), value);
    }

    public JSONObject getProperties() {
        return mProperties;
    }

    /**
     * Copies every key of the given object in, replacing keys that are already here.
     */
    public void combine(JSONObject properties) {
        if (null == properties) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putValue(key, properties.opt(key));
        }
    }

    private void putValue(String name, Object value) {
        if (value instanceof Collection) {
            value = new JSONArray((Collection<?>) value);
        } else if (null == value) {
            value = JSONObject.NULL;
        }
        try {
            mProperties.put(name, value);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Not adding " + name + " : " + e.getLocalizedMessage());
        }
    }
}
