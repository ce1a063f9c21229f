/*
 * Drives a Vizio device through DIAL. A DIALController, built from the configured DIAL name and
 * the device's DIAL service, answers install, running and app-store queries and performs launches.
 * Launch parameters and sync channel data both carry a short device ID, made by stripping fixed
 * substrings from the device's unique ID. On reconnect it only checks that the app is running.
 * Otherwise an accepted DIAL launch is reported as a connection success right away.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Controller for Vizio
 */
public class VizioController extends DeviceController {

	private static final String LOG_TAG = VizioController.class.getSimpleName();
	private DIALController mDIALController;

	/**
	 * Instantiates a new Vizio controller.
	 *
	 * @param deviceInstance the instance
	 */
	public VizioController(DeviceInstance deviceInstance) {
		super(deviceInstance);

		String dialName = deviceInstance.getDeviceType().getDeviceConfig().mDialName;
		SSDPServiceInstance serviceInstance
				= (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
		// The service under DIAL is cast to SSDPServiceInstance; any other service type stored
		// there throws ClassCastException.
		mDIALController = new DIALController(dialName, serviceInstance);

	}

	@Override
	public int getResponsivenessCheckLevel() {
		return CAN_CHECK_IF_DEVICE_IS_RESPONSIVE;
	}

	@Override
	public void isAppInstalled(final ICommandCallback<Boolean> callback) {
		mDIALController.cmdIsAppAvailable(callback);
	}

	@Override
	public void isAppInstalled(String appID, String dialName, final ICommandCallback<Boolean> callback) {
		// Sets the DIAL app name from dialName before checking. The new name stays on the
		// controller afterwards, and appID is ignored.
		mDIALController.mDIALAppName = dialName;
		mDIALController.cmdIsAppAvailable(callback);
	}

	@Override
	public void isAppRunning(final ICommandCallback<Boolean> callback) {
		mDIALController.cmdIsAppRunning(callback);
	}

	@Override
	public SyncChannelConfig getDefaultSyncChannelConfig() {
		return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
	}

	@Override
	protected HashMap<String, String> getSyncChannelConfigData(String appID) {
		HashMap<String, String> syncChannelConfigData = super.getSyncChannelConfigData(appID);
		// Adds the short ID under the same "device_id" key that getDefaultSyncChannelConfig passes
		// to the PubNub factory.
		syncChannelConfigData.put("device_id", getShortDeviceId());
		return syncChannelConfigData;
	}

	private String getShortDeviceId() {
		String deviceId = mDeviceInstance.mBelsarioUniqueDeviceID;
		// The patterns contain no regex metacharacters, so each is removed literally wherever it
		// occurs. For abc-urn:service:dial the steps give abc-urn:service:dial, then
		// abc-service:dial, then abc-. A null unique ID throws here.
		deviceId = deviceId.replaceAll("dial-multiscreen-org", "");
		deviceId = deviceId.replaceAll("urn:", "");
		deviceId = deviceId.replaceAll("service:dial", "");
		return deviceId;
	}

	@Override
	public boolean launchApp(HashMap<String, String> params,
							 boolean reconnect,
							 final IAppConnectionController.IAppConnectionCallback connectionCallback) {

		// A null map is replaced by an empty one. A non-null map is changed in place, so the
		// caller's own map gains deviceid and appid.
		if (null == params) {
			Logger.v(LOG_TAG, "LaunchApp called with null params!");
			params = new HashMap<String, String>();
		}

		// Add device id and app id
		params.put("deviceid", getShortDeviceId());
		// appid comes from the global config and overwrites any appid the caller supplied.
		params.put("appid", ConfigManager.getInstance().getAppID());

		// On reconnect nothing is launched. The call succeeds only if DIAL reports the app
		// running, and it still returns true, like the launch path.
		if (reconnect) {
			mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean aBoolean) {
					if (aBoolean) {
						connectionCallback.onConnectionSuccess();
					} else {
						connectionCallback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR",
								"App is not running"));
					}
				}

				@Override
				public void onFailure(BelsarioError error) {
					connectionCallback.onConnectionFailure(error);
				}
			});
			return true;
		}

		Logger.v(LOG_TAG, "LaunchApp called with params: appid=" + params.get("appid"));
		// Success is reported as soon as DIAL calls onSuccess, whatever Boolean it carries,
		// without waiting for a sync hello.
		mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean aBoolean) {
				Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
				connectionCallback.onConnectionSuccess();
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.w(LOG_TAG, "Could not launch app!");
				connectionCallback.onConnectionFailure(error);
			}
		});
		return true;
	}

	@Override
	public void launchAppStore(final ICommandCallback<Boolean> callback) {
		// A DIAL launch with null params serves as the app-store launch, and the callback receives
		// its result directly.
		mDIALController.cmdLaunchApp(null, callback);
	}

	/**
	 * Confirm and cancel have empty bodies and never invoke their callbacks.
	 */
	@Override
	public void confirmAppInstall(ICommandCallback<Boolean> confirmAppInstallCallback) {
	}

	@Override
	public void cancelAppInstall(ICommandCallback<Boolean> cancelAppInstallCallback) {
	}

	@Override
	public void pollAppInstalled(final ICommandCallback<Boolean> pollAppInstalledCallback) {
		mDIALController.cmdPollAppInstalled(pollAppInstalledCallback);
	}

}
