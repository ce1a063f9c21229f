package tv.belsario.api.session;

import java.util.Locale;

import tv.belsario.model.types.devices.DeviceInstance;

/**
 * Describes a specific Belsario-enabled screen (TV)
 *
 * <ul>
 * <li><b>getFriendlyName()</b><br> - to get the casting screen's friendly name</li>
 * <li><b>getModel()</b><br> - to get the casting screen's model</li>
 * <li><b>toString()</b><br> - to get a string representation of the casting screen</li>
 * </ul>
 */
public class ScreenInfo {

    private String mFriendlyName;
    private String mModel;

    /**
     * Always throws, so every instance comes from the package-private DeviceInstance constructor
     * below.
     */
    public ScreenInfo() {
        throw new RuntimeException("Must initialize ScreenInfo with DeviceInstance");
    }

    /**
     * Name and model are read once here, so later changes to the device's fields do not show in
     * this object.
     */
    ScreenInfo(DeviceInstance device) {
        mFriendlyName = device.mFriendlyName;
        mModel = device.mModelName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getModel() {
        return mModel;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%-20s: %s\n%-20s: %s",
                "Friendly name", mFriendlyName, "Model", mModel);
    }

}
