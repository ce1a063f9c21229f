/*
 * Resolves which DeviceControllerType a device uses, through a fixed table filled once in the
 * static initializer. The two-argument get first checks the one case the table cannot express, an
 * LG_WEBOS device whose config names a full app, and then falls back to the one-argument lookup. A
 * null device, or a device type missing from the table, resolves to UNKNOWN. Some device types
 * share a controller type: SONY_ANDROID_TV and TEST_DEVICE_WITH_CHROMECAST both map to CHROMECAST.
 */
package tv.belsario.model.controllers.devices.factory;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

/**
 * Maps the device type to the device controller type
 */
public class DeviceTypeToControllerMapper {

    /**
     * Written only during class initialization, so later lookups read a complete table without
     * locking.
     */
    private static HashMap<DeviceType, DeviceControllerType> map = new HashMap<DeviceType, DeviceControllerType>();

    static {
        map.put(DeviceType.ANDROID, DeviceControllerType.ANDROID);
        map.put(DeviceType.UNKNOWN, DeviceControllerType.UNKNOWN);
        map.put(DeviceType.BAD_DEVICE, DeviceControllerType.BAD_DEVICE);
        map.put(DeviceType.TEST_DEVICE, DeviceControllerType.TEST_DEVICE);
        // A test device type borrows the real Chromecast controller type instead of a TEST_ one.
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
        map.put(DeviceType.VERIZON_STREAM_TV, DeviceControllerType.VERIZON_STREAM_TV);
        map.put(DeviceType.LG_NETCAST, DeviceControllerType.LG_NETCAST);
        map.put(DeviceType.LG_WEBOS, DeviceControllerType.LG_WEBOS);
        map.put(DeviceType.VIZIO_SMARTCAST, DeviceControllerType.VIZIO_SMARTCAST);
        map.put(DeviceType.VIZIO, DeviceControllerType.VIZIO);
        map.put(DeviceType.SONYTV_2014, DeviceControllerType.SONYTV_2014);
        // Shares the Chromecast controller type; there is no separate controller type for this
        // device.
        map.put(DeviceType.SONY_ANDROID_TV, DeviceControllerType.CHROMECAST);
        map.put(DeviceType.SONY_BDP, DeviceControllerType.SONY_BDP);
        map.put(DeviceType.SAMSUNGTV_SMART, DeviceControllerType.SAMSUNGTV_SMART);
        map.put(DeviceType.SAMSUNGTV_TIZEN, DeviceControllerType.SAMSUNGTV_TIZEN);
        map.put(DeviceType.XBOX_ONE, DeviceControllerType.XBOX_ONE);
    }

    /**
     * Example: LG_WEBOS with mAppType "Full" returns LG_WEBOS__FULL_APP because the comparison is
     * equalsIgnoreCase. With a null config, a null mAppType or any other value, it falls through
     * to the table and returns LG_WEBOS.
     */
    public static DeviceControllerType get(DeviceInstance deviceInstance, ScreenDeviceConfig deviceAppConfig) {

        if (null == deviceInstance)
            return DeviceControllerType.UNKNOWN;

        if (deviceInstance.getDeviceType().equals(DeviceType.LG_WEBOS) &&
                (null != deviceAppConfig) &&
                (null != deviceAppConfig.mAppType) && deviceAppConfig.mAppType.equalsIgnoreCase("full"))
            return DeviceControllerType.LG_WEBOS__FULL_APP;

        return get(deviceInstance);

    }

    public static DeviceControllerType get(DeviceInstance deviceInstance) {

        if (null == deviceInstance)
            return DeviceControllerType.UNKNOWN;

        // A device type absent from the table gets UNKNOWN, and so does a null device type,
        // because containsKey(null) is false when no null key was put.
        if (map.containsKey(deviceInstance.getDeviceType()))
            return map.get(deviceInstance.getDeviceType());
        else
            return DeviceControllerType.UNKNOWN;

    }
}
