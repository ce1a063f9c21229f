/*
 * Pairs the first-time help card view with a controller that is told when the user finishes the
 * help pages.
 */
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface FirstTimeCardContract {

    interface View extends BaseCardView<Controller>{

    }

    interface Controller extends BaseCardViewController
    {
        void userDidCompleteFirstTimeView();
    }

}
