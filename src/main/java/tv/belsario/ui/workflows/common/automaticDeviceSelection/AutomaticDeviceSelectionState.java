/*
 * Holds the automatic device selection policy, whether to wait for discovery, the target device
 * and the last selection result. Configuration goes through setPolicy and the setPolicyDevice*
 * methods. doAutomaticDeviceSelection applies the policy to DeviceCache's allowed devices and
 * stores the match. AutomaticDeviceSelectionManager and AutomaticDeviceSelectionWaiter both call
 * it and read getAutomaticallySelectedDeviceInstance afterwards.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/*
 * Contains the state associated with the Automatic Device Selection UX
 * 
 */
public class AutomaticDeviceSelectionState {

  public enum AutomaticDeviceSelectionPolicy {
		// Means there is no policy, in this case we should not do any auto selection
		None,
		// Specifies a policy where we should auto select a specific device instance
		SpecificDeviceInstance,
		// Specifies a policy where we should auto select a specific device using device attributes
		SpecificDeviceAttributes,
		// Specifies a policy where we should auto select the only device if there is a single device
		SingleDeviceInstance,
		// Specifies a policy where we should auto select the first device available
		FirstDeviceInstance
	}

	private static final String LOG_TAG = AutomaticDeviceSelectionState.class.getSimpleName();

  @NonNull
  private AutomaticDeviceSelectionPolicy policy;
  /**
   * Read by the manager to decide whether to wait for the minimum discovery time before giving up
   * on a match.
   */
  private boolean shouldWaitMinDiscoveryTimeForPolicy;
  @Nullable
  private DeviceInstance policyDeviceInstance;

  @Nullable
  private DeviceInstance automaticallySelectedDeviceInstance;

  public AutomaticDeviceSelectionState() {
		this.policy = AutomaticDeviceSelectionPolicy.None;
		this.shouldWaitMinDiscoveryTimeForPolicy = false;
		this.policyDeviceInstance = null;
		this.automaticallySelectedDeviceInstance = null;
	}

	@NonNull
	public AutomaticDeviceSelectionPolicy policy() {
		return policy;
	}

	public boolean shouldWaitMinDiscoveryTimeForPolicy() {
		return shouldWaitMinDiscoveryTimeForPolicy;
	}

	@Nullable
	public DeviceInstance policyDeviceInstance() {
		return policyDeviceInstance;
	}

	/**
	 * Resets all four fields, including the previous result.
	 */
	public void clearPolicy() {
		this.policy = AutomaticDeviceSelectionPolicy.None;
		this.shouldWaitMinDiscoveryTimeForPolicy = false;
		this.policyDeviceInstance = null;
		this.automaticallySelectedDeviceInstance = null;
	}

	/**
	 * Leaves policyDeviceInstance and the last result untouched. A target set earlier stays in
	 * effect unless clearPolicy or a setter replaces it.
	 */
	public void setPolicy(@NonNull AutomaticDeviceSelectionPolicy policy,
						  boolean shouldWaitMinDiscoveryTimeForPolicy) {
		this.policy = policy;
		this.shouldWaitMinDiscoveryTimeForPolicy = shouldWaitMinDiscoveryTimeForPolicy;
	}

	public void setPolicyDeviceInstance(@Nullable DeviceInstance policyDeviceInstance) {
		this.policyDeviceInstance = policyDeviceInstance;
	}

	public void setPolicyDeviceType(@NonNull String deviceType, @NonNull String friendlyName) {
		DeviceInstance policyDeviceInstance = new DeviceInstance();
		// An empty type returns without replacing any target that was already set.
		if(TextUtils.isEmpty(deviceType)) {
			return;
		}
		policyDeviceInstance.setDeviceType(DeviceType.getDeviceType(deviceType));
		// An empty name leaves the new instance's own default name in place.
		if(!TextUtils.isEmpty(friendlyName)) {
			policyDeviceInstance.mFriendlyName = friendlyName;
		}
		policyDeviceInstance.setOn();
		setPolicyDeviceInstance(policyDeviceInstance);
	}

