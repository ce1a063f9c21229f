/*
 * Decides whether the Smart Install card may be shown, and picks the device it should offer. Three
 * synchronous gates come first: the feature is enabled and enough days have passed since this card
 * was shown, the phone is on the local network with allowed devices, and no device is selected or
 * connecting. It then walks a snapshot of the allowed device list one device at a time, asking
 * each eligible controller asynchronously whether the app is installed, and each callback advances
 * to the next device. The first device without the app, or optionally an unpaired device whose
 * query failed, is returned inside a SuccessBlock.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.SuccessBlock;
import tv.belsario.utils.BelsarioError;

/**
 * Checks whether the Smart Install card should be shown and, if so, finds an allowed
 * device that needs the app to be installed.
 */
public class SmartInstallChecker extends FlowCheckerCommand<SuccessBlock> {

    /**
     * Position of the next device to examine; it is advanced before each install query, so every
     * callback that moves on picks up the following device.
     */
    @VisibleForTesting
    int allowedDeviceIndex;

    /**
     * Snapshot of the allowed devices taken when the walk starts; the walk keeps using it even if
     * the cache changes.
     */
    @VisibleForTesting
    ArrayList<DeviceInstance> allowedDevices;

    @Override
    public void shouldProceedWithFlow(@NonNull ICommandCallback<SuccessBlock> callback) {

        CardStatManager cardStatManager = BelsarioUi.getStackManager().getCardStatManager();

        // rule 1. Minimum time rule (when was this card shown last)
        boolean enableRule1 = true;
        long daysSinceCardShown = cardStatManager.daysSinceCardShown(Card.SMART_INSTALL);
        int daysGap = UiConfigManager.getInstance().getFlowSmartInstallMinimumGapInDays();
        // A disabled flag fails regardless of timing; otherwise, with a gap of 7 and the card last
        // shown 3 days ago, 3 < 7 fails.
        if (!UiConfigManager.getInstance().getFlowSmartInstallEnable() || daysSinceCardShown < daysGap) {
            Logger.v(LOG_TAG,
                    "Minimum gap rule failed. Gap=" + daysGap + "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config check failed for showing smart install"));
            return;
        }

        // rule 2. we should have network and device
        boolean enableRule2 = true;
        if (!Environment.getNetworkInfo().isConnectedToLocalNetwork() || DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            Logger.v(LOG_TAG, "Smart Install wifi and device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // rule 3. check that no device is selected or connecting
        boolean enableRule3 = true;
        if (CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected()) {
            Logger.v(LOG_TAG, "Smart Install no selected device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        // Both walk fields are reset here, so each run starts again from the first allowed device.
        allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        allowedDeviceIndex = 0;
        checkInstallStatusOfAllowedDevices(new ICommandCallback<DeviceInstance>() {
            @Override
            public void onSuccess(DeviceInstance deviceInstance) {
                // The chosen device is wrapped together with true for the caller.
                callback.onSuccess(
                        new SuccessBlock(true, deviceInstance)
                );
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @VisibleForTesting
    void checkInstallStatusOfAllowedDevices(ICommandCallback<DeviceInstance> callback) {

        // Caps the walk: with 10 allowed devices, only indices 0 to 5 are examined, and the walk
        // then fails without querying the rest.
        final int MAX_DEVICES = 6;

        // The walk ends with a failure once the snapshot is exhausted or the cap is reached, which
        // is the only way it fails.
        if (allowedDeviceIndex >= allowedDevices.size() || allowedDeviceIndex >= MAX_DEVICES) {
            Logger.v(LOG_TAG, "Smart Install no allowed device without installed app check failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No allowed device without installed app"));
            return;
        }

        DeviceInstance device = allowedDevices.get(allowedDeviceIndex);
        // The increment happens before the asynchronous query so that the recursive calls in its
        // callbacks move past this device.
        allowedDeviceIndex++;

        // Devices that need no app install, or cannot open an app store, are skipped without any
        // query.
        if (device.mDeviceController.requiresAppInstall() && device.mDeviceController.canLaunchAppStore()) {
            device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isAppInstalled) {
                    if (isAppInstalled) {
                        checkInstallStatusOfAllowedDevices(callback);
                    } else {
                        callback.onSuccess(device);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    // When the install query fails, the device is still chosen if the config
                    // includes unpaired devices and it requires pairing; otherwise the error is
                    // dropped and the walk continues.
                    boolean shouldIncludeUnpairedDevices = UiConfigManager.getInstance().getFlowSmartInstallIncludeUnpairedDevices();
                    if (shouldIncludeUnpairedDevices && device.mDeviceController.requiresPairing()) {
                        Logger.d(LOG_TAG, "UNPAIRED DEVICE FOUND " + device.getDeviceType() + " Show SmartInstallCard");
                        callback.onSuccess(device);
                    }
                    else {
                        checkInstallStatusOfAllowedDevices(callback);
                    }
                }
            });
        } else {
            // check the next device
            checkInstallStatusOfAllowedDevices(callback);
        }
    }
}
