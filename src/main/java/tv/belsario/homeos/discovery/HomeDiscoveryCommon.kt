package tv.belsario.homeos.discovery

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Owns the listeners. The platform side subscribes to device changes while there is at least one
 * listener and calls notifyDiscoveryListeners on each change.
 */
abstract class HomeDiscoveryCommon : HomeDiscovery {
    private val listeners = CopyOnWriteArraySet<HomeDiscovery.Listener>()

    protected abstract fun subscribe()

    protected abstract fun unsubscribe()

    @Synchronized
    override fun addListener(listener: HomeDiscovery.Listener) {
        if (listeners.add(listener) && listeners.size == 1) {
            subscribe()
        }
    }

    @Synchronized
    override fun removeListener(listener: HomeDiscovery.Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            unsubscribe()
        }
    }

    protected fun notifyDiscoveryListeners() {
        val devices = getDevices()
        for (listener in listeners) {
            listener.onDevicesChanged(devices)
        }
    }
}
