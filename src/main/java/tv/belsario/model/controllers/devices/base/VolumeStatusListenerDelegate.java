/*
 * Keeps a set of volume listeners and passes each notify call on to all of them.
 */
package tv.belsario.model.controllers.devices.base;

import java.util.concurrent.CopyOnWriteArraySet;

public class VolumeStatusListenerDelegate {
    /**
     * This set ignores duplicate adds and iterates over a snapshot, so listeners may add or remove
     * themselves during notify without errors.
     */
    private CopyOnWriteArraySet<IVolumeStatusListener> mListeners = new CopyOnWriteArraySet<>();

    public void addListener(IVolumeStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IVolumeStatusListener listener) {
        mListeners.remove(listener);
    }

    public void notify(float newVolume, boolean isMute) {
        // A listener that throws stops delivery to those after it.
        for (IVolumeStatusListener listener: mListeners) {
            listener.onVolumeChanged(newVolume, isMute);
        }
    }
}
