/*
 * Wraps a DeviceController to expose volume and mute control. When the device is absent or has no
 * volume support, each call logs a warning and returns a neutral default. One internal
 * IVolumeStatusListener is registered with the device only while client listeners exist. Its
 * notifications are reposted through AsyncManager.runOnUI and passed to every client listener.
 * tearDown unregisters it, drops all listeners and detaches the device.
 */
package tv.belsario.api.session;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class VolumeClient {

    private static final String LOG_TAG = "VolumeClient";

    /**
     * A copy-on-write set ignores duplicates, and dispatch iterates a snapshot, so a listener may
     * remove itself inside its own callback.
     */
    private final CopyOnWriteArraySet<Listener> mVolumeChangedListeners;

    // MARK: Constructor

    /**
     * This constructor is declared private so that it is not invoked inadvertently from user-code
     *
     * @exception RuntimeException
     */
    private VolumeClient() {
        throw new RuntimeException("Must initialize VolumeClient with a DeviceController");
    }

    VolumeClient(DeviceController deviceController) {
        mVolumeChangedListeners = new CopyOnWriteArraySet<>();
        mDeviceController = deviceController;
    }

    public boolean supportsVolumeControl() {
        return null != mDeviceController && mDeviceController.supportsVolumeControl();
    }

    /**
     * Falls back to 1.0, the value toString reports as the maximum, so only supportsVolumeControl
     * tells that default from a real reading.
     */
    public float getVolume() {
        if (supportsVolumeControl() && null != mDeviceController) {
            return mDeviceController.getVolume();
        }
        printUnsupportedCommandWarning();
        return 1.0f;
    }

    public void setVolume(float volume) {
        if (supportsVolumeControl()) {
            if (null != mDeviceController) {
                mDeviceController.setVolume(volume);
            }
        } else {
            printUnsupportedCommandWarning();
        }
    }

    public boolean isMute() {
        if (supportsVolumeControl() && null != mDeviceController) {
            return mDeviceController.isMute();
        }
        printUnsupportedCommandWarning();

        return false;
    }

    public void setMute(boolean mute) {
        if (supportsVolumeControl()) {
            if (null != mDeviceController) {
                mDeviceController.setMute(mute);
            }
        } else {
            printUnsupportedCommandWarning();
        }
    }

    /**
     * The bridge is registered only when the set goes from empty to non-empty, so several clients
     * share one device registration.
     */
    public void addVolumeChangedListener(Listener listener) {
        if (mVolumeChangedListeners.isEmpty() && null != mDeviceController) {
            mDeviceController.addVolumeStatusListener(mVolumeStatusListener);
        }
        mVolumeChangedListeners.add(listener);
    }

    public void removeVolumeChangedListener(Listener listener) {
        mVolumeChangedListeners.remove(listener);
        if (mVolumeChangedListeners.isEmpty() && null != mDeviceController) {
            mDeviceController.removeVolumeStatusListener(mVolumeStatusListener);
        }
    }

    /**
     * Null entries are skipped, and listeners receive no values, so they read getVolume or isMute
     * themselves.
     */
    private void onVolumeChanged() {
        for (Listener listener : mVolumeChangedListeners) {
            if (null != listener) {
                listener.onVolumeChanged();
            }
        }
    }

    /**
     * Bridge held by the device: the reported volume and mute values are dropped, and only the
     * fact of a change is reposted to the UI through AsyncManager.
     */
    private IVolumeStatusListener mVolumeStatusListener = new IVolumeStatusListener() {
        @Override
        public void onVolumeChanged(float volume, boolean mute) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    VolumeClient.this.onVolumeChanged();
                }
            });
        }
    };


    // A reference to the active connection or connection in progress
    private DeviceController mDeviceController;

    // MARK: Lifecycle

    void tearDown() {
        // The bridge is registered only while listeners exist, so it is removed only in that case;
        // nulling the controller then sends later calls to the unsupported path.
        if (null != mVolumeChangedListeners) {
            if (!mVolumeChangedListeners.isEmpty() && null != mDeviceController) {
                mDeviceController.removeVolumeStatusListener(mVolumeStatusListener);
            }
            mVolumeChangedListeners.clear();
        }

        mDeviceController = null;
    }

    // MARK: Utility

    private void printUnsupportedCommandWarning() {
        Logger.w(LOG_TAG, "Volume controls not supported for current screen device");
    }

    // MARK: Printable Overrides

    @Override
    public String toString() {
        // Calls getVolume and isMute, so printing a client without volume support logs the warning
        // twice.
        return String.format(Locale.US,
                "%-20s: %s\n" +
                        "%-20s: %f\n" +
                        "%-20s: %1.0f\n" +
                        "%-20s: %-20s",
                "Supports volume", supportsVolumeControl(),
                "Current volume", getVolume(),
                "Volume max", 1.0,
                "Is mute", isMute());
    }

    // Listeners

    /**
     * An interface definition for a callback to be invoked when the media volume of the
     * current remote screen device changes.
     */
    public interface Listener {

        /**
         * Called when the remote media volume changes.
         */
        void onVolumeChanged();
    }
}
