package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * The view is told when the selected device's state or the current video's info changes. The
 * controller receives extend and disconnect presses from the card.
 */
public interface UnextendedPlayerCardContract {

    interface View extends BaseCardView<Controller> {

        /**
         * Called when there are changes to the selected device's state.
         */
        void onSelectedDeviceStateChanged();

        /**
         * Called when the current video's info is updated.
         */
        void onVideoInfoUpdated();

    }

    interface Controller extends BaseCardViewController {

        /**
         * Called when the user presses the extend player button.
         */
        void userDidPressExtendPlayer();

        /**
         * Called when the user presses the disconnect button.
         */
        void userDidPressDisconnect();

    }

}
