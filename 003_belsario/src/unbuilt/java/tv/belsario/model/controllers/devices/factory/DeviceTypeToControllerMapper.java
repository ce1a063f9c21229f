/*
 * Turns a device's DeviceType into the DeviceControllerType that the controller factories build
 * from, using a static table filled once when the class loads. The two-argument get adds one
 * config-driven override for LG webOS before falling back to the same table lookup. A null
 * instance or a device type with no entry in the table yields UNKNOWN rather than null.
 */
package tv.belsario.model.controllers.devices.factory;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class DeviceTypeToControllerMapper {

    /**
     * Several keys share one controller type; for example, CHROMECAST, SONY_ANDROID_TV and
     * TEST_DEVICE_WITH_CHROMECAST all resolve to DeviceControllerType.CHROMECAST. Only the static
     * block below writes to this map.
     */
    private static HashMap<DeviceType, DeviceControllerType> map = new HashMap<>();

    static {
        map.put(DeviceType.ANDROID, DeviceControllerType.ANDROID);
        map.put(DeviceType.UNKNOWN, DeviceControllerType.UNKNOWN);
        map.put(DeviceType.BAD_DEVICE, DeviceControllerType.BAD_DEVICE);
        map.put(DeviceType.TEST_DEVICE, DeviceControllerType.TEST_DEVICE);
        // The Chromecast test device reuses the real Chromecast controller type instead of a
        // test-specific one.
        map.put(DeviceType.TEST_DEVICE_WITH_CHROMECAST, DeviceControllerType.CHROMECAST);
        map.put(DeviceType.TEST_DEVICE_WITH_NO_APP_INSTALL, DeviceControllerType.TEST_DEVICE_WITH_NO_APP_INSTALL);
        map.put(DeviceType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL, DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL);
        map.put(DeviceType.TEST_DEVICE_PAIRING, DeviceControllerType.TEST_DEVICE_PAIRING);
        map.put(DeviceType.WAN_DEVICE, DeviceControllerType.WAN_DEVICE);
        map.put(DeviceType.WIFI_DEVICE, DeviceControllerType.WIFI_DEVICE);
        map.put(DeviceType.APPLETV, DeviceControllerType.APPLETV);
        map.put(DeviceType.ROKU, DeviceControllerType.ROKU);
        map.put(DeviceType.FIRETV, DeviceControllerType.FIRETV);
        map.put(DeviceType.CHROMECAST, DeviceControllerType.CHROMECAST);
        map.put(DeviceType.LG_NETCAST, DeviceControllerType.LG_NETCAST);
        map.put(DeviceType.LG_WEBOS, DeviceControllerType.LG_WEBOS);
        map.put(DeviceType.VIZIO_SMARTCAST, DeviceControllerType.VIZIO_SMARTCAST);
        map.put(DeviceType.VIZIO, DeviceControllerType.VIZIO);
        map.put(DeviceType.SONYTV_2014, DeviceControllerType.SONYTV_2014);
        // Sony Android TVs are driven by the Chromecast controller type, not a Sony-specific one.
        map.put(DeviceType.SONY_ANDROID_TV, DeviceControllerType.CHROMECAST);
        map.put(DeviceType.SONY_BDP, DeviceControllerType.SONY_BDP);
        map.put(DeviceType.SAMSUNGTV_SMART, DeviceControllerType.SAMSUNGTV_SMART);
        map.put(DeviceType.SAMSUNGTV_TIZEN, DeviceControllerType.SAMSUNGTV_TIZEN);
        map.put(DeviceType.XBOX_ONE, DeviceControllerType.XBOX_ONE);


    }

    /**
     * Only LG_WEBOS can be redirected. When the config's mAppType equals "full", ignoring case so
     * "FULL" also matches, the result is LG_WEBOS__FULL_APP. A null config, a null mAppType or any
     * other app type falls through to the table lookup, which gives LG_WEBOS.
     */
    public static DeviceControllerType get(DeviceInstance instance, ScreenDeviceConfig deviceAppConfig) {
        if (null == instance) {
            return DeviceControllerType.UNKNOWN;
        } else {
            // getDeviceType() is the receiver of equals here, so it must be non-null on this path.
            if (instance.getDeviceType().equals(DeviceType.LG_WEBOS)) {
                // webOS devices configured with the "full" app type use the full-app controller
                if (null != deviceAppConfig) {
                    if (null != deviceAppConfig.mAppType && deviceAppConfig.mAppType.equalsIgnoreCase("full")) {
                        return DeviceControllerType.LG_WEBOS__FULL_APP;
                    }
                }
            }
            return get(instance);
        }
    }

    public static DeviceControllerType get(DeviceInstance instance) {
        if (null == instance) {
            return DeviceControllerType.UNKNOWN;
        }

        // Checking containsKey first makes an unmapped type return UNKNOWN instead of the null
        // that get alone would give.
        if (map.containsKey(instance.getDeviceType())) {
            return map.get(instance.getDeviceType());
        } else {
            return DeviceControllerType.UNKNOWN;
        }
    }
}
