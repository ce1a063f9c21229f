/*
 * Shows the manual app install card as soon as it starts and fails when the user taps dismiss. No
 * code path here calls onFinish, so dismissal is the only way out triggered from this class.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/*
 * Manager class responsible for managing the manual app install card
 */
public class ManualAppInstallCardManager extends ThreadSafeStateManager implements ManualAppInstallCardContract.Controller {

    public ManualAppInstallCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    protected boolean show() {

        if (!super.show())
            return false;

        // The card calls back into this manager through the Controller interface, and the returned
        // card is stored in view.
        view = BelsarioUi.getStackManager().showManualAppInstallCard(this);

        return true;
    }

    @Override
    public boolean start() {

        if (!super.start())
            return false;

        // show is called only after the base start succeeds, so a refused start never shows the
        // card.
        show();

        return true;
    }

    @Override
    public void userDidTapDismissButton() {
        // Dismissal ends the manual install as a failure.
        onFailure();
    }
}
