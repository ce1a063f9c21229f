package tv.belsario.config.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.config.controller.ConfigDB;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

/**
 * Client of the cloud config server. The server's base URL per URLMode is a setting:
 * setBaseURL(mode, url), else the system property "belsario.config.url.production" /
 * "belsario.config.url.staging"; there is no default, and a fetch without one fails.
 * The last fetched config of each app is kept in the config DB and loaded by initWithoutFetch.
 * <p>
 * GET {base}/config/{appId} answers the config JSON (one item; "data.items..." key paths read it):
 * <pre>
 * {"data": {"items": [{
 *   "appId": "...", "appName": "...",
 *   "sdkMode": "ACTIVE" | "INACTIVE",          (ACTIVE when left out; INACTIVE fails the fetch)
 *   "testMode": false,                          (sender test mode)
 *   "externalIp": "203.0.113.7",                (the phone's public IPv4 as the server sees it)
 *   "syncChannel": {"publishKey", "subscribeKey", "origin"},   (the app's PubNub network)
 *   "screenDevices": {                          (keys: the allowed DeviceType config names)
 *     "roku": {"appName", "appStoreId", "packageName", "dialName", "appType", "targetAppId",
 *              "targetAppType": "APP" | "VGA" | "RECEIVER_WITH_APPLETS",
 *              "appStatusMethod", "appWakeupMethod", "launchDisabledErrorMessage",
 *              "ccEnabled": true, "priority": 0, "syncMethod",
 *              "filters": [{"property": "modelName", "matcher": "regex"}],
 *              "syncChannel": {"type": "pubnub", "channelId": "ext_ip:int_ip", ...},
 *              "controllerInfo": {...}}, ...},
 *   "systemConfig": {"lgWebOSVersionFor8DigitPinCode", "lgWebOSWakeUpKey"},
 *   "uiConfig": {...},                          (read by config.api.ui.UIConfig)
 *   "discoveryModule": {...}, "metricsParams": {"endpoint", "deviceDiscoveredEventLimit"}
 * }]}}
 * </pre>
 * GET {base}/ip answers {"ip": "..."}: the phone's address as the server sees it, kept as the
 * IPv6 address when it is one.
 */
public class ConfigManager {

    private static final String LOG_TAG = "ConfigManager";

    public static final String URL_PROPERTY_PREFIX = "belsario.config.url.";

    private static final String DB_KEY_CONFIG = "config.";
    private static final String DB_KEY_DEVICE_ID = "device_id";

    private static ConfigManager sInstance;
    private static final Map<URLMode, String> sBaseURLs = new EnumMap<>(URLMode.class);

    private ConfigDB mConfigDB;
    private String mAppId;
    private URLMode mURLMode = URLMode.PRODUCTION;
    private boolean mTestMode;
    private String mDeviceId;

    // The loaded config: the whole JSON and its item
    private JSONObject mJson;
    private JSONObject mItem;
    private Map<String, ScreenDeviceConfig> mScreenDeviceConfigs = new HashMap<>();
    private SyncChannelConfig mSyncChannelConfig = new SyncChannelConfig(null, null, null, null, null);
    private UIConfig mUIConfig;
    private ConfigMode mConfigMode = ConfigMode.NO_CONFIG_MODE;
    private SDKMode mSdkMode = SDKMode.INACTIVE;
    private String mIPv6Address = "";

