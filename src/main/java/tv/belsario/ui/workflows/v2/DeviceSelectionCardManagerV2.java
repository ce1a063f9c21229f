/*
 * Chooses the device for the v2 workflow and takes it through user authentication, pairing and app
 * install as child states. Start checks these cases in order: a pre-selected device; a selected
 * device not in PHONE_CONNECTED, which ends selection; the card, when the device is
 * phone-connected and there is no automatic choice; the automatic choice; a fallback when no
 * allowed devices exist; and otherwise the card. Choosing a device only pre-selects it. After
 * authentication, handlePreSelectedDevice makes it the selected device, and pairing and app
 * install follow unless it is the local device. A failing child deselects the device, and
 * dismissal stops any child and fails the state.
 */
package tv.belsario.ui.workflows.v2;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.deviceSelection.AppInstallCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.PairingCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class DeviceSelectionCardManagerV2 extends DeviceSelectionCardManager {

    public DeviceSelectionCardManagerV2(TreeStateManager parent) {
        super(parent);
    }

    @Override
    protected boolean show() {
        if (!super.show())
            return false;

        // The view reference is kept; onChildFailed treats a null view as the card never having
        // been shown.
        view = BelsarioUi.getStackManager().showDeviceSelectionCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager childState) {
        if (!super.start(childState))
            return false;

        DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // The automatic choice comes from this manager's workflow state and may be null.
        DeviceInstance autoSelectedDevice = BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().getAutomaticallySelectedDeviceInstance();

        // Pre-selected device overrides all
        if (null != preSelectedDevice) {
            // A pre-selected local device skips the card and goes straight to
            // handlePreSelectedDevice, which selects it and finishes.
            if (!DeviceInstance.getLocalDevice().equals(preSelectedDevice)) {
                show();
            }
            handlePreSelectedDevice();
            return true;
        }

        // A selected device that is not phone-connected finishes the selection
        if (null != selectedDevice) {
            // Any state but PHONE_CONNECTED, such as SCREEN_CONNECTED, means the selection is
            // already settled.
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() != CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                onFinish();
                return true;
            }

            // A phone-connected device with an automatic choice falls through to select that
            // choice below.
            if (null == autoSelectedDevice) {
                Logger.i(LOG_TAG, "Showing DeviceSelection card when no autoSelectedDevice and selectedDeviceState is PHONE_CONNECTED");
                show();
                return true;
            }
        }

        if (null != autoSelectedDevice) {
            // The automatic choice takes the same pre-select and user-auth path as a manual
            // selection.
            userDidSelectDevice(autoSelectedDevice);
            return true;
        }

        // No screen device so show DeviceSelection card or onNoAvailableDevices selected with CastIcon
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            Logger.v(LOG_TAG, "Allowed device count is zero");

            // The card is shown only when the config flag is on and the flow began from the cast
            // icon; otherwise selection falls back to the local device.
            boolean isShowFlowCastIconOnNoAvailableDevices = UiConfigManager.getInstance().getFlowCastIconShouldShowOnNoAvailableDevices();
            UIWorkflowState uiWorkflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);
            if (isShowFlowCastIconOnNoAvailableDevices && uiWorkflowState.getEntryPoint() == EntryPointManager.EntryPoint.CAST_ICON) {
                Logger.i(LOG_TAG, "Show DeviceSelectionCard OnNoAvailableDevices for CastIcon flow");
                show();
                return true;
            }

            // change to local device
            userDidSelectDevice(DeviceInstance.getLocalDevice());
            return true;
        }


        Logger.w(LOG_TAG, "Showing DeviceSelection card");
        show();
        return true;
    }


    @Override
    protected boolean onChildFinished(TreeStateManager finishedChild) {

        // If the base handling refuses, the chain stops here.
        if (!super.onChildFinished(finishedChild))
            return false;

        // user auth -> pairing -> app install, then finish
        if (childStateManager instanceof UserAuthStateManager) {
            // Authentication is done, so the tentative choice is committed and pairing starts if
            // the device needs it.
            handlePreSelectedDevice();
            return true;
        }

        if (childStateManager instanceof PairingCardManager) {
            startChild(AppInstallCardManager.class);
            return true;
        }

        if (childStateManager instanceof AppInstallCardManager) {
            // After app install the state ends without popping the card, as in the local-device
            // path.
            shouldPopCardOnHide = false;
            onFinish();
            return true;
        }

        // Other children finish with no further action and still report true.
        return true;
    }

    @Override
    protected void onChildFailed() {
        // Any child failure drops the device. If the card is shown, this state stays active; if it
        // was never shown, the state finishes.
        CurrentDeviceModelFactory.getInstance().deselect();
        if (null == view) {
            onFinish();
        }
    }


    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {
        // Tentative selection of the device. It becomes the "selected" device
        // once user auth finishes.
        CurrentDeviceModelFactory.getInstance().preSelect(deviceInstance);

        // Every selection, whether manual, automatic or fallback, passes through user auth before
        // onChildFinished runs handlePreSelectedDevice.
        startChild(UserAuthStateManager.class);
    }

    // ---
    // Callbacks from the presentation layer
    // ---
    @Override
    protected void onDismissed() {
        if (null != childStateManager) {
            childStateManager.stop();
            // The reference is cleared so later checks in this state see no running child.
            childStateManager = null;
        }

        onFailure();
    }


    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private void handlePreSelectedDevice() {
        // pre-selected device overrides all else
        DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        // With nothing pre-selected no state changes, and the callers still return true.
        if (null == preSelectedDevice) {
            return;
        }

        // The pre-selection becomes the selected device before the local and non-local cases
        // split.
        CurrentDeviceModelFactory.getInstance().select(preSelectedDevice);

        // The local device needs no pairing
        if (preSelectedDevice.equals(DeviceInstance.getLocalDevice())) {
            shouldPopCardOnHide = false;
            onFinish();
            return;
        }

        // The metric and pairing apply only to non-local devices.
        MetricsAdapter.deviceSelected();
        startChild(PairingCardManager.class);
    }

}
