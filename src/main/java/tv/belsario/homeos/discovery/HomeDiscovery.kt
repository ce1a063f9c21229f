package tv.belsario.homeos.discovery

/**
 * Home OS device discovery: the devices the SDK may cast to, and listeners told when they change.
 */
interface HomeDiscovery {

    interface Listener {
        fun onDevicesChanged(devices: List<HomeDevice>)
    }

    fun getDevices(): MutableList<HomeDevice>

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)
}
