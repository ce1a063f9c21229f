/*
 * Mutable holder for one UI workflow's settings: how it was entered, the smart play options and
 * optional request, the automatic device selection state, the home flow state to start in, and a
 * record of which cards have been shown. Every field except the request starts with a non-null
 * default.
 */
package tv.belsario.ui.workflows.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.homeos.flows.HomeFlowState;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

public class UIWorkflowState {

    @NonNull
    private EntryPointManager.EntryPoint entryPoint = EntryPointManager.EntryPoint.UNKNOWN;

    @NonNull
    private SmartPlayOptions smartPlayOptions = new SmartPlayOptions();

    @Nullable
    private BelsarioRequest smartPlayRequest;

    /**
     * Final and without a setter, so callers change selection state through the one instance the
     * getter returns.
     */
    @NonNull
    private final AutomaticDeviceSelectionState automaticDeviceSelectionState = new AutomaticDeviceSelectionState();

    @NonNull
    private HomeFlowState startingState = HomeFlowState.DEFAULT;

    /**
     * Only grows; nothing here removes cards, and adding the same card twice does not change what
     * wasCardShown returns.
     */
    @NonNull
    private ArrayList<Card> cardsShown = new ArrayList<>();


    @NonNull
    public EntryPointManager.EntryPoint getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(@NonNull EntryPointManager.EntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }

    @NonNull
    public SmartPlayOptions getSmartPlayOptions() {
        return smartPlayOptions;
    }

    public void setSmartPlayOptions(@NonNull SmartPlayOptions smartPlayOptions) {
        this.smartPlayOptions = smartPlayOptions;
    }

    /**
     * Returns null until a request has been set.
     */
    public BelsarioRequest getSmartPlayRequest() { return smartPlayRequest; }

    public void setSmartPlayRequest(BelsarioRequest request) {
        this.smartPlayRequest = request;
    }

    @NonNull
    public AutomaticDeviceSelectionState getAutomaticDeviceSelectionState() {
        return automaticDeviceSelectionState;
    }

    @NonNull
    public HomeFlowState getStartingState() {
        return startingState;
    }

    public void setStartingState(@NonNull HomeFlowState startingState) {
        this.startingState = startingState;
    }

    public void addCard(Card card) {
        cardsShown.add(card);
    }

    /**
     * Relies on the list's contains, so matching follows Card's equals.
     */
    public boolean wasCardShown(Card card) {
        return cardsShown.contains(card);
    }
}