    public static synchronized ConfigManager getInstance() {
        if (null == sInstance) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    /**
     * Sets the base URL (e.g. "http://127.0.0.1:8080") of the config server of a URL mode.
     */
    public static synchronized void setBaseURL(URLMode urlMode, String baseURL) {
        sBaseURLs.put(urlMode, baseURL);
    }

    private static synchronized String getBaseURL(URLMode urlMode) {
        String baseURL = sBaseURLs.get(urlMode);
        if (TextUtils.isEmpty(baseURL)) {
            baseURL = System.getProperty(URL_PROPERTY_PREFIX + urlMode.name().toLowerCase());
        }
        return baseURL;
    }

    // ------------------------------------------------------------------------
    // Init, fetch, reset
    // ------------------------------------------------------------------------

    /**
     * Sets up the manager for an app and loads the config kept from its last fetch, if any.
     *
     * @param testMode          sender test mode, whatever the config says
     * @param clearStoredConfig drop the kept config instead of loading it
     */
    public synchronized void initWithoutFetch(Context context, String appId, boolean testMode,
                                              boolean clearStoredConfig, URLMode urlMode) {
        mConfigDB = new ConfigDB(context.getApplicationContext());
        mAppId = appId;
        mTestMode = testMode;
        mURLMode = urlMode;

        mDeviceId = mConfigDB.get(DB_KEY_DEVICE_ID);
        if (null == mDeviceId) {
            mDeviceId = UUID.randomUUID().toString();
            mConfigDB.put(DB_KEY_DEVICE_ID, mDeviceId);
        }

        resetConfig();
        if (clearStoredConfig) {
            mConfigDB.remove(DB_KEY_CONFIG + appId);
            return;
        }

        String storedConfig = mConfigDB.get(DB_KEY_CONFIG + appId);
        if (null != storedConfig) {
            try {
                setConfig(new JSONObject(storedConfig), ConfigMode.CACHED_CONFIG_MODE);
                Logger.i(LOG_TAG, "Loaded kept config of " + appId);
            } catch (JSONException e) {
                Logger.w(LOG_TAG, "Kept config of " + appId + " is unreadable: " + e);
            }
        }
    }

    /**
     * Fetches the app's config from the config server, keeps it and makes it the loaded config.
     * The callback (on the calling thread) gets ACTIVE, or a failure when the server can't be
     * reached, answers no config or sets the SDK INACTIVE.
     */
    public void fetchConfigInfo(final ICommandCallback<SDKMode> callback) {
        final String appId;
        String baseURL;
        synchronized (this) {
            appId = mAppId;
            baseURL = getBaseURL(mURLMode);
        }
        if (TextUtils.isEmpty(baseURL)) {
            Logger.e(LOG_TAG, "No config server URL set for " + mURLMode);
            callback.onFailure(BelsarioError.newError("CONFIG_FETCH_FAILED", "No config server URL set for " + mURLMode));
            return;
        }

        String url = baseURL + "/config/" + Uri.encode(appId);
        Logger.d(LOG_TAG, "Fetching config " + url);
        AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                SDKMode sdkMode;
                try {
                    JSONObject json = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    synchronized (ConfigManager.this) {
                        setConfig(json, ConfigMode.CLOUD_CONFIG_MODE);
                        mConfigDB.put(DB_KEY_CONFIG + appId, json.toString());
                        mSdkMode = SDKMode.valueOf(mItem.optString("sdkMode", SDKMode.ACTIVE.name()));
                        sdkMode = mSdkMode;
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Logger.e(LOG_TAG, "Unreadable config: " + e);
                    callback.onFailure(BelsarioError.newError("CONFIG_FETCH_FAILED", "Unreadable config: " + e));
                    return;
                }

                if (SDKMode.ACTIVE == sdkMode) {
                    callback.onSuccess(sdkMode);
                } else {
                    callback.onFailure(BelsarioError.newError("SDK_INACTIVE", "The config sets the SDK " + sdkMode));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.e(LOG_TAG, "Config fetch failed (" + statusCode + "): " + error);
                callback.onFailure(BelsarioError.newError("CONFIG_FETCH_FAILED", "Config fetch failed (" + statusCode + "): " + error));
            }
        });
    }

