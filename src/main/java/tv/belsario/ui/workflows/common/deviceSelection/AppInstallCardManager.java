/*
 * Checks whether the app is installed on the selected device and, if not, runs the install flow.
 * start reads the selected device and asks its controller isAppInstalled asynchronously: true
 * finishes at once, and false leads to step2_installApp. That step either shows the install card,
 * when the controller can launch an app store, or starts ManualAppInstallCardManager as a child.
 * The card then reports back through installationDidComplete, installationDidFailWithError or
 * onDismissed. Separately, a broadcast receiver fails the manager whenever the selected device's
 * state becomes DISCONNECTED.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/*
 * Manager class responsible for managing the AppInstallCardView
 */
public class AppInstallCardManager extends ParentStateManager implements AppInstallCardContract.Controller {

    public AppInstallCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    protected boolean show() {

        // When the base class refuses to show, no card is requested and view keeps its previous
        // value.
        if (!super.show())
            return false;

        // The returned card is kept in view and calls back into this object through the Controller
        // methods below.
        view = BelsarioUi.getStackManager().showAppInstallCard(this);

        return true;
    }

    @Override
    protected void addModelListeners() {

        // Every SELECTED_DEVICE_STATE_CHANGED broadcast re-reads the state from the model, because
        // the intent's extras are not used.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    private void onDeviceStateChanged() {
        CurrentDeviceModel.DeviceState currentState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // Only DISCONNECTED acts here, and every other state is ignored; equals is called on the
        // state, so the model must return a non-null value.
        if (currentState.equals(CurrentDeviceModel.DeviceState.DISCONNECTED)) {
            onFailure();
        }
    }

    @Override
    public boolean start(TreeStateManager nextState) {

        if (!super.start(nextState))
            return false;

        // The device may be null; step1_getAppStatus turns that into a failure instead of
        // throwing.
        final DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // Check whether the app is already installed
        step1_getAppStatus(device);

        return true;
    }

    private void step1_getAppStatus(final DeviceInstance device) {

        Logger.d(LOG_TAG, "STEP 1: GetAppStatus device=" + device);

        // A null device and a device without a controller end in the same onFailure branch below.
        DeviceController deviceController = null != device ? device.mDeviceController : null;

        if (null != deviceController) {

            deviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isAppInstalled) {
                    if (isAppInstalled) {
                        Logger.d(LOG_TAG, "App is already installed");
                        // The app is already present, so the manager finishes without ever showing
                        // a card.
                        onFinish();
                    } else {
                        Logger.d(LOG_TAG, "App is not installed, proceeding with install");
                        step2_installApp(device);
                    }

                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "App Install check failed: " + error.getMessage());
                    // The qualified call is required because the callback's own
                    // onFailure(BelsarioError) shadows the manager's onFailure().
                    AppInstallCardManager.this.onFailure();
                }
            });
        } else {
            onFailure();
        }
    }

    private void step2_installApp(DeviceInstance device) {
        Logger.d(LOG_TAG, "Launching app install card " + device);

        // This step is reached only from onSuccess with the non-null device checked in step 1, but
        // its controller is checked for null again.
        DeviceController controller = device.mDeviceController;
        if (null != controller) {

            // When the app store can be launched, this manager shows its own card; otherwise a
            // ManualAppInstallCardManager child takes over and shows the manual card.
            if(controller.canLaunchAppStore()) {
                show();
            }
            else {
                startChild(ManualAppInstallCardManager.class);
            }

        } else {
            onFailure();
        }
    }


    @Override
    public void installationDidComplete(boolean success, DeviceInstance deviceInstance) {
        // mFriendlyName is read before success is checked, so deviceInstance must be non-null on
        // both paths.
        Logger.d(LOG_TAG, String.format("App install completed on %s, success = %s", deviceInstance.mFriendlyName, success));

        //Ensure that the selected device hasn't changed
        if (success) {

            // If the user picked another device while the install ran, the late result is dropped
            // with neither finish nor failure, so this manager's state is left unchanged.
            if (!deviceInstance.equals(CurrentDeviceModelFactory.getInstance().getSelectedDevice())) {
                Logger.d(LOG_TAG, "Ignoring callback from outdated selection " + deviceInstance);
                return;
            }

            // Keep the card on the stack when hiding after a successful installation.
            shouldPopCardOnHide = false;
            onFinish();
        } else
            onFailure();
    }

    @Override
    public void installationDidFailWithError(String error) {
        Logger.d(LOG_TAG, "App install failed with error: " + error);
        // The selection is deselected before failing, the same order onDismissed uses.
        CurrentDeviceModelFactory.getInstance().deselect();
        onFailure();
    }

    @Override
    public int getInitialInstallStage() {

        // Returns 1 when the workflow entered through SMART_HELP or already showed a
        // SMART_INSTALL, CAST_INTRODUCTION or PAIRING card, and 0 otherwise; for example, a
        // workflow that showed PAIRING gives 1.
        UIWorkflowState state = BelsarioUi.getWorkflowManager().getWorkflowState(this);

        if(state.getEntryPoint() == EntryPointManager.EntryPoint.SMART_HELP)
            return 1;

        if (state.wasCardShown(Card.SMART_INSTALL) ||
            state.wasCardShown(Card.CAST_INTRODUCTION) ||
            state.wasCardShown(Card.PAIRING))
            return 1;
        else
            return 0;
    }

    @Override
    protected void onDismissed() {
        Logger.d(LOG_TAG, "App install card was dismissed");
        // A dismissal is treated like an install error: the selection is deselected, then the
        // manager fails.
        CurrentDeviceModelFactory.getInstance().deselect();
        onFailure();
    }
}
