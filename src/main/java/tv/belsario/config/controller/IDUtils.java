package tv.belsario.config.controller;

import android.os.Build;

import tv.belsario.config.api.ConfigManager;

/**
 * IDs of this phone.
 */
public class IDUtils {

    /**
     * @return the ID the SDK made for this phone (kept in the config DB), null before
     * ConfigManager.initWithoutFetch
     */
    public static String getMyDeviceID() {
        return ConfigManager.getInstance().getDeviceID();
    }

    /**
     * @return the phone's maker and model, e.g. "Google Pixel 7"
     */
    public static String getMyDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
