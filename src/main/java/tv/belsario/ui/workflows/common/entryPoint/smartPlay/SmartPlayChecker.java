package tv.belsario.ui.workflows.common.entryPoint.smartPlay;

import java.util.Locale;

import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

/**
 * SmartPlayChecker contains logic to decide whether
 * smart-play should be shown or not.
 *
 * This is how the decision process works:
 *
 * Step 1: Check if the phone is connected to a local network
 *  - If not. Play on the phone (no-op).
 *  - If yes, go to Step 2
 *
 * Step 2: Check if the phone is connected to a screen device.
 *  - If yes, use that device.
 *  - If no, go to Step 3
 *
 * Step 3: Check if the developer has set forceShow or forceHide flags.
 *  - If forceHide, play on phone.
 *  - If forceShow, reset the smart-play count and show smart-play
 *  - If neither, go to Step 4
 *
 * Step 4: Check if there is atleast one allowed to cast device
 *  - If yes, go to step 5
 *  - If no, play on phone (no-op)
 *
 * Step 5: Check Smart-play frequency set in settings in the Belsario Console:
 *  - If zero, play on phone (no-op)
 *  - If not, go to Step 6
 *
 * Step 6: Check if Smart-play repeats until the user selects a device
 *  - If no, go to step 7
 *  - If yes, go to step 8
 *
 * Step 7: Up count by 1 and check if the count is
 * multiple of smart-play frequency.
 *  -  Show smart-play if yes
 *  -  If no, play on phone (no-op)
 *
 * Step 8: Check if the phone is the selected device and the
 * smart-play frequency forces play on phone
 *  -  If yes, play on phone (no-op)
 *  -  If no, show smart-play
 *
 */

public class SmartPlayChecker {

    private final static String LOG_TAG = "SmartPlayChecker";

    /**
     * Shared by every checker instance, so the in-session count survives the new checker created
     * for each check. It is used only when persistence across sessions is off.
     */
    private static int smartPlayCount = 0;

    private SmartPlayOptions smartPlayOptions;

    /**
     * Like checkTargetDevice with a slight differences :
     * 1. It doesn't increment the smart play count while checking
     * 2. If the decision is the local device and there is at least
     * one allowed device, it increments the smart play count afterwards
     *
     * @return non-null value if there is a decision for the current device.
     */
    public DeviceInstance precheckTargetDevice() {
        // The count is checked without advancing it. It is advanced afterwards only if the
        // decision is the local device and at least one allowed device exists. This happens
        // whatever step chose the local device, such as no local network or force hide.
        Logger.i(LOG_TAG, "Smart Play preCheckTargetDevice is called");
        DeviceInstance targetDevice = checkTargetDevice(false);
        if (targetDevice == DeviceInstance.getLocalDevice()) {
            if (DeviceCache.getInstance().getAllowedDeviceCount() > 0) {
                // Called only to advance the count; its return value is ignored.
                checkIfSmartPlayFrequencyForcesPlayOnPhone(true);
            }
            return DeviceInstance.getLocalDevice();
        }
        return targetDevice;
    }

    /**
     *
     * @return non-null value if there is a decision for the current device.
     */
    public DeviceInstance checkTargetDevice() {
        return checkTargetDevice(true);
    }

    /**
     * checkTargetDevice: This method performs the checks
     * for deciding whether to show the smart-play panel
     *
     * @return non-null value if there is a decision for the current device.
     */
    private DeviceInstance checkTargetDevice(boolean shouldIncrementPlayOnLocalDeviceCount) {

        Logger.i(LOG_TAG, "Smart Play CheckTargetDevice Started, shouldIncrementPlayCount = "+ shouldIncrementPlayOnLocalDeviceCount);

        // Step 1
        if (!Environment.isConnectedToLocalNetwork()) {
            Logger.i(LOG_TAG, "Check -> Not Connected to the local network");
            return DeviceInstance.getLocalDevice();
        }
        Logger.i(LOG_TAG, "Check -> Connected to the local network");

        // Step 2
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        if (null != device){
            return device;
        }

        Logger.i(LOG_TAG, "Check -> Device state is not SCREEN_CONNECTED");

        // Step 3
        if (null != smartPlayOptions && smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceHide) {
            Logger.i(LOG_TAG, "Check -> SmartPlayVisibility is Force Hide");
            return DeviceInstance.getLocalDevice();
        }
        if (null != smartPlayOptions && smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            Logger.i(LOG_TAG, "Check -> SmartPlayVisibility is Force Show, isFromSmartNotificaiton = " + smartPlayOptions.isFromSmartNotification);
            // Restarts the frequency cycle so the next card comes a full frequency later. For
            // example, with frequency 3 the next two ordinary checks play on the phone and the
            // third shows the card.
            resetSmartPlayCount();
            // A null result means no device was decided and the smart-play card should be shown.
            return null;
        }

        // Step 4
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            Logger.i(LOG_TAG, "Check -> Allowed device count is zero");
            return DeviceInstance.getLocalDevice();
        }

