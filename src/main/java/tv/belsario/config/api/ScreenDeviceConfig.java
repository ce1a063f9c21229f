package tv.belsario.config.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Cloud config of one device type (an entry of "screenDevices", keyed by DeviceType.mConfigName).
 * Strings the config leaves out are null. mJson is the whole entry; controllers read further
 * values from it by key path (e.g. "controllerInfo.canLaunchAppStore").
 */
public class ScreenDeviceConfig {

    public final String mAppName;
    public final String mAppStoreId;
    public final String mPackageName;
    public final String mDialName;
    // "full" for an installed app (LG webOS)
    public final String mAppType;
    public final String mTargetAppId;
    public final TargetAppType mTargetAppType;
    // "dial", "ecpanddial" or "v1"
    public final String mAppStatusMethod;
    // "ecp" or "none"
    public final String mAppWakeupMethod;
    public final String mLaunchDisabledErrorMessage;
    // Regex per device property (manufacturer, friendlyName, modelName, ...); empty when none
    public final Map<String, String> mFilters;
    public final JSONObject mJson;

    private final SyncChannelConfig mSyncChannelConfig;

    /**
     * @param json the device type's config entry
     * @param appSyncChannel the app's PubNub config, whose keys and origin a device channel that
     *                       names none uses
     */
    ScreenDeviceConfig(JSONObject json, SyncChannelConfig appSyncChannel) throws JSONException {
        mJson = json;
        mAppName = json.optString("appName", null);
        mAppStoreId = json.optString("appStoreId", null);
        mPackageName = json.optString("packageName", null);
        mDialName = json.optString("dialName", null);
        mAppType = json.optString("appType", null);
        mTargetAppId = json.optString("targetAppId", null);
        mTargetAppType = TargetAppType.valueOf(json.optString("targetAppType", TargetAppType.APP.name()));
        mAppStatusMethod = json.optString("appStatusMethod", null);
        mAppWakeupMethod = json.optString("appWakeupMethod", null);
        mLaunchDisabledErrorMessage = json.optString("launchDisabledErrorMessage");
        mFilters = deserializeFilters(json.optJSONArray("filters"));

        JSONObject channel = json.optJSONObject("syncChannel");
        if (null != channel) {
            mSyncChannelConfig = new SyncChannelConfig(channel.optString("type", "pubnub"),
                    channel.optString("channelId", null),
                    channel.optString("publishKey", appSyncChannel.getPublishKey()),
                    channel.optString("subscribeKey", appSyncChannel.getSubscribeKey()),
                    channel.optString("origin", appSyncChannel.getOrigin()));
        } else {
            mSyncChannelConfig = null;
        }
    }

    /**
     * @param filters [{"property": "modelName", "matcher": "<regex>"}, ...], may be null
     * @return property -> regex
     */
    public static Map<String, String> deserializeFilters(JSONArray filters) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (null != filters) {
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                map.put(filter.getString("property"), filter.getString("matcher"));
            }
        }
        return map;
    }

    /**
     * @return the device's own sync channel, null when the config names none
     */
    public SyncChannelConfig getSyncChannelConfig() {
        return mSyncChannelConfig;
    }

    public boolean hasSyncMethod() {
        return mJson.has("syncMethod");
    }

    /**
     * @return the Chromecast sync type name ("googleDefault", "pubnub", ...)
     */
    public String getSyncMethod() {
        return mJson.optString("syncMethod", null);
    }

    public boolean isCCEnabled() {
        return mJson.optBoolean("ccEnabled", true);
    }

    /**
     * @return the device type's priority, lower is preferred (0 when not given)
     */
    public int getPriority() {
        return mJson.optInt("priority", 0);
    }
}
