/*
 * Shows a mini cast bar whose title, subtitle, text styles and device thumbnail follow two values
 * in an activity-scoped view model: the bar state and the priority device. Each observer
 * re-renders only when the other value is also present, so the first render happens once both have
 * arrived. onStart registers the observers with observeForever and then calls viewModel.init;
 * onStop removes them before viewModel.onStop. These observers are not tied to a lifecycle, so the
 * host must call onStop. A click on the remote button goes to the button itself when a session is
 * connected, and otherwise starts the cast flow for the priority device.
 */
package tv.belsario.ui.minicontroller

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import tv.belsario.R
import tv.belsario.api.RemoteButton
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionState
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarState
import tv.belsario.ui.minicontroller.viewmodel.MiniCastBarStatesViewModel
import tv.belsario.utils.Logger

class MiniCastBarStatesLayout @JvmOverloads constructor(private var activity: Activity) : RelativeLayout(activity) {

    companion object {
        private const val LOG_TAG = "MiniCastBarStatesLayout"
    }

    /**
     * The view model is resolved lazily, on first use, and is scoped to the hosting activity. The
     * activity must be a FragmentActivity, or the cast throws ClassCastException.
     */
    private val viewModel: MiniCastBarStatesViewModel by lazy {
        ViewModelProviders.of(activity as FragmentActivity).get(MiniCastBarStatesViewModel::class.java)
    }

    private lateinit var baseView: RelativeLayout
    private lateinit var thumbnailView: ImageView
    private lateinit var titleLabelView: TextView
    private lateinit var subtitleLabelView: TextView
    private lateinit var remoteButton: RemoteButton

    // kept so that onStop removes the same observers that onStart registered
    private val stateObserver = observeStateLiveData()
    /**
     * These are declared above the init block, so they are created before init() runs. Building
     * them does not touch viewModel.
     */
    private val priorityDeviceObserver = observePriorityDeviceLiveData()

    init {
        init()
    }

    private fun init() {
        Logger.d(LOG_TAG, "init")

        // With this layout as the root, the inflated children are attached to it. The findViewById
        // calls below depend on that.
        LayoutInflater.from(context).inflate(R.layout.vzb_mini_cast_bar_states_layout, this) // inflate

        baseView = findViewById(R.id.rl_mini_cast_bar_states)
        thumbnailView = findViewById(R.id.thumbnail_view)
        titleLabelView = findViewById(R.id.title_view)
        subtitleLabelView = findViewById(R.id.subtitle_view)
        remoteButton = findViewById(R.id.remote_button)

        remoteButton.setOnClickListener {
            val sessionManager = BelsarioContext.getInstance().sessionManager
            // already connected to the device (session state 4): hand the click to the remote button
            if (sessionManager != null && sessionManager.sessionState == SessionState.CONNECTED){
                remoteButton.click()
            } else {
                // if user not connected to the device, show the cast flow.
                val epm = BelsarioUi.getWorkflowManager().entryPointManager
                // If no priority device has been emitted yet, the value passed here is null.
                epm.castIconSpecificDevice(activity, viewModel.priorityDeviceLiveData.value)
            }

        }

        // This stores the text styles in the view model, and handleStates reads them from there
        // later.
        viewModel.applyAttributeSet(context)
    }

    private fun observeLiveData() {

        viewModel.stateLiveData.observeForever(stateObserver)
        viewModel.priorityDeviceLiveData.observeForever(priorityDeviceObserver)
    }

    /**
     * This fires on device changes but renders only if a state already exists. For example, if the
     * device arrives first nothing is drawn, and the later state emission triggers the render.
     */
    private fun observePriorityDeviceLiveData(): Observer<DeviceInstance> {
        return Observer { deviceInfo ->
            viewModel.stateLiveData.value?.let {
                Logger.d(LOG_TAG, "stateLiveData = ${viewModel.stateLiveData.value}")
                handleStates(it, deviceInfo)
            }
        }
    }

