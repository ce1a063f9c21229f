/*
 * Pairs the manual app install card view with a controller that is told when the user taps the
 * card's dismiss button.
 */
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface ManualAppInstallCardContract {

    interface View extends BaseCardView<Controller> {

    }

    interface Controller extends BaseCardViewController
    {
        void userDidTapDismissButton();
    }

}
