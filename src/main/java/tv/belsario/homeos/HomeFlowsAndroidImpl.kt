/*
 * Starts home flows on Android, and only the CAST type does any work. startFlow first requires an
 * active SDK and an Activity as the options context. handleCastFlow then runs only when no screen
 * device is connected or connecting. It stores the requested starting state in the entry point's
 * workflow state. For SELECT_DEVICE, it pins automatic device selection to the cached device whose
 * unique ID matches the given HomeDevice. It then opens the cast entry point through castIcon.
 */
package tv.belsario.homeos

import android.app.Activity

import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.flows.HomeFlowOptions
import tv.belsario.homeos.flows.HomeFlowState
import tv.belsario.homeos.flows.HomeFlowType
import tv.belsario.homeos.flows.HomeFlows
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState
import tv.belsario.utils.Logger

class HomeFlowsAndroidImpl : HomeFlows() {
    companion object {
        private const val LOG_TAG = "HomeFlowsAndroidImpl"
    }
    
    /**
     * Each failed check only logs and returns, and nothing is reported back to the caller.
     */
    override fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions) {
        // There must be active SDK
        if (BelsarioContext.getInstance().isSDKActive.not()) {
            Logger.i(LOG_TAG, "startFlow invoked while SDK was inactive")
            return 
        }

        // There must be valid activity
        val activity = options.context as? Activity
        if (activity == null) {
            Logger.e(LOG_TAG, "VZBSDK: startFlow - must have valid Activity context")
            return
        }

        // Any type other than CAST passes both checks but then does nothing.
        when (type) {
            HomeFlowType.CAST -> handleCastFlow(activity, state, options)
            else -> {}
        }
    }
    
    private fun handleCastFlow(
        activity: Activity, 
        state: HomeFlowState,
        options: HomeFlowOptions
    ) {
        // If we dont have a receiver connected then invoke the trigger
        if (CurrentDeviceModelFactory.getInstance().connectedScreenDevice == null &&
            !CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnecting
        ) {
            val workflowManager = BelsarioUi.getWorkflowManager()
            val entryPointManager = workflowManager.entryPointManager
            val workflowState = entryPointManager.workflowState
            workflowState.startingState = state
            // If options.device is null or has no matching cache entry, the policy setup is
            // skipped, but castIcon still runs with the starting state already set.
            if (state == HomeFlowState.SELECT_DEVICE) {
                val targetDevice = homeDeviceToDeviceInstance(options.device)
                targetDevice?.let {
                    val automaticDeviceSelectionState = workflowState.automaticDeviceSelectionState
                    automaticDeviceSelectionState.setPolicy(
                        AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance,
                        false
                    )
                    automaticDeviceSelectionState.setPolicyDeviceInstance(it)
                    // The current device is reset to DISCONNECTED with a null device only when a
                    // target was found, after the policy device is set.
                    CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.DISCONNECTED, null)
                }
            }
            entryPointManager.castIcon(activity)
        } else {
            Logger.e(LOG_TAG, "VZBSDK: selectDevice - device is already selected.")
        }
    }
    
    /**
     * Searches the allowed device list in order and returns the first entry whose unique ID equals
     * the HomeDevice's deviceId. It returns null when homeDevice is null or when no ID matches.
     */
    private fun homeDeviceToDeviceInstance(homeDevice: HomeDevice?): DeviceInstance? {
        if(homeDevice == null)
            return null

        var targetDeviceInstance: DeviceInstance? = null
        for (deviceInstance in DeviceCache.getInstance().allowedDeviceList) {
            if (deviceInstance!!.mBelsarioUniqueDeviceID == homeDevice.deviceId) {
                targetDeviceInstance = deviceInstance
                break
            }
        }
        return targetDeviceInstance
    }
}
