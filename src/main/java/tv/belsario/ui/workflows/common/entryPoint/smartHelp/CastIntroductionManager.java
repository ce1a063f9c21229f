/*
 * Shows the cast introduction card once a SmartHelpChecker, run with a CastIntroductionChecker,
 * agrees to proceed, and otherwise finishes with no next state. While the card is up, device-cache
 * broadcasts push the current allowed device list into it. When the user picks a device, the
 * workflow's automatic selection policy is pinned to that device and control passes to
 * AutomaticDeviceSelectionManager.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.CastIntroductionChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CastIntroductionManager extends ThreadSafeStateManager implements CastIntroductionCardContract.Controller {


    public CastIntroductionManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState))
            return false;

        SmartHelpChecker smartHelpChecker = new SmartHelpChecker();
        // The Boolean passed to onSuccess is not read, so any success shows the card; finishing
        // with no next state lets SmartHelpManager go on to SmartInstallManager.
        smartHelpChecker.shouldProceedWithFlow(new CastIntroductionChecker(), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean shouldConnectToIEDevice) {
                // runOnUI puts the card work on the UI thread whichever thread the checker calls
                // back on.
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed check skips the card and finishes with no next state, which the parent
                // treats like a dismissed introduction.
                onFinish();
            }
        });

        return true;
    }

    @Override
    protected boolean show() {
        if (!super.show())
            return false;

        // show the cast introduction card
        view = BelsarioUi.getStackManager().showCastIntroductionCard(this);

        // A null view means the stack could not show the card; returning here keeps the card out
        // of the workflow state and the metrics.
        if (null == view) {
            onFailure();
            return false;
        }

        UIWorkflowState workflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);
        workflowState.addCard(Card.CAST_INTRODUCTION);
        MetricsAdapter.castIntroductionCardShown();
        return true;
    }

    @Override
    protected void addModelListeners() {
        super.addModelListeners();
        // Each "tv.belsario.action.DEVICE_CACHE_CHANGED" broadcast refreshes the device list on
        // the card.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                CastIntroductionManager.this.onAllowedDeviceListChanged();
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    private void onAllowedDeviceListChanged() {
        // view stays null until show() succeeds, so broadcasts that arrive before the card exists
        // are dropped.
        if (null != view) {
            ((CastIntroductionCardContract.View) view).onDeviceListUpdated(DeviceCache.getInstance().getAllowedDeviceList());
        }
    }

    @Override
    public void onDeviceSelected(DeviceInstance deviceInstance) {
        // The card is marked for dismissal through the stack manager instead of being popped when
        // this state hides.
        shouldPopCardOnHide = false;
        if (view != null) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }
        // The SpecificDeviceInstance policy and the chosen device are both stored before onFinish,
        // so the AutomaticDeviceSelectionManager that starts next finds them in the shared
        // workflow state.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicyDeviceInstance(deviceInstance);
        onFinish(new AutomaticDeviceSelectionManager(this));
    }
}
