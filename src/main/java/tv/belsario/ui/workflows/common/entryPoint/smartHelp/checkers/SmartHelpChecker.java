/*
 * Gates every smart help card by wrapping one FlowCheckerCommand between checks made before and
 * after it runs. It first rejects synchronously if too few hours have passed since any card was
 * shown, and only then executes the command with a timeout. When the command succeeds it
 * re-checks, after the command has finished, that the host activity is still the visible one and
 * that the most recently created entry point is still SMART_HELP, since either may have changed
 * meanwhile. If both hold, it may reset the smart play count and then passes the command's result
 * through unchanged; command failures are forwarded.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Over-arching checker for the entry point to all smart help cards. It wraps a given
 * flow checker command and additionally checks:
 * 1. enough time has passed since any card was shown
 * 2. host activity associated with ui-lib is presenting and visible to the user
 * 3. no other entry point was triggered while the command was running
 */

public class SmartHelpChecker {

    private static final String LOG_TAG = "SmartHelpChecker";

    /**
     * Applied to every wrapped command just before execute, so no caller has to set it.
     */
    private static final long CHECKER_COMMAND_TIMEOUT = 2000;

    public SmartHelpChecker() { }

    public void shouldProceedWithFlow(@NonNull FlowCheckerCommand command, @NonNull ICommandCallback callback) {

        CardStatManager cardStatManager = BelsarioUi.getStackManager().getCardStatManager();

        boolean enableRule1 = true;
        long hoursSinceAnyCardShown = cardStatManager.hoursSinceCardShown(Card.ANY);
        long smartHelpMinimumGapHours = UiConfigManager.getInstance().getFlowSmartHelpMinimumGapInHours();
        // The gap is inclusive: with a configured gap of 24 and a card shown 5 hours ago, 5 < 24
        // fails, while exactly 24 hours passes and the command runs.
        if (hoursSinceAnyCardShown < smartHelpMinimumGapHours) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Not enough time since cards shown previously"));
            return;
        }

        // Set before execute so that it covers this run of the command.
        command.setTimeout(CHECKER_COMMAND_TIMEOUT);
        command.execute(new ICommandCallback() {
            @Override
            public void onSuccess(Object o) {
                boolean enableRule3 = true;
                // Checked only once the command has returned, because the command completes
                // asynchronously and the user may have left the host activity in the meantime.
                boolean isHostAppViewVisible = isHostAppViewVisible();
                if (!isHostAppViewVisible) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            "Host app presenting activity no longer visible"));
                    return;
                }

                boolean enableRule4 = true;
                EntryPointManager lastEntryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
                // The null test must come first; if no entry point manager has been created, the
                // flow is rejected instead of dereferencing it.
                if (null == lastEntryPointManager ||
                        !lastEntryPointManager.getWorkflowState().getEntryPoint().equals(EntryPointManager.EntryPoint.SMART_HELP)) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                            "New SDK entry point triggered while we were processing this in bg"));
                    return;
                }

                // The reset happens only when every check has passed, and before the caller is
                // told of success.
                resetSmartPlayFrequency();
                callback.onSuccess(o);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A null error is swapped for a generic one, so the outer callback always receives
                // a non-null error.
                if (null != error) {
                    callback.onFailure(error);
                } else {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Child flow returned failure"));
                }
            }
        });
    }

    @VisibleForTesting
    public boolean isHostAppViewVisible() {
        Activity hostActivity = BelsarioUi.getStackManager().getHostActivity();
        Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.v(LOG_TAG, "Host activity = " + hostActivity + " Visible activity = " + visibleActivity);
        // A null host activity gives false; a non-null host that differs from the visible
        // activity, including when none is visible, also gives false.
        return null != hostActivity && hostActivity.equals(visibleActivity);
    }

    private void resetSmartPlayFrequency() {
        boolean resetSmartPlayCount = UiConfigManager.getInstance().getFlowSmartHelpResetSmartPlay();
        if (resetSmartPlayCount) {
            // A SmartPlayChecker is created only when the config flag asks for the reset.
            SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
            smartPlayChecker.resetSmartPlayCount();
        }
    }
}
