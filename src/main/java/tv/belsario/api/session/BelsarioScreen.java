package tv.belsario.api.session;

import java.util.Locale;

import tv.belsario.api.ScreenType;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * Describes a specific Belsario-enabled screen (TV)
 *
 * <ul>
 * <li><b>getScreenInfo()</b><br> - to get casting Belsario screen info</li>
 * <li><b>getScreenType()</b><br> - to get the casting Belsario screen type</li>
 * <li><b>toString()</b><br> - to get a string representation of the casting Belsario screen</li>
 * </ul>
 */
public class BelsarioScreen {

    private ScreenType mScreenType;
    private ScreenInfo mScreenInfo;

    /**
     * Always throws, because a screen must be built from a DeviceInstance.
     */
    public BelsarioScreen() {
        throw new RuntimeException("Must initialize BelsarioScreen with a DeviceInstance");
    }

    /**
     * Type and info are read from the device once. Later changes to the device do not show here.
     */
    public BelsarioScreen(DeviceInstance device) {
        mScreenType = device.getDeviceType().getScreenType();
        mScreenInfo = new ScreenInfo(device);
    }


    /**
     * Returns screen type of the Belsario screen
     *
     * @return ScreenType
     */
    public ScreenType getScreenType() {
        return mScreenType;
    }

    /**
     * Returns screen info of the Belsario screen
     *
     * @return ScreenInfo
     */
    public ScreenInfo getScreenInfo() {
        return mScreenInfo;
    }

    @Override
    public String toString() {
        // Prints the screen info rows, then the screen type on its own line.
        return String.format(Locale.US, "%s\n%s", getScreenInfo().toString(), getScreenType().toString());
    }

}