    /**
     * Mirror of the device observer: a state change renders only once a priority device is known.
     */
    private fun observeStateLiveData(): Observer<MiniCastBarState> {
        return Observer {
            viewModel.priorityDeviceLiveData.value?.let { deviceInfo ->
                Logger.d(LOG_TAG, "priorityDeviceLiveData = ${viewModel.priorityDeviceLiveData.value}")
                handleStates(it, deviceInfo)
            }
        }
    }

    /**
     * When a state's visibility flag in UiConfigManager is false, the views keep whatever they
     * showed before. NOT_CONNECTED takes its thumbnail from the given device. CONNECTING and
     * CONNECTED take theirs from CurrentDeviceModelFactory's selected device, while their text is
     * still enriched from the given device. Any other state changes nothing.
     */
    private fun handleStates(stateLiveData: MiniCastBarState, deviceInstance: DeviceInstance) {

        // A new enricher is created on every render, with no state kept between calls.
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when (stateLiveData) {
            MiniCastBarState.NOT_CONNECTED -> {
                if (UiConfigManager.getInstance().flowMiniCastBarNotConnectedVisibility) {
                    val title = uiConfigTextEnricher.enrichText(UiConfigManager.getInstance().cardMiniCastBarNotConnectedTitle, deviceInstance)
                    val subTitle = uiConfigTextEnricher.enrichText(UiConfigManager.getInstance().cardMiniCastBarNotConnectedSubTitle, deviceInstance)
                    updateView(title, subTitle, deviceInstance, viewModel.notConnectedTitleStyle, viewModel.notConnectedSubtitleStyle)
                }
            }
            MiniCastBarState.CONNECTING -> {
                if (UiConfigManager.getInstance().flowMiniCastBarConnectingVisibility) {
                    val title = uiConfigTextEnricher.enrichText(UiConfigManager.getInstance().cardMiniCastBarConnectingTitle, deviceInstance)
                    val subTitle = uiConfigTextEnricher.enrichText(UiConfigManager.getInstance().cardMiniCastBarConnectingSubTitle, deviceInstance)
                    updateView(title, subTitle, CurrentDeviceModelFactory.getInstance().selectedDevice, viewModel.connectingTitleStyle, viewModel.connectingSubtitleStyle)
                }
            }
            MiniCastBarState.CONNECTED -> {
                if (UiConfigManager.getInstance().flowMiniCastBarConnectedVisibility) {
                    val title = uiConfigTextEnricher.enrichText(UiConfigManager.getInstance().cardMiniCastBarConnectedTitle, deviceInstance)
                    val subTitle = uiConfigTextEnricher.enrichText(UiConfigManager.getInstance().cardMiniCastBarConnectedSubTitle, deviceInstance)
                    updateView(title, subTitle, CurrentDeviceModelFactory.getInstance().selectedDevice, viewModel.connectedTitleStyle, viewModel.connectedSubtitleStyle)
                }
            }
            else -> {

            }
        }

    }

    /**
     * The text appearance is applied before the text is set, and the scale type is applied after
     * the image resource.
     */
    private fun updateView(title: String, subTitle: String, deviceInstance: DeviceInstance, titleStyle: Int, subTitleStyle: Int) {
        Logger.d(LOG_TAG, "updateView")
        TextViewCompat.setTextAppearance(titleLabelView, titleStyle)
        TextViewCompat.setTextAppearance(subtitleLabelView, subTitleStyle)
        titleLabelView.text = title
        subtitleLabelView.text = subTitle
        thumbnailView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(deviceInstance))
        viewModel.setImageViewScaleType(thumbnailView)
    }

    fun onStart() {
        Logger.d(LOG_TAG, "onStart")
        // Observers are registered before viewModel.init, so values that init posts reach this
        // view.
        observeLiveData()
        viewModel.init(context)
    }

    fun onStop() {
        Logger.d(LOG_TAG, "onStop")
        // The observers are removed before viewModel.onStop, so nothing it emits redraws a stopped
        // bar.
        viewModel.priorityDeviceLiveData.removeObserver(priorityDeviceObserver)
        viewModel.stateLiveData.removeObserver(stateObserver)
        viewModel.onStop(context)

    }


}
