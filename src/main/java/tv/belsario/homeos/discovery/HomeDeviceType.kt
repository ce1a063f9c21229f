package tv.belsario.homeos.discovery

/**
 * Kind of a HomeDevice. value is the device type's config name (DeviceType.mConfigName).
 */
enum class HomeDeviceType(val value: String) {
    UNKNOWN("unknown"),
    ROKU("roku"),
    FIRETV("firetv"),
    CHROMECAST("chromecast"),
    VERIZON_STREAM_TV("verizon_stream_tv"),
    APPLETV("appletv"),
    LG_NETCAST("lg_netcast"),
    LG_WEBOS("lg_webos"),
    VIZIO("vizio"),
    VIZIO_SMARTCAST("vizio_smartcast"),
    SONYTV_2014("sonytv_2014"),
    SONY_ANDROID_TV("sony_android_tv"),
    SONY_BDP("sony_bdp"),
    SAMSUNGTV_SMART("samsungtv_smart"),
    SAMSUNGTV_TIZEN("samsungtv_tizen"),
    XBOX_ONE("xbox_one"),
    TEST_DEVICE("test_device"),
    TEST_DEVICE_WITH_CHROMECAST("test_device_with_chromecast"),
    TEST_DEVICE_WITH_NO_APP_INSTALL("test_device_with_no_app_install"),
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL("test_device_with_pairing_no_app_install"),
    TEST_DEVICE_PAIRING("test_device_pairing");

    companion object {
        /**
         * The type with the given config name; UNKNOWN for any other name (the phone, WAN and
         * WiFi devices among them).
         */
        fun ofValue(value: String?): HomeDeviceType {
            return values().firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
