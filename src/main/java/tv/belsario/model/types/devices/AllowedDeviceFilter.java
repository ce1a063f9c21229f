/*
 * Decides whether discovered services and devices pass regular-expression filters keyed by
 * attribute name. isServiceOfDeviceType picks the filter map, preferring the device type's
 * configured filters when that type is in the allowed set, and passes it to
 * doesServiceMatchFilters, which requires each recognised attribute to fully match its pattern
 * through isMatching. isAllowed applies the same idea to a DeviceInstance with a smaller set of
 * keys. An exception while reading an attribute or matching counts as a rejection.
 */
package tv.belsario.model.types.devices;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.Set;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Logger;

/**
 * Class which checks if a given device is allowed
 */
public class AllowedDeviceFilter {
    private static final String LOG_TAG = "AllowedDeviceFilter";

    /**
     * Filter map keys; each names one attribute whose value is matched against the entry's value,
     * a regular expression.
     */
    private static final String MANUFACTURER = "manufacturer";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_NUMBER = "modelNumber";
    private static final String INTERNAL_IP = "internalIP";
    private static final String IS_ON_LOCAL_NETWORK = "isOnLocalNetwork";
    private static final String HAS_IPV6 = "hasIPv6";

    public static boolean isServiceOfDeviceType(@NonNull ServiceInstance serviceInstance,
                               @NonNull DeviceType deviceType,
                               @NonNull Map<String, String> defaultInferDeviceFilters) {
        Logger.v(LOG_TAG, "isServiceOfDeviceType " + deviceType + " with default inferDeviceFilters " + defaultInferDeviceFilters);
        // The defaults stay in effect unless config supplies a non-empty filter map for an allowed
        // device type; an empty config map falls back to the defaults.
        Map<String, String> inferDeviceFilters = defaultInferDeviceFilters;
        try {
            ConfigManager configManager = ConfigManager.getInstance();
            Set<String> allowedSet = configManager.getAllowedDeviceSet();
            if (null != allowedSet && allowedSet.contains(deviceType.mConfigName)) {
                ScreenDeviceConfig screenDeviceConfig = deviceType.getDeviceConfig();
                if (null != screenDeviceConfig) {
                    Map<String, String> configInferDeviceFilters = screenDeviceConfig.mFilters;
                    if (null != configInferDeviceFilters && configInferDeviceFilters.size() > 0) {
                        Logger.v(LOG_TAG, "Use config inferDeviceFilters " + configInferDeviceFilters);
                        inferDeviceFilters = configInferDeviceFilters;
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "EXCEPTION in fetching allowedDeviceSet/screenDeviceConfig from config");
        }
        return doesServiceMatchFilters(serviceInstance, inferDeviceFilters);
    }

    public static boolean doesServiceMatchFilters(@NonNull ServiceInstance serviceInstance,
                                            @NonNull Map<String, String> inferDeviceFilters) {
        // Every recognised entry must match, so an empty map or one holding only unknown keys
        // returns true.
        for (Map.Entry<String, String> entry : inferDeviceFilters.entrySet()) {
            String key = entry.getKey();
            String matcher = entry.getValue();
            try {
                String value;
                switch (key) {
                    case MANUFACTURER: value = serviceInstance.mManufacturer; break;
                    case FRIENDLY_NAME: value = serviceInstance.mFriendlyName; break;
                    case MODEL_NAME: value = serviceInstance.mModelName; break;
                    case MODEL_NUMBER: value = serviceInstance.mModelNumber; break;
                    case INTERNAL_IP: value = serviceInstance.mInternalIP; break;
                    // Boolean attributes are compared as text, so the pattern must match "true" or
                    // "false"; a null flag throws here and the catch below rejects the service.
                    case IS_ON_LOCAL_NETWORK: value = serviceInstance.mIsOnLocalNetwork.toString(); break;
                    case HAS_IPV6: value = serviceInstance.mHasIPv6.toString(); break;
                    // Unknown keys are skipped instead of rejecting the service.
                    default: continue;
                }
                boolean match = isMatching(value, matcher);
                if (!match) {
                    return false;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "EXCEPTION while checking service filter");
                return false;
            }
        }
        return true;
    }

    public static boolean isAllowed(@NonNull Map<String, String> filters,
                                    @NonNull DeviceInstance device) {
        // Only friendly name, model name and model number are checked; other keys leave the result
        // unchanged. Example: {modelName: "TV.*"} passes a device with model TV-55 and rejects
        // SetTop-1.
        boolean allowed = true;
        if (null != filters) {
            for (Map.Entry<String,String> entry : filters.entrySet()) {
                String key = entry.getKey();
                String matcher = entry.getValue();
                try {
                    switch (key) {
                        case FRIENDLY_NAME:
                            allowed = device.mFriendlyName.matches(matcher);
                            break;
                        case MODEL_NAME:
                            allowed = device.mModelName.matches(matcher);
                            break;
                        case MODEL_NUMBER:
                            allowed = device.mModelNumber.matches(matcher);
                            break;
                    }
                    // If we are disallowing, just return
                    if (!allowed) {
                        return false;
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Error checking device filter");
                    return false;
                }
            }
        }
        return allowed;
    }

    @VisibleForTesting
    public static boolean isMatching(@NonNull String s, @NonNull String matcher) {
        // Null inputs return false instead of throwing, so a missing service attribute simply
        // fails its filter.
        if (null == s || null == matcher) {
            Logger.w(LOG_TAG, "FOUND NULL text or matcher while matching regex");
            return false;
        }
        // String.matches requires the whole string to match: "Acme TV" matches "Acme.*" but not
        // "Acme".
        return s.matches(matcher);
    }

}
