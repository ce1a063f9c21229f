package tv.belsario.ui.workflows.states.types;

import androidx.fragment.app.Fragment;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.utils.Logger;

public abstract class ViewStateManager extends ModelStateManager implements BaseCardViewController {

    /**
     * Card lifecycle, kept separate from the BaseStateManager sub-state.
     */
    enum CardState {
        SHOWING, HIDDEN, DISMISSED;

        @Override
        public String toString() {
            final int PAD_LEN = 16;
            return String.format("%" + PAD_LEN + "s", name().substring(0, Math.min(name().length(), PAD_LEN)));
        }
    }

    protected BaseCardView view;
    protected CardState cardSubState;
    protected boolean shouldPopCardOnHide;

    protected void setCardState(CardState cardState) {
        cardSubState = cardState;
        Logger.d(BASE_LOG_TAG, String.format("%s %s", cardSubState, getStateNameString()));
    }

    //
    // Show should just present.  The system will queue up the card
    //
    protected boolean show() {
        // We should always ensure "pop" is justified
        shouldPopCardOnHide = true;
        // Only records SHOWING when no view is bound; the view itself is assigned elsewhere.
        // Returns false if a view is already bound.
        if (null == view) {
            setCardState(CardState.SHOWING);
            return true;
        }
        return false;
    }

    protected boolean hide() {
        if (null != view) {
            setCardState(CardState.HIDDEN);
            if (shouldPopCardOnHide) {
                // The pop is skipped only if shouldPopCardOnHide was cleared after the last show.
                // The flag is reset to true after every hide.
                BelsarioUi.getStackManager().dismissCard(view);
            }
            view = null;
            // Note that when hide is called, we MUST always cause a pop
            shouldPopCardOnHide = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean beforeStop() {
        if (super.beforeStop()) {
            // Stop, finish and failure all hide the card, but only when the state transition
            // succeeded.
            hide();
            return true;
        }
        return false;
    }

    @Override
    protected boolean beforeOnFinish() {
        if (super.beforeOnFinish()) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    protected boolean beforeOnFailure() {
        if (super.beforeOnFailure()) {
            hide();
            return true;
        }
        return false;
    }


    //
    // User has pressed the back button.  The card is not popped here
    // since the stack already dismissed it
    //
    @Override
    public void cardWasDismissed(Fragment fragment) {
        Logger.d(LOG_TAG, "cardWasDismissed(): User pressed the back button");

        // If we get the dismissed callback and we are still in a showing state, then the user pushed the
        // back button.
        if (null != view && cardSubState == CardState.SHOWING) {

            // Anyone can press back, at any time (user doesn't understand own stack)
            // We should only act on the card we are bound to
            if (null == view || view == fragment) {
                // The user pressed "back" or the stack manager took over our card
                if (null != view && isStateStartedOrResumed()) {
                    Logger.d(LOG_TAG, "Dismissing card...");
                    setCardState(CardState.DISMISSED);
                    // The view is cleared without dismissCard because the stack has already
                    // removed the card.
                    view = null;
                }
                // This runs even when the state is not started or resumed. The default then fails,
                // which does nothing outside STARTED or RESUMED.
                onDismissed();
            } else {
                Logger.d(LOG_TAG, "Got onDismissed when not showing -- perhaps my own hide command");
            }
        } else {
            Logger.d(LOG_TAG, "Got onDismissed when not showing -- perhaps my own hide command");
        }
    }

    //
    // Pass thru to onFailure
    //
    protected void onDismissed() {
        // A back press counts as failure, which hides the card and resumes the parent with no next
        // state.
        onFailure();
    }
}
