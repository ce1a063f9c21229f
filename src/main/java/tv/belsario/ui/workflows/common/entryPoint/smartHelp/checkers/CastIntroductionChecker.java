package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * This class will check if we need to show Cast Introduction screen or not. For this we check for
 * the following.
 * 1. The flow is enabled and we have enough time gap from the last screen shown.
 * 2. We are on the local network and allowed devices are available.
 * 3. No device has been selected yet.
 */

public class CastIntroductionChecker extends FlowCheckerCommand<Boolean> {

    /**
     * Rules run in order and the first failure ends the check, so later rules are never queried
     * once an earlier one fails. Success always reports true.
     */
    @Override
    public void shouldProceedWithFlow(@NonNull ICommandCallback<Boolean> callback) {

        // With no callback nothing can be reported, so the check is skipped entirely.
        if (null == callback) {
            return;
        }

        CardStatManager cardStatManager = BelsarioUi.getStackManager().getCardStatManager();
        boolean enableRule1 = true;

        long daysSinceCardShown = cardStatManager.daysSinceCardShown(Card.ANY);
        int minimumGapInDays = UiConfigManager.getInstance().getFlowCastIntroductionMinimumGapInDays();
        // A disabled flow fails whatever the gap. The gap counts from any card, so a minimum of 3
        // days with a card shown 2 days ago fails.
        if (!UiConfigManager.getInstance().getFlowCastIntroductionEnable() || daysSinceCardShown < minimumGapInDays) {
            Logger.v(LOG_TAG,
                    "Minimum gap rule failed. Gap=" + minimumGapInDays + "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config check failed for showing cast introduction"));
            return;
        }

        // rule 2. we should have network and device
        boolean enableRule2 = true;
        // Needs both a local network connection and at least one allowed device.
        if (!Environment.getNetworkInfo().isConnectedToLocalNetwork() || DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // rule 3. check that no device is selected or connecting
        boolean enableRule3 = true;
        // Any device already selected and connecting or connected blocks the introduction.
        if (CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected()) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        // rule 4 is disabled
        boolean enableRule4 = false;

        callback.onSuccess(true);
    }

    /**
     * True as soon as one allowed device is not a Chromecast. An empty list gives false.
     */
    @VisibleForTesting
    public boolean checkNonChromecastDeviceAvailable() {
        List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        for (DeviceInstance deviceInstance : allowedDevices) {
            if (deviceInstance.mBelsarioDeviceType != DeviceType.CHROMECAST) {
                return true;
            }
        }
        return false;
    }
}
