/*
 * Turns app events such as deep-link arrival, SDK entry, device selection, stage timings and
 * failures, new TV or mobile views and device discovery into MetricsProperties and hands them to
 * an IMetrics sink. Each public method creates a Builder, which seeds shared defaults (entry
 * point, screen type, SDK and OS version, geolocation, time zone) and then adds device-cache,
 * selection and video state read through the static fields the constructor sets. Every event
 * passes through log(), which drops it unless a sink exists and enable() has been called; the
 * production constructor starts disabled, the test constructor enabled. Device discovery may defer
 * its event until an asynchronous app-install query answers.
 */
package tv.belsario.metrics;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;

import tv.belsario.api.VideoMetadata;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Owns the enabled flag and the sink, while context, cache and models live in static fields so the
 * static Builder can reach them without an instance reference.
 */
public class MetricsAdapterObject {
    private static final String LOG_TAG = MetricsAdapterObject.class.getName();

    /**
     * Sink every event goes to; log() checks it for null before use.
     */
    private IMetrics mMetrics = null;

    /**
     * Static, so every instance and every Builder shares the values from the most recent
     * constructor call; constructing a second adapter changes what earlier instances report.
     */
    private static Context mContext;
    private static DeviceCache mDeviceCache;
    private static CurrentDeviceModel mDeviceModel;
    private static CurrentVideoModel mVideoModel;

    /**
     * Off until enable() runs in production; while false, log() discards events rather than
     * queueing them, so anything reported before enable() is lost.
     */
    private boolean mEnabled = false;

    // =============================================================================
    // Constructor / Init
    // =============================================================================

    public MetricsAdapterObject(Context context, ConfigManager configManager, DeviceCache deviceCache, CurrentDeviceModel deviceModel, CurrentVideoModel videoModel) {
        // Replaces the shared static state; Builder methods that read the cache or models would
        // fail with a null dereference if used before any constructor had run.
        mContext = context;
        // The real sink is created here from the context and config, so this path never leaves
        // mMetrics null.
        mMetrics = new BelsarioMetrics(context, configManager);
        mDeviceCache = deviceCache;
        mDeviceModel = deviceModel;
        mVideoModel = videoModel;
    }

    /**
     * Lets tests inject an IMetrics sink in place of BelsarioMetrics. It starts enabled, so events
     * are sent without calling enable().
     */
    @VisibleForTesting
    MetricsAdapterObject(Context context, IMetrics metrics, DeviceCache deviceCache, CurrentDeviceModel deviceModel, CurrentVideoModel videoModel) {
        // always enabled in test mode
        mEnabled = true;

        // Overwrites the same static fields as the production constructor, so a test instance also
        // changes what any other live instance reads.
        mContext = context;
        mMetrics = metrics;
        mDeviceCache = deviceCache;
        mDeviceModel = deviceModel;
        mVideoModel = videoModel;
    }

