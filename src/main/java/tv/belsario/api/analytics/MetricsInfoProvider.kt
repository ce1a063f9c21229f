/*
 * Builds a snapshot of SDK state for analytics in a MetricsProperties bag. The snapshot holds the
 * entry point and flow options, screen type, OS, carrier, network and Wi-Fi details, time zone and
 * location, discovered and allowed devices, the selected and auto-selected device, and the
 * requested video with its custom metadata and stream info. getCoreMetricsProperties is the only
 * public entry point: it replaces the shared mProperties field with a new instance and then runs
 * each private append step in a fixed order. Each step writes its keys into that field, and many
 * string values fall back to "UNKNOWN" when their source is missing or empty.
 */
package tv.belsario.api.analytics

import android.os.Build
import android.text.TextUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import tv.belsario.api.SmartPlayCardVisibility
import tv.belsario.api.SmartPlayOptions
import tv.belsario.api.BelsarioContext
import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.core.VideoInfo
import tv.belsario.environment.Environment
import tv.belsario.metrics.GeoProvider
import tv.belsario.metrics.MetricsProperties
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.devices.DeviceType
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.utils.CarrierInfo
import tv.belsario.utils.JSONUtils
import tv.belsario.utils.Logger

class MetricsInfoProvider {
    /**
     * Tag passed to Logger by the flow, time zone and custom-data steps.
     */
    private val LOG_TAG = "VZBSDK_MetricsInfoProvider"
    /**
     * Shared target of every append step. It is replaced at the start of each
     * getCoreMetricsProperties call, so a later call writes into a new instance and leaves an
     * earlier returned object untouched.
     */
    private var mProperties = MetricsProperties()

    fun getCoreMetricsProperties(): MetricsProperties {
        // A new instance drops keys from the previous snapshot, such as the SCREEN_* keys that
        // appendSelectedScreenDevice puts only when a remote device is selected.
        mProperties = MetricsProperties()

        appendDefaults()
        // Runs after appendDefaults. When an entry point manager exists, its workflow-state entry
        // point is put under SDK_ENTRY_POINT after the default value from the workflow manager.
        addFlowAttributes()
        appendTimeZone()
        appendGeoLocation()
        appendIsAllowedScreenDeviceAvailable()
        appendIsAnyScreenDeviceAvailable()
        appendAllScreenDevicesList()
        appendAllowedScreenDevicesList()
        appendSelectedScreenDevice()
        appendIsScreenDeviceSelected()
        appendIsAutoSelectedScreenDevice()
        appendRequestedVideoInfo()

        return mProperties
    }

    /**
     * Puts keys that need no selected device or video: entry point, screen type, OS and carrier
     * data, network and Wi-Fi details, and the discovered devices split into WAN and Wi-Fi lists.
     */
    private fun appendDefaults () {
        val entryPoint = BelsarioUi.getWorkflowManager().lastWorkflowEntryPoint
        mProperties.put(
            MetricsProperties.Key.SDK_ENTRY_POINT,
            entryPoint.toString()
        )

        // Stays UNKNOWN when there is no application context; otherwise UiUtils.isPhone chooses
        // between mobile and tablet.
        var deviceType = MetricsProperties.Key.UNKNOWN
        val context = BelsarioContext.getInstance().applicationContext
        if (context != null) {
            if (UiUtils.isPhone(context)) {
                deviceType = MetricsProperties.Key.mobile
            } else {
                deviceType = MetricsProperties.Key.tablet
            }
        }
        mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, deviceType)

