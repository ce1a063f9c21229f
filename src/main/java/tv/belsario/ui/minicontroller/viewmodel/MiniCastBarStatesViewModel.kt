/*
 * Works out which state the mini cast bar should show and which device it should feature, and
 * holds the style resources read for it. init subscribes to session state changes and to local
 * broadcasts of device cache changes, then pushes the current session state and device choice at
 * once, so observers get values without waiting for an event. Session changes update
 * stateLiveData, while cache broadcasts rerun the device pick that feeds priorityDeviceLiveData
 * and can also force the no-device state. onStop, given a context, drops both subscriptions.
 * applyAttributeSet fills the style fields, and setImageViewScaleType reads the scale type it
 * stores.
 */
package tv.belsario.ui.minicontroller.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionState
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.utils.Logger

class MiniCastBarStatesViewModel : ViewModel(), SessionStateListener {

    private val LOG_TAG = "VZBSDK_MiniCastBarStatesViewModel"

    /**
     * Set from BelsarioContext in onStart and kept so that onStop removes this listener from the
     * same manager.
     */
    var sessionManager: BelsarioSessionManager? = null

    private val _stateLiveData = MutableLiveData<MiniCastBarState>()
    val stateLiveData: LiveData<MiniCastBarState> = _stateLiveData

    private val _priorityDeviceLiveData = MutableLiveData<DeviceInstance>()
    val priorityDeviceLiveData: LiveData<DeviceInstance> = _priorityDeviceLiveData

    /**
     * Style resource ids stay -1 until applyAttributeSet runs. After it they hold the resolved id,
     * or 0 when the style leaves that attribute unset.
     */
    var notConnectedTitleStyle = -1
    var notConnectedSubtitleStyle = -1
    var connectingTitleStyle = -1
    var connectingSubtitleStyle = -1
    var connectedTitleStyle = -1
    var connectedSubtitleStyle = -1
    var remoteButtonStyle = -1
    /**
     * Raw enum index of the device icon's scale type. At -1, setImageViewScaleType does nothing.
     */
    private var scaleTypeIndex = -1

    /**
     * This is the only call here that starts the subscriptions. Pair each call with onStop, or the
     * listener and receiver are never removed by this class.
     */
    fun init(context: Context) {
        onStart(context)
    }

    /**
     * No AttributeSet is passed, so every value comes from the default BelsarioMiniCastBar style.
     */
    fun applyAttributeSet(context: Context) {
        val attrs = context.obtainStyledAttributes(
            null, R.styleable.VZBMiniCastBar, 0,
            R.style.Widget_Belsario_Futura_BelsarioMiniCastBar
        )
        notConnectedTitleStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarNotConnectedTitleLabelStyle,
            0
        )
        notConnectedSubtitleStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarNotConnectedSubtitleLabelStyle,
            0
        )
        connectingTitleStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarConnectingTitleLabelStyle,
            0
        )
        connectingSubtitleStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarConnectingSubtitleLabelStyle,
            0
        )
        connectedTitleStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarConnectedTitleLabelStyle,
            0
        )
        connectedSubtitleStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarConnectedSubtitleLabelStyle,
            0
        )
        // The scale type is an enum attribute, so it is read as an int index that is -1 when
        // absent, unlike the resource ids, which default to 0.
        scaleTypeIndex = attrs.getInt(R.styleable.VZBMiniCastBar_vzb_miniCastBarDeviceIconImageScaleType, -1)
        remoteButtonStyle = attrs.getResourceId(
            R.styleable.VZBMiniCastBar_vzb_miniCastBarRemoteButton,
            0
        )
        // The TypedArray must not be read after recycle, so every field is filled before this
        // call.
        attrs.recycle()
    }

    private fun onStart(context: Context) {
        Logger.d(LOG_TAG, "onStart")

        sessionManager = BelsarioContext.getInstance().sessionManager
        sessionManager?.addSessionStateListener(this)
        // Replays the manager's current state at once. With no manager, the bar starts in the
        // no-device state.
        onSessionStateChanged(sessionManager?.sessionState ?: SessionState.NO_DEVICES_AVAILABLE)
        // Runs after the session state is applied, so an empty device cache overrides whatever
        // state the session reported.
        selectDeviceToBeShownOnMiniCastBar()

        // LocalBroadcastManager delivers on the main thread, so the receiver can set LiveData
        // values directly.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            deviceChangedReceiver,
            IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
        )
    }

    fun onStop(context: Context) {
        Logger.d(LOG_TAG, "onStop")

        sessionManager?.removeSessionStateListener(this)
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(deviceChangedReceiver)
    }

    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged")
        // Session states: 1 no device available, 2 not connected, 3 connecting, 4 connected
        when (newState) {
            SessionState.NO_DEVICES_AVAILABLE -> {
                _stateLiveData.value = MiniCastBarState.NO_DEVICE_AVAILABLE
            }
            SessionState.NOT_CONNECTED -> {
                _stateLiveData.value = MiniCastBarState.NOT_CONNECTED
            }
            SessionState.CONNECTING -> {
                _stateLiveData.value = MiniCastBarState.CONNECTING
            }
            SessionState.CONNECTED -> {
                _stateLiveData.value = MiniCastBarState.CONNECTED
            }
        }
    }

    private val deviceChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(LOG_TAG, "deviceChangedReceiver onReceive")
            selectDeviceToBeShownOnMiniCastBar()
        }
    }

    private fun selectDeviceToBeShownOnMiniCastBar() {
        Logger.d(LOG_TAG, "selectDeviceToBeShownOnMiniCastBar")

        val numDevices = DeviceCache.getInstance().allowedDeviceCount
        // With no allowed devices, the no-device state is forced whatever the session says, and
        // priorityDeviceLiveData is left untouched.
        if (numDevices <= 0) {
            _stateLiveData.value = MiniCastBarState.NO_DEVICE_AVAILABLE
            return
        }
        val devices = DeviceCache.getInstance().allowedDeviceList
        // The lowest priority number wins, and because the comparison is strict, a tie keeps the
        // first device seen. For priorities 3, 1, 1 the second device is chosen.
        var selectedDevicePriority = Int.MAX_VALUE
        var selectedDevice: DeviceInstance? = null
        for (device in devices) {
            val deviceConfig =
                ConfigManager.getInstance().getScreenDeviceConfig(device.deviceType.mConfigName)

            // Chromecast devices are left out when the mini cast bar shows only non-Chromecast devices
            val skipDevice = device.deviceType.mConfigName == "chromecast" &&
                UiConfigManager.getInstance().flowMiniCastBarShowOnlyNonChromeCastDevices
            if (!skipDevice && deviceConfig.priority < selectedDevicePriority) {
                selectedDevicePriority = deviceConfig.priority
                selectedDevice = device
            }
            // If every device is skipped, nothing is posted and priorityDeviceLiveData keeps its
            // earlier value.
            selectedDevice?.let {
                _priorityDeviceLiveData.value = it
            }
        }
    }

    fun setImageViewScaleType(imageView: ImageView) {
        // Indices 0 to 3 map to the four scale types below. -1 or any other value leaves the
        // view's current scale type unchanged, so this only has an effect after applyAttributeSet.
        when (scaleTypeIndex) {
            0 -> {
                imageView.scaleType = ImageView.ScaleType.CENTER
            }
            1 -> {
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            2 -> {
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            3 -> {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
    }
}
