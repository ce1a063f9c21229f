package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Shows the welcome card at most until the user completes it, then records that in BelsarioStorage.
 * When the card is not due, it finishes immediately so the parent moves on.
 */
public class FirstTimeManager extends ThreadSafeStateManager implements FirstTimeCardContract.Controller {

    public FirstTimeManager(TreeStateManager parent) {
        super(parent);
    }

    // --------------------------------------------------------------------------
    //
    // Start - Public
    //
    // --------------------------------------------------------------------------

    @Override
    public boolean start() {
        if (!super.start())
            return false;

        // Both conditions must hold: storage still asks for the walkthrough, and config enables it
        // on the cast icon. Either one false skips the card.
        if (BelsarioStorage.shouldShowWalkThrough()
                && UiConfigManager.getInstance().getFlowHelpShowFirstTimeOnCastIcon()) {
            Logger.d(LOG_TAG, "First time user!");
            // This state stays active until userDidCompleteFirstTimeView calls onFinish.
            show();
        } else {
            onFinish();
        }

        return true;
    }


    // --------------------------------------------------------------------------
    //
    // Methods to override in Workflow state managers
    //
    // --------------------------------------------------------------------------

    @Override
    protected boolean show() {
        if (!super.show())
            return false;

        /**
         * Show Card
         */
        this.view = BelsarioUi.getStackManager().showWelcomeCard(this);

        return true;
    }


    // --------------------------------------------------------------------------
    //
    // Event handlers: User events notified through callbacks
    //
    // --------------------------------------------------------------------------

    @Override
    public void userDidCompleteFirstTimeView() {
        Logger.d(LOG_TAG, "[]");

        /**
         * Indicate to BelsarioStorage, that welcome has been seen
         */
        BelsarioStorage.setShowWalkThrough(false);

        /**
         * Since welcome is only viewed once, clear it from the view stack forever
         */
        shouldPopCardOnHide = false;
        // With pop-on-hide off, the card leaves the stack through this dismissal mark and not when
        // this state hides.
        BelsarioUi.getStackManager().markCardForDismissal(view);

        /**
         * Goto next screen
         */
        onFinish();
    }

}