        // Add remote sdk version
        mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, "6.5.7-persistent_mini_cast_bar-rc3")
        mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE)

        // Receives the same context as above, which may be null here.
        val carrierInfo =
            CarrierInfo(context)
        mProperties.put(
            MetricsProperties.Key.REMOTE_DEVICE_REGISTERED_CARRIERS,
            carrierInfo.registeredCarriers
        )
        mProperties.put(
            MetricsProperties.Key.REMOTE_DEVICE_CURRENT_CARRIERS,
            carrierInfo.currentCarriers
        )

        val networkInfo = Environment.getNetworkInfo()

        val networkSessionId: String = networkInfo.sessionId
        // The Wi-Fi fields below are read only when this is true; otherwise the count stays 0 and
        // every string stays empty, so each is reported as "UNKNOWN".
        var isConnectedToWiFi = networkInfo.isConnectedToLocalNetwork

        var wifionCount = 0
        var wifiSSID = ""
        var wifiBSSID = ""
        var externalIpAddress = ""
        var ipV6Address = ""
        if (isConnectedToWiFi) {
            wifionCount = Environment.getNetworkManager().wifiOnCount
            wifiSSID = networkInfo.ssid
            wifiBSSID = networkInfo.bssid
            // A ConfigDBException gives an empty string, which the put below turns into "UNKNOWN",
            // so a config read failure does not abort the snapshot.
            externalIpAddress = try {
                ConfigManager.getInstance().externalIPV4Address
            } catch (ex: ConfigDBException) {
                ""
            }
            ipV6Address = try {
                ConfigManager.getInstance().getIPv6Address()
            } catch (ex: ConfigDBException) {
                ""
            }
        }

        // Each empty or null string is replaced with "UNKNOWN" via TextUtils.isEmpty, so these
        // keys are always present with a non-empty value.
        mProperties.put(MetricsProperties.Key.WIFI_CONNECTED, isConnectedToWiFi)
        mProperties.put(MetricsProperties.Key.WIFI_SSID, if (TextUtils.isEmpty(wifiSSID)) "UNKNOWN" else wifiSSID)
        mProperties.put(MetricsProperties.Key.WIFI_BSSID, if (TextUtils.isEmpty(wifiBSSID)) "UNKNOWN" else wifiBSSID)
        mProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, wifionCount)
        mProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS, if (TextUtils.isEmpty(externalIpAddress)) "UNKNOWN" else externalIpAddress)
        mProperties.put(MetricsProperties.Key.IPV6_ADDRESS, if (TextUtils.isEmpty(ipV6Address)) "UNKNOWN" else ipV6Address)
        mProperties.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID, if (TextUtils.isEmpty(networkSessionId)) "UNKNOWN" else networkSessionId)

        val wans = ArrayList<String>()
        val wifis = ArrayList<String>()
        for (device in DeviceCache.getInstance().foundDeviceList) {
            // One line per device, e.g. "id::abc--fn::Living
            // Room--man::Acme--modname::X1--modnum::100--snum::S9". String.format writes a null
            // field as "null".
            val tmpStr = String.format(
                "id::%s--fn::%s--man::%s--modname::%s--modnum::%s--snum::%s",
                device.mBelsarioUniqueDeviceID,
                device.mFriendlyName,
                device.mManufacturer,
                device.mModelName,
                device.mModelNumber,
                device.mSerialNumber
            )
            // Devices of any other type are formatted but land in neither list.
            if (device.mBelsarioDeviceType == DeviceType.WAN_DEVICE) {
                wans.add(tmpStr)
            } else if (device.mBelsarioDeviceType == DeviceType.WIFI_DEVICE) {
                wifis.add(tmpStr)
            }
        }

        mProperties.put(
            MetricsProperties.Key.WANS,
            wans
        )
        mProperties.put(
            MetricsProperties.Key.WIFIS,
            wifis
        )
    }

    /**
     * Does nothing when no entry point manager has been created, so SDK_ENTRY_POINT then keeps the
     * appendDefaults value and the smart-play keys are not put.
     */
    private fun addFlowAttributes() {
        val entryPointManager = BelsarioUi.getWorkflowManager().lastCreatedEntryPointManager
        if (entryPointManager != null) {
            val workflowState = entryPointManager.workflowState
            mProperties.put(
                MetricsProperties.Key.SDK_ENTRY_POINT,
                workflowState.getEntryPoint()
            )
            val smartPlayOptions =
                workflowState.getSmartPlayOptions()
            appendSmartPlayOptions(smartPlayOptions)
        }
    }

    private fun appendSmartPlayOptions(smartPlayOptions: SmartPlayOptions?) {
        // Null when smartPlayOptions is null, and that null is put as the value.
        val isFromSmartNotification = smartPlayOptions?.isFromSmartNotification
        Logger.v(LOG_TAG, "Adding flow parameter isFromSmartNotification = $isFromSmartNotification")
        mProperties.put(
            MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION,
            isFromSmartNotification
        )

        // The default matches the ShowHideBasedOnConfiguration case, so null options and an
        // unmatched enum value both report "ShowHideBasedOnConfiguration".
        var value = "ShowHideBasedOnConfiguration"
        val cardVisibilityPref = smartPlayOptions?.smartPlayCardVisibility
        if (cardVisibilityPref != null) {
            when (cardVisibilityPref) {
                SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration -> {
                    value = "ShowHideBasedOnConfiguration"
                }
    
                SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow -> {
                    value = "ForceShow"
                }
    
                SmartPlayCardVisibility.SmartPlayCardVisibilityForceHide -> {
                    value = "ForceHide"
                }

                else -> {
                    // No action needed
                }
            }
        }

        mProperties.put(MetricsProperties.Key.SMART_PLAY_CARD_VISIBILITY, value)
    }

    /**
     * Formats the current date with pattern "ZZZZ" in the default zone and locale. Any exception
     * is logged and the key gets an empty string, not "UNKNOWN".
     */
    private fun appendTimeZone() {
        var timeZoneString = ""
        try {
            timeZoneString =
                SimpleDateFormat("ZZZZ").format(Date())
        } catch (ex: Exception) {
            Logger.w(
                LOG_TAG,
                ex.localizedMessage
            )
        }
        mProperties.put(MetricsProperties.Key.TIMEZONE, timeZoneString)
    }

    /**
     * No application context means no GeoProvider, so both coordinates stay 0.0.
     */
    private fun appendGeoLocation() {
        var mGeoProvider: GeoProvider? = null
        val context = BelsarioContext.getInstance().applicationContext
        if (context != null) {
            mGeoProvider = GeoProvider(context)
        }

        var lat = 0.0
        var lng = 0.0
        if (mGeoProvider != null) {
            lat = mGeoProvider.latitude
            lng = mGeoProvider.longitude
        }

        var location_lat = "UNKNOWN"
        var location_long = "UNKNOWN"
        // A coordinate of exactly 0.0 is treated as missing: lat 0.0 gives "UNKNOWN", while lat
        // 37.5 gives "37.5". A real equator or prime-meridian position is therefore reported as
        // "UNKNOWN" too.
        if (lat != 0.0) location_lat = java.lang.Double.toString(lat)
        if (lng != 0.0) location_long = java.lang.Double.toString(lng)

        mProperties.put(MetricsProperties.Key.GEO_LAT, location_lat)
        mProperties.put(MetricsProperties.Key.GEO_LONG, location_long)
    }

    /**
     * True when the cache counts at least one allowed device; 0 gives false.
     */
    private fun appendIsAllowedScreenDeviceAvailable() {
        mProperties.put(
            MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
            DeviceCache.getInstance().allowedDeviceCount > 0
        )
    }

    /**
     * Uses the found-device count, so it can be true while the allowed check above is false.
     */
    private fun appendIsAnyScreenDeviceAvailable() {
        mProperties.put(
            MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE,
            DeviceCache.getInstance().foundDeviceCount > 0
        )
    }

    /**
     * Stores one entry per found device holding only its device type, so two TVs of the same type
     * produce two equal entries; an empty cache gives an empty array.
     */
    private fun appendAllScreenDevicesList() {
        val mAllDevices: Collection<DeviceInstance> =
            DeviceCache.getInstance().foundDeviceList

        val allDeviceList = JSONArray()
        for (deviceInstance in mAllDevices) {
            allDeviceList.put(deviceInstance.deviceType)
        }
        mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, allDeviceList)
    }

    /**
     * Same shape as the found-device list, but built from the allowed devices.
     */
    private fun appendAllowedScreenDevicesList() {
        val mAllowedDevices: Collection<DeviceInstance> =
            DeviceCache.getInstance().allowedDeviceList

        val deviceList = JSONArray()
        for (deviceInstance in mAllowedDevices) {
            deviceList.put(deviceInstance.deviceType)
        }
        mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, deviceList)
    }

    /**
     * Type, manufacturer and model name are always put, as "UNKNOWN" defaults when no remote
     * device is selected. The other SCREEN_* keys are put only for a remote device.
     */
    private fun appendSelectedScreenDevice() {
        val device = getSelectedDevice()

        // Set defaults
        var screenDeviceType = DeviceType.UNKNOWN
        var screenDevieManufacturer = "UNKNOWN"
        var screenDeviceModelName = "UNKNOWN"

        device?.let {
            // A selection equal to the local device counts as no remote screen, so the defaults
            // are kept.
            if (DeviceInstance.getLocalDevice() != device) { // Not a self device
                screenDeviceType = device.deviceType
                screenDevieManufacturer = device.mManufacturer
                screenDeviceModelName = device.mModelName
                mProperties.put(
                    MetricsProperties.Key.SCREEN_DEVICE_ID,
                    device.mBelsarioUniqueDeviceID
                )
                mProperties.put(
                    MetricsProperties.Key.SCREEN_ALLOWED_STATUS,
                    device.allowStatus.name
                )
                // Each optional attribute is put only when non-null, so absent fields leave their
                // key out instead of storing null.
                if (device.mIdfa != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_IDFA,
                    device.mIdfa
                )
                if (device.mFriendlyName != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_FRIENDLY_NAME,
                    device.mFriendlyName
                )
                if (device.mSerialNumber != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_SERIAL_NUMBER,
                    device.mSerialNumber
                )
                if (device.mWifiSSID != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_WIFI_SSID,
                    device.mWifiSSID
                )
                if (device.mWifiBSSID != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_WIFI_BSSID,
                    device.mWifiBSSID
                )
                if (device.mWifiMac != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS,
                    device.mWifiMac
                )
                if (device.mEthMac != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS,
                    device.mEthMac
                )
                if (device.mMacAddress != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_MAC_ADDRESS,
                    device.mMacAddress
                )
                if (device.mDeviceVersion != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_DEVICE_VERSION,
                    device.mDeviceVersion
                )
                if (device.mModelNumber != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_MODEL_NUMBER,
                    device.mModelNumber
                )
                if (device.realIP != null) mProperties.put(
                    MetricsProperties.Key.SCREEN_INTERNAL_IP,
                    device.realIP
                )
            }
        }

        mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, screenDeviceType)
        mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, screenDevieManufacturer)
        mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, screenDeviceModelName)
    }

    /**
     * True only when a device is selected and it is not the local device; null or local selection
     * gives false.
     */
    private fun appendIsScreenDeviceSelected() {
        val device = getSelectedDevice()
        var isScreenDeviceSelected = false
        device?.let {
            if (DeviceInstance.getLocalDevice() != device) { // Not a local device
                isScreenDeviceSelected = true // Assume a discovered device
            }
        }
        mProperties.put(
            MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED,
            isScreenDeviceSelected
        )
    }

    /**
     * Both selection steps read the current selection through this method, so they agree unless it
     * changes between the two calls.
     */
    private fun getSelectedDevice(): DeviceInstance? {
        return CurrentDeviceModelFactory.getInstance().selectedDevice
    }

    /**
     * True only when the last created entry point manager exists and its automatic-selection state
     * holds a device instance; it does not check that this device is the one currently selected.
     */
    private fun appendIsAutoSelectedScreenDevice() {
        var isAutoSelectedScreenDevice = false
        val lastCreatedEntryPoint = BelsarioUi.getWorkflowManager().lastCreatedEntryPointManager
        lastCreatedEntryPoint?.let {
            val workflowState = lastCreatedEntryPoint.workflowState
            val autoDeviceSelectedInstance = workflowState
                .automaticDeviceSelectionState
                .automaticallySelectedDeviceInstance
            autoDeviceSelectedInstance?.let {
                isAutoSelectedScreenDevice = true
            }
        }
        mProperties.put(MetricsProperties.Key.AUTO_SELECTED, isAutoSelectedScreenDevice)
    }

    private fun appendRequestedVideoInfo() {
        appendVideoInfo(CurrentVideoModel.getInstance().requestedVideo)
    }

    /**
     * With a null videoInfo all three keys get "UNKNOWN". Otherwise isLive is stored as the string
     * "true" or "false", not as a boolean.
     */
    private fun appendVideoInfo(videoInfo: VideoInfo?) {
        var videoId = "UNKNOWN"
        var videoTitle = "UNKNOWN"
        var videoIsLive = "UNKNOWN"

        videoInfo?.let {
            videoId = videoInfo.guid
            videoTitle = videoInfo.title
            videoIsLive = videoInfo.isLive.toString()
        }

        mProperties.put(MetricsProperties.Key.VIDEO_ID, videoId)
        mProperties.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle)
        mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, videoIsLive)

        // Receives the same possibly null videoInfo; each helper checks for null itself.
        appendCustomMetadata(videoInfo)
        appendCustomStreamInfo(videoInfo)
    }

    /**
     * Skips when videoInfo or its metadata is null, or when customMetadata has no keys. Otherwise
     * the nested object is flattened, its keys are prefixed with "CUSTOM_METADATA" and "_", and
     * the result is merged into the snapshot.
     */
    private fun appendCustomMetadata(videoInfo: VideoInfo?) {
        // Add as separate keys and prefix each key with "CUSTOM_METADATA"
        run base@{
            // The labelled run block lets this early return leave only the block, so a missing
            // video or metadata just adds no custom keys.
            videoInfo?.metadata ?: return@base
            videoInfo.metadata.customMetadata.let { customMetadata ->
                if (customMetadata.length() > 0) {
                    val customMetadataFlattened = JSONObject()
                    // A JSONException is logged, and the merge below still runs with
                    // customMetadataFlattened as it stands after the failed flatten.
                    try {
                        JSONUtils.flatten(
                            null,
                            videoInfo.metadata.customMetadata,
                            customMetadataFlattened
                        )
                    } catch (e: JSONException) {
                        Logger.e(
                            LOG_TAG,
                            "Error flattening custommetadata keys : " + e.localizedMessage
                        )
                    }
                    mProperties.combine(
                        JSONUtils.prefixAttributeKeysWith(
                            "CUSTOM_METADATA",
                            "_",
                            customMetadataFlattened
                        )
                    )
                }
            }
        }
    }

    /**
     * Works like appendCustomMetadata, but on the stream info's customStreamInfo with the
     * "CUSTOM_STREAMINFO" prefix.
     */
    private fun appendCustomStreamInfo(videoInfo: VideoInfo?) {
        run base@{
            videoInfo?.streamInfo ?: return@base
            videoInfo.streamInfo.customStreamInfo.let { customStreamInfo ->
                if (customStreamInfo.length() > 0) {
                    val customStreamInfoFlattened = JSONObject()
                    // A flatten failure is logged and does not stop the merge, so the snapshot is
                    // still returned with whatever this object holds.
                    try {
                        JSONUtils.flatten(
                            null,
                            videoInfo.streamInfo.customStreamInfo,
                            customStreamInfoFlattened
                        )
                    } catch (e: JSONException) {
                        Logger.e(
                            LOG_TAG,
                            "Error flattening customstreaminfo keys : " + e.localizedMessage
                        )
                    }
                    mProperties.combine(
                        JSONUtils.prefixAttributeKeysWith(
                            "CUSTOM_STREAMINFO",
                            "_",
                            customStreamInfoFlattened
                        )
                    )
                }
            }
        }
    }
}
