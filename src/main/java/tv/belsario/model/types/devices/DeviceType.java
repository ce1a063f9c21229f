package tv.belsario.model.types.devices;

import tv.belsario.api.ScreenType;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

import static tv.belsario.model.types.services.ServiceType.*;

/**
 * Kinds of device. For each:
 * <ul>
 * <li>mConfigName: its key in the cloud config (allowed devices, screen device configs)</li>
 * <li>mDeviceName: short name shown to the user; mFullName: full name (allowed screen list)</li>
 * <li>required services: a device of this type is complete only with all of them</li>
 * <li>all services: the service types that may be attached to a device of this type</li>
 * </ul>
 */
public enum DeviceType {

    // Android (this phone)
    ANDROID("android", "Phone", "Android Phone", new ServiceType[]{}, new ServiceType[]{}),

    // Special
    UNKNOWN("unknown", "Unknown", "Unknown Device", new ServiceType[]{}, new ServiceType[]{}),
    BAD_DEVICE("bad_device", "Unsupported", "Unsupported Device", new ServiceType[]{}, new ServiceType[]{}),
    TEST_DEVICE("test_device", "Test Device", "Test Device", new ServiceType[]{TEST}, new ServiceType[]{TEST}),
    TEST_DEVICE_WITH_CHROMECAST("test_device_with_chromecast", "Test Device", "Test Device with Chromecast", new ServiceType[]{TEST}, new ServiceType[]{TEST}),
    TEST_DEVICE_WITH_NO_APP_INSTALL("test_device_with_no_app_install", "Test Device", "Test Device without App Install", new ServiceType[]{TEST}, new ServiceType[]{TEST}),
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL("test_device_with_pairing_no_app_install", "Test Device", "Test Device with Pairing without App Install", new ServiceType[]{TEST}, new ServiceType[]{TEST}),
    TEST_DEVICE_PAIRING("test_device_pairing", "Test Device", "Test Device with Pairing", new ServiceType[]{TEST}, new ServiceType[]{TEST}),
    WAN_DEVICE("wan_device", "WAN Device", "WAN Device", new ServiceType[]{ServiceType.WAN_DEVICE}, new ServiceType[]{ServiceType.WAN_DEVICE}),
    WIFI_DEVICE("wifi_device", "WiFi Device", "WiFi Device", new ServiceType[]{ServiceType.WIFI_DEVICE}, new ServiceType[]{ServiceType.WIFI_DEVICE}),

    // Apple TV
    APPLETV("appletv", "Apple TV", "Apple TV", new ServiceType[]{AIRPLAY}, new ServiceType[]{AIRPLAY}),

    // Roku
    ROKU("roku", "Roku", "Roku", new ServiceType[]{ECP, DIAL}, new ServiceType[]{ECP, DIAL}),

    // FireTV
    FIRETV("firetv", "Fire TV", "Amazon Fire TV", new ServiceType[]{DIAL}, new ServiceType[]{DIAL}),

    // Chromecast
    CHROMECAST("chromecast", "Chromecast", "Google Chromecast", new ServiceType[]{GOOGLECAST}, new ServiceType[]{GOOGLECAST, DIAL, VIZIOCAST}),
    VERIZON_STREAM_TV("verizon_stream_tv", "Stream TV", "Verizon Stream TV", new ServiceType[]{GOOGLECAST}, new ServiceType[]{GOOGLECAST}),

    // LG
    LG_NETCAST("lg_netcast", "LG TV", "LG NetCast TV", new ServiceType[]{MEDIA_RENDERER}, new ServiceType[]{MEDIA_RENDERER}),
    LG_WEBOS("lg_webos", "LG TV", "LG webOS TV", new ServiceType[]{ServiceType.LG_WEBOS}, new ServiceType[]{ServiceType.LG_WEBOS}),

    // Vizio
    VIZIO_SMARTCAST("vizio_smartcast", "Vizio TV", "Vizio SmartCast TV", new ServiceType[]{VIZIOCAST}, new ServiceType[]{VIZIOCAST}),
    VIZIO("vizio", "Vizio TV", "Vizio TV", new ServiceType[]{DIAL}, new ServiceType[]{DIAL}),

    // Sony
    SONYTV_2014("sonytv_2014", "Sony TV", "Sony TV", new ServiceType[]{SONY_SCALAR_WEB_API}, new ServiceType[]{SONY_SCALAR_WEB_API, SONY_IRCC}),
    SONY_ANDROID_TV("sony_android_tv", "Sony TV", "Sony Android TV", new ServiceType[]{GOOGLECAST}, new ServiceType[]{GOOGLECAST, SONY_SCALAR_WEB_API, DIAL}),
    SONY_BDP("sony_bdp", "Sony Blu-ray", "Sony Blu-ray Player", new ServiceType[]{DIAL}, new ServiceType[]{DIAL}),

    // Samsung
    SAMSUNGTV_SMART("samsungtv_smart", "Samsung TV", "Samsung Smart TV", new ServiceType[]{SAMSUNG_MSF}, new ServiceType[]{SAMSUNG_MSF, DIAL}),
    SAMSUNGTV_TIZEN("samsungtv_tizen", "Samsung TV", "Samsung Tizen TV", new ServiceType[]{SAMSUNG_MSF}, new ServiceType[]{SAMSUNG_MSF, DIAL}),

    // Xbox One
    XBOX_ONE("xbox_one", "Xbox One", "Microsoft Xbox One", new ServiceType[]{DIAL}, new ServiceType[]{DIAL, MEDIA_RENDERER});

    private static final String LOG_TAG = "DeviceType";

    public final String mConfigName;
    public final String mDeviceName;
    public final String mFullName;
    private final ServiceType[] mRequiredServices;
    private final ServiceType[] mAllServices;
    private final ScreenType mScreenType;

    DeviceType(String configName, String deviceName, String fullName,
               ServiceType[] requiredServices, ServiceType[] allServices) {
        mConfigName = configName;
        mDeviceName = deviceName;
        mFullName = fullName;
        mRequiredServices = requiredServices;
        mAllServices = allServices;
        mScreenType = new ScreenType(configName);
    }

    /**
     * @return the type whose config name is configName, UNKNOWN if none
     */
    public static DeviceType getDeviceType(String configName) {
        for (DeviceType deviceType : values()) {
            if (deviceType.mConfigName.equals(configName)) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public ScreenType getScreenType() {
        return mScreenType;
    }

    public ServiceType[] getRequiredServices() {
        return mRequiredServices;
    }

    public ServiceType[] getAllServices() {
        return mAllServices;
    }

    public boolean canAttachServiceType(ServiceType serviceType) {
        for (ServiceType st : mAllServices) {
            if (st == serviceType) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return this type's screen device config from the cloud config, null if the type is not
     * configured or no config is loaded
     */
    public ScreenDeviceConfig getDeviceConfig() {
        try {
            return ConfigManager.getInstance().getScreenDeviceConfig(mConfigName);
        } catch (ConfigDBException e) {
            Logger.w(LOG_TAG, "No config for " + mConfigName + ": " + e.getMessage());
            return null;
        }
    }
}