        // Step 5
        if (UiConfigManager.getInstance().getFlowSmartPlayFrequency() <= 0) {
            Logger.i(LOG_TAG, "Check -> Smart Play Frequency is set to zero");
            return DeviceInstance.getLocalDevice();
        }

        // Step 6
        // Repeat until user selects a device
        if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice() == true) {
            Logger.i(LOG_TAG, "Check -> Smart Play Repeat until user selected is set");

            // user not selected any device even though a device is available
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                if (checkIfSmartPlayFrequencyForcesPlayOnPhone(shouldIncrementPlayOnLocalDeviceCount)) {
                    return DeviceInstance.getLocalDevice();
                }
            }
            return null;
        }
        Logger.i(LOG_TAG, "Check -> Smart Play Repeat until user selected is not set");

        // Step 7
        if (checkIfSmartPlayFrequencyForcesPlayOnPhone(shouldIncrementPlayOnLocalDeviceCount)) {
            return DeviceInstance.getLocalDevice();
        }

        return null;
    }

    // Sub-routine of Step 7
    public boolean checkIfSmartPlayFrequencyForcesPlayOnPhone(boolean shouldIncrementPlayOnLocalDeviceCount) {

        // Returns true to play on the phone and false to show the card, which happens when nPlays
        // is 0.
        int smartPlayFrequency = UiConfigManager.getInstance().getFlowSmartPlayFrequency();
        int nPlays;
        if (smartPlayFrequency <= 0) {
            Logger.i(LOG_TAG, "Smart Play Frequency is less or equal to zero");
            return true;
        }

        // With persistence, the stored count is kept wrapped to 0..frequency-1. The in-memory
        // count is never wrapped; the modulo is applied only when it is read.
        if (UiConfigManager.getInstance().getFlowSmartPlayPersistAcrossSessions()) {
            Logger.i(LOG_TAG, "Persistence across sessions is set");
            int count = BelsarioStorage.getSmartPlayCount();
            if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
                // Repeat mode reads the count after stepping it. With frequency 3 and stored 2,
                // the count becomes 0 and the card shows; with stored 0, nPlays is 1 and the video
                // plays on the phone.
                count = (count + 1) % smartPlayFrequency;
                nPlays = count;
            } else {
                // Counting mode reads the count before stepping it. With frequency 3, stored 0
                // shows the card and stores 1, and stored 1 plays on the phone.
                nPlays = count;
                count = (count + 1) % smartPlayFrequency;
            }

            // When false, storage is left as it was, so the call only previews the decision.
            if (shouldIncrementPlayOnLocalDeviceCount) {
                BelsarioStorage.setSmartPlayCount(count);
            }
        } else {
            Logger.i(LOG_TAG, "Persistence across sessions is not set");
            Logger.i(LOG_TAG, "SmartPlay Count before " + smartPlayCount);
            if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
                nPlays = (smartPlayCount + 1) % smartPlayFrequency;
            } else {
                // A fresh count of 0 shows the card on the first check. With frequency 3 it shows
                // again at counts 3, 6 and so on.
                nPlays = smartPlayCount % smartPlayFrequency;
            }
            if (shouldIncrementPlayOnLocalDeviceCount) {
                smartPlayCount++;
            }
            Logger.i(LOG_TAG, "SmartPlay Count after " + smartPlayCount);
        }

        Logger.v(LOG_TAG, String.format(Locale.US, "nPlays = %d | smartPlayFrequency = %d", nPlays , smartPlayFrequency));

        return nPlays != 0;
    }

    // Reset smart play count
    public void resetSmartPlayCount() {
        // The reset value is 1 in counting mode and 0 in repeat mode. Both make the next card fall
        // exactly frequency checks after this one, given the read rules above.
        int resetFrequencyCount = 1;
        if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
            resetFrequencyCount = 0;
        }
        // The reset writes to the same place the frequency check reads from.
        if (!UiConfigManager.getInstance().getFlowSmartPlayPersistAcrossSessions()) {
            smartPlayCount = resetFrequencyCount;
        } else {
            BelsarioStorage.setSmartPlayCount(resetFrequencyCount);
        }
    }

    public SmartPlayOptions getSmartPlayOptions() {
        return smartPlayOptions;
    }

    public void setSmartPlayOptions(SmartPlayOptions smartPlayOptions) {
        this.smartPlayOptions = smartPlayOptions;
    }
}