	public void doAutomaticDeviceSelection() {

		// Clear Selection by default
		if (policy == AutomaticDeviceSelectionPolicy.None) {
			Logger.v(LOG_TAG, "Policy is none");
			this.automaticallySelectedDeviceInstance = null;
			Logger.v(LOG_TAG, "AutoselectedDevice = " + this.automaticallySelectedDeviceInstance);
			return;
		}

		// The list order decides which device FirstDeviceInstance picks, and which match wins in
		// the two Specific searches.
		List<DeviceInstance> onOrderedDevices = DeviceCache.getInstance().getAllowedDeviceList();

		if (policy == AutomaticDeviceSelectionPolicy.SpecificDeviceInstance) {
			
			Logger.v(LOG_TAG, "Policy is specificDeviceInstance = " + this.policyDeviceInstance);
			this.automaticallySelectedDeviceInstance = null;

			if (null != this.policyDeviceInstance) {
				for (DeviceInstance deviceInstance : onOrderedDevices) {
					// Matches by DeviceInstance.equals. The first equal entry wins, and the
					// current device model is also reset to DISCONNECTED with no device.
					if (deviceInstance.equals(this.policyDeviceInstance)) {
						this.automaticallySelectedDeviceInstance = deviceInstance;
						Logger.v(LOG_TAG, "AutoselectedDevice = " + this.automaticallySelectedDeviceInstance.toShortString());
						CurrentDeviceModelFactory.getInstance().setStateAndDevice(
								CurrentDeviceModel.DeviceState.DISCONNECTED, null);
						break;
					}
				}
			}

			return;
		}

		if (policy == AutomaticDeviceSelectionPolicy.SpecificDeviceAttributes) {

			Logger.v(LOG_TAG, "Policy is specificDeviceAttributes = " + this.policyDeviceInstance);
			this.automaticallySelectedDeviceInstance = null;

			if (null != this.policyDeviceInstance) {
				for (DeviceInstance deviceInstance : onOrderedDevices) {
					// Needs the device type to be equal and the names to be equal ignoring case. A
					// policy name of "UNKNOWN" matches any name. Example: a policy name "Living
					// Room" matches a device named "living room" of the same type.
					if (deviceInstance.getDeviceType().equals(
							this.policyDeviceInstance.getDeviceType())
							&& (deviceInstance.mFriendlyName
									.equalsIgnoreCase(this.policyDeviceInstance.mFriendlyName) || 
									(this.policyDeviceInstance.mFriendlyName).equalsIgnoreCase("UNKNOWN") )) {
						this.automaticallySelectedDeviceInstance = deviceInstance;
						Logger.v(LOG_TAG, "AutoselectedDevice = " + this.automaticallySelectedDeviceInstance.toShortString());
						break;
					}
				}
			}

			return;
		}

		if (policy == AutomaticDeviceSelectionPolicy.SingleDeviceInstance) {
			Logger.v(LOG_TAG, "Policy is singleDeviceAttributes");
			this.automaticallySelectedDeviceInstance = null;
			// Requires exactly one allowed device. With two devices nothing is picked, even if one
			// of them would suit.
			if (onOrderedDevices.size() == 1) {
				this.automaticallySelectedDeviceInstance = onOrderedDevices.get(0);
			}
			Logger.v(LOG_TAG, "AutoselectedDevice = " + this.automaticallySelectedDeviceInstance);
			return;
		}

		if (policy == AutomaticDeviceSelectionPolicy.FirstDeviceInstance) {
			this.automaticallySelectedDeviceInstance = null;
			// Picks the head of the list whenever the list is not empty.
			if (onOrderedDevices.size() > 0) {
				this.automaticallySelectedDeviceInstance = onOrderedDevices.get(0);
			}
			Logger.v(LOG_TAG, "AutoselectedDevice = " + this.automaticallySelectedDeviceInstance);
			return;
		}
	}

	@Nullable
	public DeviceInstance getAutomaticallySelectedDeviceInstance() {
		return automaticallySelectedDeviceInstance;
	}
}
