/*
 * Controller callback told when a card fragment has been dismissed.
 */
package tv.belsario.ui.presentations.cards.base;

import androidx.fragment.app.Fragment;

public interface BaseCardViewController {

    public void cardWasDismissed(Fragment card);
}
