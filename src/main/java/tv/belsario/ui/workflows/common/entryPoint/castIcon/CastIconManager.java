/*
 * Runs the cast-icon entry flow as a parent of child steps. It first starts FirstTimeManager; when
 * that child finishes, it checks whether a screen device is connected and a video is current. If
 * both hold, it hands over to PostDeviceSelectionManager. Otherwise it may set a single-device
 * selection policy and then hands over to AutomaticDeviceSelectionManager. Any other child
 * finishing ends this manager.
 */
package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import java.util.ArrayList;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class CastIconManager extends ParentStateManager {

	public CastIconManager(TreeStateManager parent) {
		super(parent);
	}

	@Override
	public boolean start(TreeStateManager context) {
		if (! super.start(context))
			return false;

		/**
		 * Start with the first time walk-through, which finishes
		 * immediately if it is not to be shown
		 */
		startChild(FirstTimeManager.class);
		return true;
	}


	@Override
	protected boolean onChildFinished(TreeStateManager child) {
		if (! super.onChildFinished(child))
			return false;

		// The type of childStateManager decides the branch: only the first-time walk-through leads
		// on to the device check.
		if (this.childStateManager instanceof FirstTimeManager) {
			checkCurrentDevice();
		} else {
			onFinish();
		}
		return true;
	}
	

	private void checkCurrentDevice() {
		// Check to see if a device is already selected
		DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

		// Both conditions are needed; a connected device with no current video still goes through
		// automatic selection.
		if(null != device && null != CurrentVideoModel.getInstance().getCurrentVideo()) {
			// A device is already connected and playing a video, continue with post-device selection
			onFinish(new PostDeviceSelectionManager(this));
		} else {
			// The policy is set only when all of these hold: the entry point is CAST_ICON, the
			// allowed list has exactly one device, fast-cast is enabled, and that device has a
			// controller that is not a Google Cast controller. For example, a list of two devices
			// sets no policy, while a single non-Google-Cast device sets SingleDeviceInstance.
			if (BelsarioUi.getWorkflowManager().getWorkflowState(this).getEntryPoint() == EntryPointManager.EntryPoint.CAST_ICON) {
				ArrayList<DeviceInstance> deviceList = DeviceCache.getInstance().getAllowedDeviceList();
				if(deviceList.size() == 1) {
					DeviceInstance deviceInstance = deviceList.get(0);
					if(UiConfigManager.getInstance().getFlowCastIconFastCast()) {
						if(deviceInstance.mDeviceController != null) {
							if(!deviceInstance.mDeviceController.isGoogleCastController()) {
								AutomaticDeviceSelectionState autoSelectionState = BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState();
								// Auto select the only available non Google Cast device
								autoSelectionState.setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SingleDeviceInstance, false);
							}
						}
					}

				}
			}

			// This line is reached whenever the device check above fails, whether or not the
			// policy was set.
			onFinish(new AutomaticDeviceSelectionManager(this));
		}
	}

}
