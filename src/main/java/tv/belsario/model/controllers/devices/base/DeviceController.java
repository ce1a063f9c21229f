/*
 * Extends the base controller with sync channel handling: it connects and disconnects the sync
 * client and builds the SyncChannelConfig that the connection uses. The config comes from the
 * screen device config for this device type when that config is present and valid; otherwise a
 * default PubNub config is used. Either config is then enriched by SyncChannelConfigFactory with
 * per-device data drawn from the DeviceInstance and the ConfigManager. The app ID lookup and the
 * channel alias passed to connect rely on the same ConfigManager, which is either the singleton or
 * one given to the constructor.
 */
package tv.belsario.model.controllers.devices.base;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.config.api.ConfigHelper;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DeviceController extends AbstractDeviceController
{

    //---------------------------------------------
    // Member Variables
    //---------------------------------------------

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * The app ID, the channel config and the enrichment data are all read from this field, so
     * an injected manager applies to each of them.
     */
    protected final ConfigManager configManager;

    //---------------------------------------------
    // Initialization
    //---------------------------------------------

    public DeviceController(DeviceInstance deviceInstance)
    {
        super(deviceInstance);
        // This constructor binds the ConfigManager singleton; the second constructor lets a caller
        // supply the manager instead.
        configManager = ConfigManager.getInstance();
    }

    public DeviceController(DeviceInstance deviceInstance, ConfigManager configManager)
    {
        super(deviceInstance);
        this.configManager = configManager;
    }

    //---------------------------------------------
    // Abstract methods overrides
    //---------------------------------------------

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        // The any-app check reuses the specific-app check, so a subclass that overrides only
        // isAppRunning covers both; without an override both fail.
        isAppRunning(callback);
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback)
    {
        callback.onFailure(BelsarioError.newError(
                "ABSTRACT_METHOD_NOT_IMPLEMENTED"));
    }

    //---------------------------------------------
    // App connection methods
    //---------------------------------------------

    public boolean launchApp(HashMap<String, String> params,
                             boolean reconnect,
                             IAppConnectionController.IAppConnectionCallback callback)
    {
        Logger.v(LOG_TAG, "launchApp()");
        // Only a reconnect counts as already launched: it calls onConnectionSuccess and returns
        // true, while a fresh launch returns false without touching the callback.
        if (reconnect) {
            callback.onConnectionSuccess();
            return true;
        } else {
            return false;
        }
    }

    public void unLaunchApp(String reason)
    {
        Logger.v(LOG_TAG, "unLaunchApp()");
    }

    //---------------------------------------------
    // Sync connect/disconnect methods
    //---------------------------------------------

    public void connectToSync(
            SyncChannelConfig channel,
            boolean reconnect,
            IChannelProvider.IChannelStatusCallback callback)
    {
        Logger.v(LOG_TAG, "connectFromSync() " + channel);
        // The alias is computed at call time, so it reflects the current app ID and friendly name.
        this.mSyncVideoClient.connect(channel, getChannelAlias(), reconnect, callback);
    }

    public void disconnectFromSync()
    {
        Logger.v(LOG_TAG, "disconnectFromSync()");
        this.mSyncVideoClient.disconnect();
    }

    public SyncChannelConfig getSyncChannelConfig() {
        return getSyncChannelConfig(getAppID());
    }

    public SyncChannelConfig getSyncChannelConfig(String appId) {
        SyncChannelConfig syncChannelConfig = getSyncChannelCloudConfig();
        // A null or invalid cloud config falls back to the default, and the result goes through
        // enrichment in both cases.
        if (syncChannelConfig == null || !syncChannelConfig.isValid()) {
            syncChannelConfig = getDefaultSyncChannelConfig();
        }
        // now enrich the config and return
        return getEnrichedSyncChannelConfig(syncChannelConfig, appId);
    }

    private SyncChannelConfig getSyncChannelCloudConfig() {
        SyncChannelConfig syncChannelConfig = null;
        // Any exception is logged and yields null, which makes the caller use the default. This
        // includes the NullPointerException thrown when no screen device config exists for this
        // type.
        try {
            syncChannelConfig = configManager
                    .getScreenDeviceConfig(mDeviceInstance.getDeviceType().mConfigName)
                    .getSyncChannelConfig();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Failed to enrich the channel id" + e.getMessage());
        }
        return syncChannelConfig;
    }

    private SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig syncChannelConfig, final String appId) {
        // Data is supplied through a provider rather than a ready map, so it is only collected if
        // the factory calls getData; appId is captured for that call.
        SyncChannelConfigFactory.ChannelConfigDataProvider provider = new SyncChannelConfigFactory.ChannelConfigDataProvider() {
            @NonNull
            @Override
            public HashMap<String, String> getData() {
                return getSyncChannelConfigData(appId);
            }
        };

        SyncChannelConfigFactory syncChannelConfigFactory = new SyncChannelConfigFactory();
        syncChannelConfig = syncChannelConfigFactory.getEnrichedSyncChannelConfig(syncChannelConfig, provider);
        return syncChannelConfig;
    }

    /**
     * The default config string names the same ext_ip and int_ip keys that
     * getSyncChannelConfigData fills; subclasses may override it.
     */
    protected SyncChannelConfig getDefaultSyncChannelConfig() {
        // Default PubNub Channel
        return SyncChannelConfigFactory.createPubnubChannelConfig("ext_ip:int_ip");
    }

    protected HashMap<String, String> getSyncChannelConfigData(String appId) {
        HashMap<String, String> data = new HashMap<>();
        // All puts share one try block, so a failure stops at that key but keeps earlier entries;
        // for example, if getExternalIPV4Address throws, the six other keys are still returned.
        try {
            // try to get as much enrich data as possible
            data.put("int_ip", mDeviceInstance.getRealIP());
            data.put("serial_number", mDeviceInstance.mSerialNumber);
            data.put("friendly_name", mDeviceInstance.mFriendlyName);
            data.put("device_id", mDeviceInstance.mBelsarioUniqueDeviceID);
            data.put("app_id", appId);
            data.put("device_type", mDeviceInstance.getDeviceType().toString());
            data.put("ext_ip", configManager.getExternalIPV4Address());
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Failed to provide enrichment data, " + e.getMessage());
        }
        return data;
    }

    /**
     * Gets the app ID to use for this device
     */
    public String getAppID() {

        // A lookup that throws leaves this empty string as the result.
        String appid = "";

        try {

            ScreenDeviceConfig screenDeviceConfig = configManager.getScreenDeviceConfig(mDeviceInstance.getDeviceType().mConfigName);

            // A per-device target app ID wins only when it is non-null and non-empty; otherwise
            // the global app ID from the ConfigManager is used.
            if (screenDeviceConfig != null && screenDeviceConfig.mTargetAppId != null && !screenDeviceConfig.mTargetAppId.isEmpty())
                appid = screenDeviceConfig.mTargetAppId;
            else
                appid = configManager.getAppID();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error getting AppId: " + e.getLocalizedMessage());
        }

        return appid;
    }

    public String getChannelAlias() {


        // Devices whose config names a receiver-with-applets target get an alias chosen by app ID;
        // all others get the APP prefix.
        boolean isTargetOurBelsarioApplet = ConfigHelper.Companion.isTargetAppReceiverWithApplets(mDeviceInstance.getDeviceType().mConfigName);

        if (isTargetOurBelsarioApplet) {

            String appID = getAppID();
            String targetAppID = "VGA";
            // VGA is kept only when the app ID equals this literal; any other ID, including the
            // empty one from a failed lookup, gives RECEIVER_WITH_APPLETS, so a friendly name Den
            // yields "RECEIVER_WITH_APPLETS Channel [Den]".
            if (!appID.equals("vzb0000000")) {
                targetAppID = "RECEIVER_WITH_APPLETS";
            }

            // The prefix is joined into the format string itself, and only the friendly name is
            // passed as an argument.
            return String.format(targetAppID + " Channel [%s]", mDeviceInstance.mFriendlyName);

        } else {
            return String.format("APP Channel [%s]", mDeviceInstance.mFriendlyName);
        }

    }
}
