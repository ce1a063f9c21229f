/*
 * Pairs the finding-device card view with its controller; the view reports its own creation, with
 * a manual-connect flag, and a play-on-phone tap.
 */
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface FindingDeviceCardContract
{
    interface View extends BaseCardView<Controller>
    {

    }

    interface Controller extends BaseCardViewController
    {
        void fragmentCreated(boolean enableManualConnect);

        void userDidPlayOnPhone();

    }
}
