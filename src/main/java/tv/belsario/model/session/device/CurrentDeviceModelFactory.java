/*
 * Hands out one shared CurrentDeviceModel, created lazily on first use as a
 * ReconnectingDeviceModel under double-checked locking; setInstance lets tests swap in another
 * model.
 */
package tv.belsario.model.session.device;

import androidx.annotation.VisibleForTesting;

public class CurrentDeviceModelFactory {
    /**
     * Volatile makes the unlocked null check see a fully constructed model.
     */
    private static volatile CurrentDeviceModel sInstance = null;
    private static Object lock = new Object();

    /**
     * Lazily creates one model under the lock, and it is always a ReconnectingDeviceModel.
     */
    public static CurrentDeviceModel getInstance() {

        if (null == sInstance) {
            synchronized (lock) {
                if (null == sInstance) {
                    sInstance = new ReconnectingDeviceModel();
                }
            }
        }

        return sInstance;
    }

    @VisibleForTesting
    public static void setInstance(CurrentDeviceModel currentDeviceModel) {
        // Skips the lock; passing null makes the next getInstance() build a fresh model.
        sInstance = currentDeviceModel;
    }
}