    /**
     * Must be called before events reach the sink; the production constructor leaves the adapter
     * disabled.
     */
    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }

    // =============================================================================
    // Interface to MetricsAdapterObject
    // =============================================================================

    public void vzbLinkReceived(String guid, String source, String remoteSessionID, String referrerURL) {
        // Besides the device-availability snapshot, records the deep-link arguments, with each
        // null or empty one stored as "UNKNOWN" by appendDeepLinkInfo.
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendDeepLinkInfo(guid, source, remoteSessionID, referrerURL)
                .build();
        log(MetricsEvent.VZB_LINK_RECEIVED, metricsProperties);
    }

    public void sdkEntry(VideoInfo videoInfo, EntryPointManager.EntryPoint entryPoint) {

        // appendEntryPoint runs first and also updates the Builder's static entry point, so every
        // later event from any method carries this entry point until sdkEntry is called again.
        MetricsProperties metricProperties = new Builder()
                .appendEntryPoint(entryPoint)
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .build();
        log(MetricsEvent.SDK_ENTRY_POINT, metricProperties);
    }

    public void deviceSelectionCardShown() {
        // Video fields come from the model's requested video, not the one currently playing; with
        // no requested video they become "UNKNOWN".
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN, metricsProperties);
    }

    public void deviceSelected() {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.DEVICE_SELECTED, metricsProperties);
    }

    /**
     * The caller's attributes are appended after the device snapshot, and the two stage times are
     * put last, after the attributes. Passing null attributes adds nothing extra.
     */
    public void logStage(MetricsEvent stage, long stageTime, long totalTime, MetricsProperties attributes) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(attributes)
                .append(MetricsProperties.Key.PREVIOUS_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .build();

        log(stage, metricsProperties);
    }

    /**
     * Convenience form with no extra attributes; append() returns early on null.
     */
    public void logStage(MetricsEvent stage, long stageTime, long totalTime) {
        logStage(stage, stageTime, totalTime, null);
    }

    /**
     * A failure has no cancellation value, so the string "NONE" is recorded for it.
     */
    public void logStageFailure(MetricsEvent failure, MetricsEvent stage, long stageTime, long totalTime, BelsarioError error) {
        logStageCancelledOrFailure(failure, stage, stageTime, totalTime, "NONE", error);
    }

    /**
     * A cancellation has no error, so FAILURE_VALUE falls back to the NONE key in
     * logStageCancelledOrFailure.
     */
    public void logStageCancelled(MetricsEvent cancellation, MetricsEvent stage, long stageTime, long totalTime, String cancelValue) {
        logStageCancelledOrFailure(cancellation, stage, stageTime, totalTime, cancelValue, null);
    }

    /**
     * The event logged is the cancellation or failure event itself; the stage it interrupted
     * travels only as the CURRENT_STAGE property, alongside that stage's elapsed time and the
     * running total.
     */
    public void logStageCancelledOrFailure(MetricsEvent cancellationOrFailure, MetricsEvent stage, long stageTime, long totalTime, String cancelValue, BelsarioError error) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(MetricsProperties.Key.CURRENT_STAGE, stage)
                .append(MetricsProperties.Key.CURRENT_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .append(MetricsProperties.Key.CANCELLATION_VALUE, cancelValue)
                .append(MetricsProperties.Key.FAILURE_VALUE, null != error ? error.getError() : MetricsProperties.Key.NONE)
                .build();
        log(cancellationOrFailure, metricsProperties);
    }

    public void newTVView(VideoInfo video) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(video)
                .build();

        log(MetricsEvent.NEW_TV_VIEW, metricsProperties);
    }

    /**
     * A VideoInfo supplied directly is tagged as coming via smart play; the Object overload below
     * tags it false.
     */
    public void newMobileView(final VideoInfo video) {
        newMobileView(video, true);
    }

    /**
     * Shared body of both public overloads; fromSmartPlay becomes the VIA_SMART_PLAY property.
     */
    private void newMobileView(final VideoInfo video, boolean fromSmartPlay) {
        MetricsProperties metricsProperties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(video)
                .append(MetricsProperties.Key.VIA_SMART_PLAY, fromSmartPlay)
                .build();

        log(MetricsEvent.NEW_MOBILE_VIEW, metricsProperties);
    }

    /**
     * Wraps an app-specific video object in a VideoInfo and resolves its metadata first, so the
     * event is logged asynchronously, from the callback, and only if the fetch succeeds.
     */
    public void newMobileView(final Object appVideoObject) {
        // Check if we can successfully extract video meta data from the object
        final VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(appVideoObject);
        videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata> () {
            @Override
            public void onSuccess(VideoMetadata metadata) {
                // Logged with fromSmartPlay false, separating views reported through an app object
                // from those reported with a ready VideoInfo.
                newMobileView(videoInfo, false);

            }

            @Override
            public void onFailure(BelsarioError error) {
                // No event is sent on failure; only this warning records that the view happened.
                Logger.w(LOG_TAG, "Not logging new mobile view. Got error while trying to fetch metadata for " + appVideoObject);
            }
        });
    }

    /**
     * Carries only the builder defaults plus the network BSSID as distinct_id, with no device
     * lists or selection state, so discovery events are keyed by the Wi-Fi access point rather
     * than by a screen device.
     */
    public void deviceDiscoveryStarted() {
        String bssid = Environment.getNetworkInfo().getBssid();
        MetricsProperties properties = new Builder()
                .append(MetricsProperties.Key.distinct_id, bssid)
                .build();
        log(MetricsEvent.DEVICE_DISCOVERY_STARTED, properties);
    }


    /**
     * Same payload as deviceDiscoveryStarted under a different event; newDeviceDiscovered triggers
     * it for Wi-Fi and WAN devices.
     */
    public void deviceDiscoveryUpdated() {
        String bssid = Environment.getNetworkInfo().getBssid();
        MetricsProperties properties = new Builder()
                .append(MetricsProperties.Key.distinct_id, bssid)
                .build();
        log(MetricsEvent.DEVICE_DISCOVERY_UPDATED, properties);
    }


    /**
     * Reports a discovered device at most a configured number of times per DeviceInstance, since
     * the counter lives on the device object. A null device is ignored.
     */
    public void newDeviceDiscovered(DeviceInstance device) {
        if (null == device) {
            return;
        }

        // Do not log device discovered event if it has reached the limit for the device
        long deviceDiscoveredEventLimit = 3;
        // The limit comes from feature config, defaulting to 3 when the key is absent.
        deviceDiscoveredEventLimit = ConfigManager.getInstance().getFeatureIntegerConfig("metricsParams.deviceDiscoveredEventLimit", 3);
        // With a limit of 3, calls finding counts 0, 1 and 2 log and increment; the fourth call
        // finds 3 and stops, so each device instance yields at most three events. A limit of 0
        // suppresses them all.
        if (device.mDeviceDiscoveredEventCount >= deviceDiscoveredEventLimit) {
            Logger.v(LOG_TAG, "Not logging device discovered. Exceeds per device limit = " + deviceDiscoveredEventLimit);
            return;
        }
        // Incremented before any asynchronous work, so a device still counts toward the limit even
        // if its deferred event is delayed.
        device.mDeviceDiscoveredEventCount++;

        // Log device discovery updated if WiFi or WAN
        if (DeviceType.WAN_DEVICE == device.mBelsarioDeviceType || DeviceType.WIFI_DEVICE == device.mBelsarioDeviceType) {
            deviceDiscoveryUpdated();
        }

        // Per-device identity and hardware fields plus this phone's own friendly name; the
        // device-list snapshot used by other events is not included.
        final MetricsProperties properties = new Builder().appendDevice(device).appendRemoteFriendlyName()
                .build();
        // add attributes which may need some network calls
        properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, "UNKNOWN");
        properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, "UNKNOWN");
        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, "UNKNOWN");
        // If the device is available for cast connect, query device for other useful information.
        boolean checkingAppStatus = false;
        // App status is queried only for a known device type that config allows and that has a
        // controller; every other device is logged right away with the placeholders.
        if (!device.getDeviceType().equals(DeviceType.UNKNOWN)) {
            if (device.isAllowedByConfig() && null != device.mDeviceController) {
                boolean requiresAppInstall = device.mDeviceController.requiresAppInstall();
                properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, requiresAppInstall);
                // Falls back to "UNKNOWN" when the controller reports an empty app ID.
                properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, ((device.mDeviceController != null && !device.mDeviceController.getAppID().isEmpty())? device.mDeviceController.getAppID(): "UNKNOWN"));
                if (requiresAppInstall) {
                    // Set before the query so the synchronous log at the end is skipped; the
                    // callback then sends exactly one DEVICE_DISCOVERED event, either after
                    // success or after failure.
                    checkingAppStatus = true;
                    device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean appInstalled) {
                            // The same properties object, captured as final, is filled in and
                            // logged from the callback, whichever thread delivers it.
                            properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, appInstalled);
                            log(MetricsEvent.DEVICE_DISCOVERED, properties);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            // A failed install check is reported as not installed rather than left
                            // "UNKNOWN".
                            properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, false);
                            log(MetricsEvent.DEVICE_DISCOVERED, properties);
                        }
                    });
                }
            }
        }

        // Covers every path that started no app-status query, so each device passing the limit
        // logs exactly once.
        if (!checkingAppStatus) {
            log(MetricsEvent.DEVICE_DISCOVERED, properties);
        }
    }

    /**
     * Single gate for all events: it needs both a sink and the enabled flag. Otherwise the event
     * is dropped and a debug line records which condition failed.
     */
    private void log(MetricsEvent event, MetricsProperties properties) {
        if (null != mMetrics && mEnabled) {
            Logger.d(LOG_TAG, String.format("Logging %s event", event.name()));
            mMetrics.log(event, properties);
        } else {
            Logger.d(LOG_TAG, String.format("Failed to log %s event.\nStatus: initialized = %s, enabled = %s", event.name(), null != mMetrics, mEnabled));
        }
    }

    // =============================================================================
    // Builder for populating MetricsProperties
    // =============================================================================

    private static class Builder {

        /**
         * Static, so the entry point set by appendEntryPoint in one Builder is the default for
         * every Builder created afterwards; it stays UNKNOWN until sdkEntry runs.
         */
        private static EntryPointManager.EntryPoint mEntryPoint = EntryPointManager.EntryPoint.UNKNOWN;

        /**
         * Each Builder fills a fresh properties object, and build() returns that same object
         * rather than a copy.
         */
        private MetricsProperties mProperties = new MetricsProperties();

        /**
         * Null in every new Builder, so appendGeoLocation creates a new GeoProvider for each event
         * built.
         */
        private GeoProvider mGeoProvider;

        /**
         * Every event therefore starts with defaults, geolocation and time zone before the
         * caller's append chain adds anything.
         */
        Builder() {
            appendDefaults();
            appendGeoLocation();
            appendTimeZone();
        }

        private void appendDefaults() {
            // Default values for keys affected by configuration
            boolean isPhoneDevice = UiUtils.isPhone(mContext);
            // Classifies this phone-side device as mobile or tablet from UiUtils.isPhone, recorded
            // under the remote device screen-type key.
            MetricsProperties.Key remoteDeviceScreenType = (isPhoneDevice? MetricsProperties.Key.mobile: MetricsProperties.Key.tablet);
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint);
            mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, remoteDeviceScreenType);

            // Fixed SDK version string and the platform release name describe the sending side.
            mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, "6.5.6-native_mini_player-rc9");
            mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE);
        }

        Builder append(MetricsProperties.Key key, Object value) {
            mProperties.put(key, value);
            return this;
        }

        /**
         * Copies another properties object key by key, turning each string key back into a Key
         * enum constant.
         */
        Builder append(MetricsProperties properties) {
            if (null == properties) {
                return this;
            }
            String keyStr;
            Object value;
            Iterator<String> iterator = properties.getProperties().keys();
            while (iterator.hasNext()) {
                try {
                    keyStr = iterator.next();
                    value = properties.getProperties().get(keyStr);
                    // Key.valueOf throws for a name with no matching constant; the catch below
                    // logs a warning and skips that entry, so one bad key does not drop the rest.
                    mProperties.put(MetricsProperties.Key.valueOf(keyStr), value);
                } catch (Exception e) {
                    // key missing in MetricsProperties.Key
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
            return this;
        }

        /**
         * Starts from the ID utility's device name and uses the Bluetooth adapter name instead
         * only when the BLUETOOTH permission is granted.
         */
        Builder appendRemoteFriendlyName() {
            String friendlyName = IDUtils.getMyDeviceName();
            try {
                int permission = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    // getDefaultAdapter returns null on hardware without Bluetooth; the resulting
                    // exception is caught, keeping the fallback name.
                    friendlyName = BluetoothAdapter.getDefaultAdapter().getName();
                }
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            mProperties.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME, friendlyName);
            return this;
        }

        /**
         * Formats the current moment with the "ZZZZ" pattern to capture the default zone's offset;
         * if formatting throws, the empty string is stored instead.
         */
        Builder appendTimeZone() {
            String timeZoneString = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ");
                timeZoneString = sdf.format(new Date());
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            mProperties.put(MetricsProperties.Key.TIMEZONE, timeZoneString);
            return this;
        }

        Builder appendGeoLocation() {
            if (null == mGeoProvider) {
                mGeoProvider = new GeoProvider(mContext);
            }
            // A coordinate of exactly 0 is treated as missing: a latitude of 0.0 becomes
            // "UNKNOWN", while 51.5 becomes "51.5". Latitude and longitude are judged separately.
            double lat = mGeoProvider.getLatitude();
            double lon = mGeoProvider.getLongitude();
            String latitude = (lat != 0 ? String.valueOf(lat) : "UNKNOWN");
            String longitude = (lon != 0 ? String.valueOf(lon) : "UNKNOWN");
            mProperties.put(MetricsProperties.Key.GEO_LAT, latitude);
            mProperties.put(MetricsProperties.Key.GEO_LONG, longitude);
            return this;
        }

        /**
         * Writes the static field as well as this event's property, which is what carries the
         * entry point into later events.
         */
        Builder appendEntryPoint(EntryPointManager.EntryPoint entryPoint) {
            mEntryPoint = entryPoint;
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint);
            return this;
        }

        /**
         * True when the cache holds at least one allowed device; zero allowed devices gives false.
         */
        Builder appendIsAllowedScreenDeviceAvailable() {
            mProperties.put(MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE, mDeviceCache.getAllowedDeviceCount() > 0);
            return this;
        }

        Builder appendIsAnyScreenDeviceAvailable() {
            mProperties.put(MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE, mDeviceCache.getFoundDeviceCount() > 0);
            return this;
        }

        /**
         * One entry per found device, each being its type, so two devices of the same type appear
         * twice; an empty cache yields an empty array.
         */
        Builder appendAllScreenDevicesList() {
            Collection<DeviceInstance> mAllDevices = mDeviceCache.getFoundDeviceList();
            JSONArray allDeviceList = new JSONArray();
            for (DeviceInstance device : mAllDevices) {
                allDeviceList.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, allDeviceList);
            return this;
        }

        /**
         * Same shape as the all-devices list but limited to the cache's allowed devices.
         */
        Builder appendAllowedScreenDevicesList() {
            ArrayList<DeviceInstance> mAllowedDevices = mDeviceCache.getAllowedDeviceList();
            JSONArray deviceList = new JSONArray();
            for (DeviceInstance device : mAllowedDevices) {
                deviceList.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, deviceList);
            return this;
        }

        /**
         * The device's unique ID is used both as distinct_id and as the screen device ID; optional
         * fields are added only when non-null, so absent attributes are left out of the event
         * entirely.
         */
        Builder appendDevice(DeviceInstance device) {
            mProperties.put(MetricsProperties.Key.distinct_id, device.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, device.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, device.getAllowStatus().name());
            if (device.mIdfa != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_IDFA, device.mIdfa);
            }
            if (device.mFriendlyName != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, device.mFriendlyName);
            }
            if (device.mSerialNumber != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, device.mSerialNumber);
            }
            if (device.mWifiSSID != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, device.mWifiSSID);
            }
            if (device.mWifiBSSID != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, device.mWifiBSSID);
            }
            if (device.mWifiMac != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, device.mWifiMac);
            }
            if (device.mEthMac != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, device.mEthMac);
            }
            if (device.mMacAddress != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, device.mMacAddress);
            }
            if (device.mDeviceVersion != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, device.mDeviceVersion);
            }
            if (device.mModelName != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, device.mModelName);
            }
            if (device.mModelNumber != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, device.mModelNumber);
            }
            if (device.mManufacturer != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, device.mManufacturer);
            }
            if (device.getDeviceType() != null) {
                // Stores the type as its name string.
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, device.getDeviceType().name());
            }
            if (device.getRealIP() != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, device.getRealIP());
            }

            return this;
        }

        /**
         * The local device counts as no selection; in that case, or with nothing selected, all
         * three fields stay "UNKNOWN". Unlike appendDevice, the type is stored as the DeviceType
         * value itself, and a selected device's manufacturer and model are copied even when null.
         */
        Builder appendSelectedScreenDevice() {
            DeviceType deviceType = DeviceType.UNKNOWN;
            String manufacturer = "UNKNOWN";
            String modelName = "UNKNOWN";
            DeviceInstance selectedDevice = getSelectedDevice();
            if (null != selectedDevice && !DeviceInstance.getLocalDevice().equals(selectedDevice)) {
                deviceType = selectedDevice.getDeviceType();
                manufacturer = selectedDevice.mManufacturer;
                modelName = selectedDevice.mModelName;
            }
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceType);
            mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, manufacturer);
            mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, modelName);
            return this;
        }

        /**
         * Uses the same test as appendSelectedScreenDevice, so this flag is true exactly when
         * those fields describe a real remote device.
         */
        Builder appendIsScreenDeviceSelected() {
            boolean isScreenDeviceSelected = false;
            DeviceInstance selectedDevice = getSelectedDevice();
            if (null != selectedDevice && !DeviceInstance.getLocalDevice().equals(selectedDevice)) {
                isScreenDeviceSelected = true;
            }
            mProperties.put(MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED, isScreenDeviceSelected);
            return this;
        }

        /**
         * Reads the model's current video, as opposed to the requested one used by
         * appendRequestedVideoInfo.
         */
        Builder appendCurrentVideoInfo() {
            return appendVideoInfo(mVideoModel.getCurrentVideo());
        }

        Builder appendRequestedVideoInfo() {
            return appendVideoInfo(mVideoModel.getRequestedVideo());
        }

        /**
         * A null VideoInfo leaves all three fields "UNKNOWN"; otherwise isLive becomes "true" or
         * "false" as text, and the GUID and title are stored as returned.
         */
        Builder appendVideoInfo(VideoInfo videoInfo) {
            String guid = "UNKNOWN";
            String title = "UNKNOWN";
            String isLive = "UNKNOWN";
            if (videoInfo != null) {
                guid = videoInfo.getGUID();
                title = videoInfo.getTitle();
                isLive = String.valueOf(videoInfo.isLive());
            }
            mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);
            mProperties.put(MetricsProperties.Key.VIDEO_TITLE, title);
            mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, isLive);
            return this;
        }

        /**
         * Each argument that is null or empty is stored as "UNKNOWN", so the deep-link event
         * always has all four keys.
         */
        Builder appendDeepLinkInfo(String videoGUID, String sourceApplication, String remoteSessionID, String remoteReferrerURL) {
            if (null == videoGUID || videoGUID.isEmpty()) {
                videoGUID = "UNKNOWN";
            }
            mProperties.put(MetricsProperties.Key.VIDEO_ID, videoGUID);

            if (sourceApplication == null || sourceApplication.isEmpty()) {
                sourceApplication = "UNKNOWN";
            }
            mProperties.put(MetricsProperties.Key.SOURCE_APPLICATION, sourceApplication);

            if (remoteSessionID == null || remoteSessionID.isEmpty()) {
                remoteSessionID = "UNKNOWN";
            }
            mProperties.put(MetricsProperties.Key.REMOTE_SESSION_ID, remoteSessionID);

            if (remoteReferrerURL == null || remoteReferrerURL.isEmpty()) {
                remoteReferrerURL = "UNKNOWN";
            }
            mProperties.put(MetricsProperties.Key.REMOTE_REFERRER, remoteReferrerURL);

            return this;
        }

        /**
         * Returns the live object; a caller changing it afterwards, as newDeviceDiscovered does,
         * changes what gets logged.
         */
        MetricsProperties build() {
            return mProperties;
        }

        /**
         * Reads the current selection on each call, so the two selection appends in one chain each
         * query the model separately.
         */
        private DeviceInstance getSelectedDevice() {
            return mDeviceModel.getSelectedDevice();
        }

    }

}
