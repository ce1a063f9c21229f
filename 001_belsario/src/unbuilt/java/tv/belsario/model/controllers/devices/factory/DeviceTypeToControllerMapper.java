/*
 * Maps a discovered device's type to the kind of controller that should drive it, using a fixed
 * table built once when the class loads. Callers use the two-argument get when they have the
 * device's screen-app config, because one device type gets a different controller type when that
 * config asks for the full app. Otherwise it falls through to the one-argument get. A null device,
 * or a type absent from the table, yields UNKNOWN, so neither method returns null.
 */
package tv.belsario.model.controllers.devices.factory;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class DeviceTypeToControllerMapper {

    /**
     * Filled only by the static block below and never changed afterwards, so every lookup reads a
     * fixed table. Several device types share one controller type, so the table can't be inverted
     * to find a single device type.
     */
    private static HashMap<DeviceType, DeviceControllerType> map = new HashMap<DeviceType, DeviceControllerType>();

    static {

        map.put(DeviceType.ANDROID, DeviceControllerType.ANDROID);

        map.put(DeviceType.UNKNOWN, DeviceControllerType.UNKNOWN);
        map.put(DeviceType.BAD_DEVICE, DeviceControllerType.BAD_DEVICE);
        map.put(DeviceType.TEST_DEVICE, DeviceControllerType.TEST_DEVICE);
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
        map.put(DeviceType.VERIZON_STREAM_TV, DeviceControllerType.CHROMECAST_ASSIST);
        
        map.put(DeviceType.LG_NETCAST, DeviceControllerType.LG_NETCAST);
        map.put(DeviceType.LG_WEBOS, DeviceControllerType.LG_WEBOS);

        map.put(DeviceType.VIZIO_SMARTCAST, DeviceControllerType.VIZIO_SMARTCAST);
        map.put(DeviceType.VIZIO, DeviceControllerType.VIZIO);

        
        map.put(DeviceType.SONYTV_2014, DeviceControllerType.SONYTV_2014);
        map.put(DeviceType.SONY_ANDROID_TV, DeviceControllerType.CHROMECAST);
        map.put(DeviceType.SONY_BDP, DeviceControllerType.SONY_BDP);
        
        map.put(DeviceType.SAMSUNGTV_SMART, DeviceControllerType.SAMSUNGTV_SMART);
        map.put(DeviceType.SAMSUNGTV_TIZEN, DeviceControllerType.SAMSUNGTV_TIZEN);

        map.put(DeviceType.XBOX_ONE, DeviceControllerType.XBOX_ONE);
        
    }
    
    /**
     * The device-type test runs before the table lookup, so the override wins. The app-type check
     * ignores case, so "FULL" or "Full" also picks the full-app controller. A null config or a
     * null mAppType falls back to the table entry for that type.
     */
    public static DeviceControllerType get(DeviceInstance deviceInstance, ScreenDeviceConfig deviceAppConfig) {

        if (null == deviceInstance) {
            return DeviceControllerType.UNKNOWN;
        }

        // EXCEPTION 1: If LG_WEBOS and App config is "full", use the full-app controller
        if (deviceInstance.getDeviceType().equals(DeviceType.LG_WEBOS) && null != deviceAppConfig && null != deviceAppConfig.mAppType && deviceAppConfig.mAppType.equalsIgnoreCase("full")) {
            return DeviceControllerType.LG_WEBOS__FULL_APP;
        }
        
        // Use generic mapping
        return get(deviceInstance);
    }

    public static DeviceControllerType get(DeviceInstance deviceInstance) {

        if (null == deviceInstance) {
            return DeviceControllerType.UNKNOWN;
        }

        // Use generic mapping
        if (map.containsKey(deviceInstance.getDeviceType())) {
            return map.get(deviceInstance.getDeviceType());
        }

        return DeviceControllerType.UNKNOWN;
    }

}
