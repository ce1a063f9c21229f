/*
 * Adapts the device cache to the home discovery interface. getDevices takes a snapshot of the
 * cache's allowed devices as HomeDevice values. subscribe registers a local broadcast receiver
 * that notifies discovery listeners whenever the device-cache-changed action is broadcast, and
 * unsubscribe removes it. Both use the application context kept at construction.
 */
package tv.belsario.homeos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.homeos.discovery.HomeDiscoveryCommon
import tv.belsario.model.discovery.manager.DeviceCache

class HomeDiscoveryAndroidImpl(context: Context) : HomeDiscoveryCommon() {
    private val context: Context

    /**
     * The receiver ignores the intent and its extras; any broadcast matching the filter only
     * triggers a listener notification.
     */
    private val deviceCacheReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            notifyDiscoveryListeners()
        }
    }

    init {
        // The application context is kept instead of the passed context, so an Activity given to
        // the constructor is not held by this object.
        this.context = context.applicationContext
    }

    override fun getDevices(): MutableList<HomeDevice> {
        val deviceInstanceList = DeviceCache.getInstance().allowedDeviceList

        // Builds a new list on each call. Each device's type comes from its device type's config
        // name through HomeDeviceType.ofValue.
        return deviceInstanceList.map { device ->
            HomeDevice(
                deviceId = device.mBelsarioUniqueDeviceID,
                friendlyName = device.mFriendlyName,
                modelName = device.mModelName,
                modelNumber = device.mModelNumber,
                manufacturer = device.mManufacturer,
                type = HomeDeviceType.ofValue(device.deviceType.mConfigName)
            )
        }.toMutableList()
    }

    override fun subscribe() {
        LocalBroadcastManager
            .getInstance(context)
            .registerReceiver(deviceCacheReceiver, IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"))
    }

    override fun unsubscribe() {
        LocalBroadcastManager
            .getInstance(context)
            .unregisterReceiver(deviceCacheReceiver)
    }
}
