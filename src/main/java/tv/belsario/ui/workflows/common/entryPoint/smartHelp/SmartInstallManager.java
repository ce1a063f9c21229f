/*
 * Offers to install the app on a device found by a SmartHelpChecker run with a
 * SmartInstallChecker. On a successful result it keeps the device, pins the workflow's automatic
 * selection policy to it, and shows the smart install card on the UI thread; a failed check or a
 * missing host activity finishes with no next state. The card reads the device back through
 * getAppInstallDevice. Yes hands off to AutomaticDeviceSelectionManager, which sees the policy set
 * earlier; no just finishes.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartInstallChecker;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.SuccessBlock;
import tv.belsario.utils.BelsarioError;

public class SmartInstallManager extends ThreadSafeStateManager implements SmartInstallCardContract.Controller {

    /**
     * Null until the checker returns a successful SuccessBlock; then it holds that block's info,
     * cast to DeviceInstance, and is read by the card and passed to metrics.
     */
    private DeviceInstance appInstallDevice;
    /**
     * Inside the nested anonymous classes "this" is the Runnable, so the manager is kept here for
     * getWorkflowState.
     */
    private ThreadSafeStateManager self;

    public SmartInstallManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState))
            return false;

        self = this;
        SmartHelpChecker smartHelpChecker = new SmartHelpChecker();
        smartHelpChecker.shouldProceedWithFlow(new SmartInstallChecker(), new ICommandCallback<Object>() {

            @Override
            public void onSuccess(@NonNull Object result) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Only a SuccessBlock whose status is success carries a device; its info
                        // is cast to DeviceInstance without a type check.
                        if (result instanceof SuccessBlock
                                && ((SuccessBlock) result).isSuccessStatus()) {
                            appInstallDevice = (DeviceInstance) ((SuccessBlock) result).getInfo();
                            final Activity hostActivity = BelsarioUi.getStackManager().getHostActivity();
                            // Without a host activity the card cannot be shown, so the state
                            // finishes with no next state instead.
                            if (null != hostActivity) {
                                AutomaticDeviceSelectionState automaticDeviceSelectionState = BelsarioUi.getWorkflowManager().getWorkflowState(self).getAutomaticDeviceSelectionState();
                                // The policy is set before the card appears, so a later yes needs
                                // no further setup before AutomaticDeviceSelectionManager starts.
                                automaticDeviceSelectionState.setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
                                automaticDeviceSelectionState.setPolicyDeviceInstance(appInstallDevice);
                                show();
                            } else {
                                onFinish();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed check finishes with no next state; SmartHelpManager then finishes as
                // well, since this is its last child.
                onFinish();
            }
        });

        return true;
    }

    @Override
    protected boolean show() {
        if (!super.show())
            return false;

        // show the smart install card
        view = BelsarioUi.getStackManager().showSmartInstallCard(this);

        // A null view means the stack could not show the card; returning here keeps it out of the
        // workflow state and the metrics.
        if (null == view) {
            onFailure();
            return false;
        }

        UIWorkflowState workflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);
        workflowState.addCard(Card.SMART_INSTALL);
        MetricsAdapter.smartInstallCardShown(appInstallDevice);
        return true;
    }

    @Override
    public DeviceInstance getAppInstallDevice() {
        return appInstallDevice;
    }

    @Override
    public void userDidYes() {
        // The card is marked for dismissal through the stack manager instead of being popped when
        // this state hides.
        shouldPopCardOnHide = false;
        if (view != null) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }
        // The next state relies on the SpecificDeviceInstance policy and device stored in start.
        onFinish(new AutomaticDeviceSelectionManager(this));
    }

    @Override
    public void userDidNo() {
        // Finishing with no next state ends the smart help flow in SmartHelpManager without
        // selecting a device.
        onFinish();
    }
}
