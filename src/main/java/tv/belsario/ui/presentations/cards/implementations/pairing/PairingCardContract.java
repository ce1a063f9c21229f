/*
 * Two-way contract for the pairing card. The View sends entered PINs and refresh requests to the
 * Controller, and the Controller sets the View's message text and resets or confirms the PIN
 * entry.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between Pairing View and Presenter
 */
public interface PairingCardContract {

    interface Controller extends BaseCardViewController {
        void userEnteredPIN(String pin);
        void userRequestedRefresh();
    }

    interface View extends BaseCardView<Controller> {
        void setMessage(String message);
        void resetPINWithReenterMessage();
        void resetPINWithMessage(String message);
        void confirmPINAccepted();
    }
}