    /**
     * Asks the config server for the phone's address and keeps it when it is an IPv6 address.
     */
    public void fetchIPv6Address() {
        String baseURL = getBaseURL(mURLMode);
        if (TextUtils.isEmpty(baseURL)) {
            return;
        }
        AsyncHttp.getInstance().get(baseURL + "/ip", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String ip = new JSONObject(new String(responseBody, StandardCharsets.UTF_8)).getString("ip");
                    synchronized (ConfigManager.this) {
                        mIPv6Address = ip.contains(":") ? ip : "";
                    }
                } catch (JSONException e) {
                    Logger.w(LOG_TAG, "Unreadable address answer: " + e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(LOG_TAG, "IPv6 address fetch failed: " + error);
            }
        });
    }

    /**
     * Unloads the config (the kept copy stays in the config DB).
     */
    public synchronized void resetConfig() {
        mJson = null;
        mItem = null;
        mScreenDeviceConfigs = new HashMap<>();
        mSyncChannelConfig = new SyncChannelConfig(null, null, null, null, null);
        mUIConfig = null;
        mConfigMode = ConfigMode.NO_CONFIG_MODE;
        mSdkMode = SDKMode.INACTIVE;
        mIPv6Address = "";
    }

    private void setConfig(JSONObject json, ConfigMode configMode) throws JSONException {
        JSONObject item = json.getJSONObject("data").getJSONArray("items").getJSONObject(0);

        JSONObject channel = item.optJSONObject("syncChannel");
        SyncChannelConfig syncChannelConfig = null != channel
                ? new SyncChannelConfig("pubnub", null, channel.optString("publishKey", null),
                        channel.optString("subscribeKey", null), channel.optString("origin", null))
                : new SyncChannelConfig(null, null, null, null, null);

        Map<String, ScreenDeviceConfig> screenDeviceConfigs = new HashMap<>();
        JSONObject screenDevices = item.optJSONObject("screenDevices");
        if (null != screenDevices) {
            Iterator<String> names = screenDevices.keys();
            while (names.hasNext()) {
                String name = names.next();
                screenDeviceConfigs.put(name, new ScreenDeviceConfig(screenDevices.getJSONObject(name), syncChannelConfig));
            }
        }

        JSONObject uiConfig = item.optJSONObject("uiConfig");

        mJson = json;
        mItem = item;
        mSyncChannelConfig = syncChannelConfig;
        mScreenDeviceConfigs = screenDeviceConfigs;
        mUIConfig = null != uiConfig ? new UIConfig(uiConfig) : null;
        mConfigMode = configMode;
    }

    private void requireConfig() throws ConfigDBException {
        if (null == mItem) {
            throw new ConfigDBException("No config loaded");
        }
    }

    // ------------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------------

    public synchronized String getAppID() {
        return mAppId;
    }

    public synchronized String getAppName() {
        return null != mItem ? mItem.optString("appName", "") : "";
    }

    public synchronized String getDeviceID() {
        return mDeviceId;
    }

    public synchronized SDKMode getSdkMode() {
        return mSdkMode;
    }

    public synchronized ConfigMode getConfigMode() {
        return mConfigMode;
    }

    public synchronized boolean isInTestMode() {
        return mTestMode || (null != mItem && mItem.optBoolean("testMode", false));
    }

    /**
     * @return the whole config JSON, empty when none is loaded
     */
    public synchronized JSONObject getJson() {
        return null != mJson ? mJson : new JSONObject();
    }

    /**
     * @return the config names of the allowed device types
     */
    public synchronized Set<String> getAllowedDeviceSet() throws ConfigDBException {
        requireConfig();
        return mScreenDeviceConfigs.keySet();
    }

    /**
     * @return the config of a device type, null when the type is not allowed
     */
    public synchronized ScreenDeviceConfig getScreenDeviceConfig(String configName) throws ConfigDBException {
        requireConfig();
        return mScreenDeviceConfigs.get(configName);
    }

    /**
     * @return the app's PubNub network (keys and origin; all null without a config)
     */
    public synchronized SyncChannelConfig getSyncChannelConfig() {
        return mSyncChannelConfig;
    }

    public synchronized SystemConfig getSystemConfig() throws ConfigDBException {
        requireConfig();
        JSONObject systemConfig = mItem.optJSONObject("systemConfig");
        return new SystemConfig(null != systemConfig ? systemConfig : new JSONObject());
    }

    public synchronized UIConfig getUIConfig() throws ConfigDBException {
        requireConfig();
        if (null == mUIConfig) {
            throw new ConfigDBException("The config has no UI config");
        }
        return mUIConfig;
    }

    /**
     * @param keyPath path in the config item, e.g. "metricsParams.deviceDiscoveredEventLimit"
     */
    public synchronized int getFeatureIntegerConfig(String keyPath, int defaultValue) {
        return JSONReader.getInteger(null != mItem ? mItem : new JSONObject(), keyPath, defaultValue);
    }

    /**
     * @param keyPath path in the config item, e.g. "discoveryModule.scanners.shouldSearchForWAN"
     * @return the value, false when not set
     */
    public synchronized boolean getFeatureBooleanConfig(String keyPath) {
        return JSONReader.getBoolean(null != mItem ? mItem : new JSONObject(), keyPath, false);
    }

    /**
     * @return the URL the metrics events are sent to ("metricsParams.endpoint"), null when not set
     */
    public synchronized String getMetricsURL() {
        JSONObject metricsParams = null != mItem ? mItem.optJSONObject("metricsParams") : null;
        return null != metricsParams ? metricsParams.optString("endpoint", null) : null;
    }

    public synchronized String getExternalIPV4Address() throws ConfigDBException {
        requireConfig();
        return mItem.optString("externalIp", "");
    }

    public synchronized String getIPv6Address() throws ConfigDBException {
        requireConfig();
        return mIPv6Address;
    }
}
