/*
 * Holds shared constants for the session package: intent action and extra names, the preferences
 * file name that BelsarioStorage opens, log tags, and timing and count thresholds for
 * device-selection cards, applet install polling and SSDP sending.
 */
package tv.belsario.model.session;

public class Constants {

    public static final String INTENT_SDK_MODE_CHANGED_EVENT = "tv.belsario.action.SDK_MODE_CHANGED";
    public static final String INTENT_DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT = "tv.belsario.action.DEVICE_CACHE_CHANGED";
    public static final String INTENT_EXTRA_DEVICE_ID = "tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID";

    public static final String INTENT_SELECTED_DEVICE_STATE_CHANGED_EVENT = "tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED";
    public static final String INTENT_CARD_DISMISSED_EVENT = "tv.belsario.action.CARD_DISMISSED";
    public static final String INTENT_CURRENT_VIDEO_INFO_UPDATED_EVENT = "tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED";
    public static final String INTENT_APPLICATION_ENTERED_BACKGROUND = "tv.belsario.action.APPLICATION_ENTERED_BACKGROUND";
    public static final String INTENT_APPLICATION_ENTERED_FOREGROUND = "tv.belsario.action.APPLICATION_ENTERED_FOREGROUND";
    public static final String INTENT_DEVICE_CLIENT_RECONNECTION = "tv.belsario.action.DEVICE_CLIENT_RECONNECTION";


    /**
     * BelsarioStorage reads and writes this file. Changing the name orphans every value already
     * saved.
     */
    public static final String SHARED_PREFERENCE_LOCAL_FILE = "clasp_local_preferences";

    public static final String PERFORMANCE_TAG = "PerformanceTesting";
    /**
     * BelsarioStorage uses this tag for its service-list logging, separate from its own class-name
     * LOG_TAG.
     */
    public static final String STORAGE_TAG = "BelsarioStorage";

    /**
     * The product is computed in int arithmetic as 240 × 60 × 1000 = 14,400,000 ms, well inside
     * int range, and then widened to long.
     */
    public static final long DEVICE_SELECTION_CARD_FILTER_TIME_INTERVAL = 240 * 60 * 1000;   // 4 hr
    public static final int DEVICE_SELECTION_CARD_FILTER_COUNT_INTERVAL = 3;

    public static final String BELSARIO_GENERIC_APP_NAME = "Belsario";

    public static final String VGA_APP_ID = "vzb0000000";
    public static final String VGA_LAUNCH_APPLET_PARAM_KEY = "appid";

    public static final String SAMSUNG_TIZEN_LAUNCH_PARAM_KEY = "deviceid";

    // app install polling to check if the applet has been installed
    public static final int APP_INSTALL_POLLING_MAX_TRIES = 180;
    public static final long APP_INSTALL_POLLING_RATE = 1000; //ms

    // SSDP send intervals and thresholds for throttling
    public static final long SSDP_ACTIVE_MODE_SEND_INTERVAL = 2000; //ms
    public static final long SSDP_PASSIVE_MODE_SEND_INTERVAL = 60000; //ms
    public static final long SSDP_ACTIVE_MODE_VERIFICATION_INTERVAL = 4000; //ms
    public static final long SSDP_TIME_SINCE_LAST_VERIFICATION_THRESHOLD = 60000; //ms

}
