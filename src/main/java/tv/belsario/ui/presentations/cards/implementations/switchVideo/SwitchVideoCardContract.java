/*
 * Pairs the switch-video card's view, which can be told to redraw for the current video, with the
 * controller that receives the user's confirm or cancel decision.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface SwitchVideoCardContract {

    interface View extends BaseCardView<Controller> {
        void updateUIForVideo();
    }

    interface Controller extends BaseCardViewController {
        void userDidChooseToSwitchVideos();
        void userDidChooseToCancelSwitch();
    }

}
