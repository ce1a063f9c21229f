package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.UserSession;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class DeepLinkNoWifiDevicesManager extends NoWifiDevicesManager{

    /**
     * Milliseconds after WiFi initialisation during which an empty device list counts as discovery
     * still running.
     */
    public final static long MIN_TIMEOUT_WIFI_WITHOUT_DEVICES = 3000;

    public DeepLinkNoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    protected void onNoWifi() {
        Logger.d(LOG_TAG, "onNoWifi()");
        selectPhone();
    }

    @Override
    protected void onNoDevices() {
        // Example: WiFi initialised at 10000 and checked at 12000 gives 2000 < 3000, so the flag
        // is set and the phone is not selected. An init time of -1, or a gap of 3000 or more,
        // selects the phone.
        Logger.d(LOG_TAG, "onNoDevices");

        // If WiFi was initialized only recently, devices may not have been discovered yet.
        // In that case set the cold start flag instead of selecting the phone.
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0 &&
                BelsarioContext.getInstance().mWifiInitTime != -1 &&
                ((System.currentTimeMillis() - BelsarioContext.getInstance().mWifiInitTime) < MIN_TIMEOUT_WIFI_WITHOUT_DEVICES)) {

            Logger.d(LOG_TAG, "Setting Deeplink cold start flag");
            UserSession.getInstance().mDeepLinkColdStartFlag = true;
            // No next state lets the parent go on to check the current device.
            onFinish();
        }
        else
        {
            selectPhone();
        }
    }

    @Override
    protected void onWifiAndDevices() {
        Logger.d(LOG_TAG, "onWifiAndDevices()");
        // Clears a flag that an earlier no-devices pass may have set.
        UserSession.getInstance().mDeepLinkColdStartFlag = false;
        onFinish();
    }

    private void selectPhone() {
        Logger.d(LOG_TAG, "Selecting phone");
        // Clear deepLink flag if it was set before
        UserSession.getInstance().mDeepLinkColdStartFlag = false;

        // Select phone as device to cast to
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }
}
