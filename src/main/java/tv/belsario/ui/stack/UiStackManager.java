/*
 * Shows and dismisses cards: each show method builds a card fragment through BelsarioUi's layouts
 * factory, attaches its controller, records the show in CardStatManager for most cards and pushes
 * it onto UiStackController inside the running RemoteActivity. When no RemoteActivity is
 * registered, the push is queued and RemoteActivity is started from the presenting activity;
 * executePendingTransactions later replays the queue. Activities are held only through weak
 * references set by setActivity, so a collected activity reads as absent. Dismissing the last card
 * finishes RemoteActivity, and cards marked for dismissal are removed after the next push.
 */
package tv.belsario.ui.stack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.AnimatorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.BelsarioContext;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.utils.Logger;

public final class UiStackManager {

    // Constants

    public final String LOG_TAG = UiStackManager.class.getSimpleName();

    // Member variables

    private WeakReference<FragmentActivity> remoteActivityWeakReference;
    /**
     * Replaced on every setActivity call, whether or not the activity is a RemoteActivity;
     * pushView starts RemoteActivity from it when none is running.
     */
    private WeakReference<Activity> presentingActivityWeakReference;
    /**
     * Holds the last activity passed to setActivity that is not a RemoteActivity.
     */
    private WeakReference<Activity> hostActivityWeakReference;

    private final UiStackController cardController;
    /**
     * Cards queued by markCardForDismissal, dismissed on the next pushFragment through
     * pruneCardsMarkedForDismissal.
     */
    private final List<BaseCardView> cardViewsPruneList;

    private final CardStatManager cardStatManager;
    /**
     * Queue of pending transactions (held back until the Remote Activity is running)
     * Boolean defines if the stack should be reset when the view is pushed
     */
    private final Queue<Pair<BaseCardView, Boolean>> queuedTransactions = new LinkedList<>();

    // Constructor

    public UiStackManager() {
        logState("Initializing UiStackManager");
        cardViewsPruneList = new ArrayList<>(6);
        cardController = new UiStackController();
        cardStatManager = new CardStatManager();
    }

    // Public methods - Card Transactions

    public CastIntroductionCardContract.View showCastIntroductionCard(CastIntroductionCardContract.Controller controller) {
        Fragment topMostFrag = cardController.peek();

        // peek returns null on an empty stack, so instanceof is simply false there. When a cast
        // introduction card is already on top, null is returned and neither a second card nor a
        // timestamp is added.
        if (topMostFrag instanceof CastIntroductionCardContract.View) {

            return null;
        }

        // Logged before createView; if the factory yields null, pushView ignores it, yet the show
        // is still recorded and null is returned.
        cardStatManager.logCardShown(Card.CAST_INTRODUCTION);

        CastIntroductionCardContract.View castIntroductionCardFragment = (CastIntroductionCardContract.View) createView(CastIntroductionCardContract.View.class, controller);
        pushView(castIntroductionCardFragment);
        return castIntroductionCardFragment;
    }

    public SmartInstallCardContract.View showSmartInstallCard(SmartInstallCardContract.Controller controller) {
        if (null != cardController) {
            // Same duplicate guard as the cast introduction card; the size check gives the same
            // outcome, since peek on an empty stack returns null anyway.
            if (cardController.size() > 0) {
                Fragment topMostFrag = cardController.peek();

                if (topMostFrag instanceof SmartInstallCardContract.View) {

                    return null;
                }
            }
        }

        cardStatManager.logCardShown(Card.SMART_INSTALL);

        SmartInstallCardContract.View smartInstallCardFragment = (SmartInstallCardContract.View) createView(SmartInstallCardContract.View.class, controller);
        pushView(smartInstallCardFragment);
        return smartInstallCardFragment;
    }

    /**
     * No duplicate guard, and no timestamp is recorded for this card.
     */
    public FirstTimeCardContract.View showWelcomeCard(FirstTimeCardContract.Controller controller) {
        FirstTimeCardContract.View welcomeCardFragment = (FirstTimeCardContract.View) createView(FirstTimeCardContract.View.class, controller);
        pushView(welcomeCardFragment);
        return welcomeCardFragment;
    }

    public FindingDeviceCardContract.View showFindingDeviceCard(FindingDeviceCardContract.Controller controller) {
        if (null != cardController) {
            if (cardController.size() > 0) {
                Fragment topMostFrag = cardController.peek();

                if (topMostFrag instanceof FindingDeviceCardContract.View) {

                    return null;
                }
            }
        }

        cardStatManager.logCardShown(Card.FINDING_DEVICE);

        FindingDeviceCardContract.View findingDeviceCardFragment = (FindingDeviceCardContract.View) createView(FindingDeviceCardContract.View.class, controller);
        pushView(findingDeviceCardFragment);
        return findingDeviceCardFragment;
    }

    public DeviceSelectionCardContract.View showDeviceSelectionCard(DeviceSelectionCardContract.Controller controller) {
        // No duplicate guard: each call stacks another device selection card.
        cardStatManager.logCardShown(Card.DEVICE_SELECTION);

        DeviceSelectionCardContract.View deviceSelectionCardFragment = (DeviceSelectionCardContract.View) createView(DeviceSelectionCardContract.View.class, controller);
        pushView(deviceSelectionCardFragment);
        return deviceSelectionCardFragment;
    }

    public DeviceCardContract.View showDeviceCard(DeviceCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.DEVICE_STATUS);

        DeviceCardContract.View deviceCardFragment = (DeviceCardContract.View) createView(DeviceCardContract.View.class, controller);
        // resetStack true removes every tracked card in the same transaction, leaving the device
        // card as the only entry.
        pushView(deviceCardFragment, true);
        return deviceCardFragment;
    }

    public PairingCardContract.View showPairingCard(PairingCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.PAIRING);

        PairingCardContract.View pairingCardFragment = (PairingCardContract.View) createView(PairingCardContract.View.class, controller);
        pushView(pairingCardFragment);
        return pairingCardFragment;
    }

    public AppInstallCardContract.View showAppInstallCard(AppInstallCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.APP_INSTALL);

        AppInstallCardContract.View appInstallCardFragment = (AppInstallCardContract.View) createView(AppInstallCardContract.View.class, controller);
        pushView(appInstallCardFragment);
        return appInstallCardFragment;
    }

    public ManualAppInstallCardContract.View showManualAppInstallCard(ManualAppInstallCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.MANUAL_APP_INSTALL);

        ManualAppInstallCardContract.View manualAppInstallCardFragment = (ManualAppInstallCardContract.View) createView(ManualAppInstallCardContract.View.class, controller);
        pushView(manualAppInstallCardFragment);
        return manualAppInstallCardFragment;
    }

    /**
     * Like the welcome card, nothing is recorded in CardStatManager.
     */
    public SwitchVideoCardContract.View showSwitchVideoCard(SwitchVideoCardContract.Controller controller) {
        SwitchVideoCardContract.View switchVideoFragment = (SwitchVideoCardContract.View) createView(SwitchVideoCardContract.View.class, controller);
        pushView(switchVideoFragment);
        return switchVideoFragment;
    }

    public PlayerCardContract.View showPlayerCard(PlayerCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.PLAYER);

        PlayerCardContract.View playerCardFragment = (PlayerCardContract.View) createView(PlayerCardContract.View.class, controller);
        // Resets the stack like the device card, so the player becomes the only entry.
        pushView(playerCardFragment, true);
        return playerCardFragment;
    }

    public UnextendedPlayerCardContract.View showUnextendedPlayerCard(UnextendedPlayerCardContract.Controller controller) {
        cardStatManager.logCardShown(Card.UNEXTENDED_PLAYER);

        UnextendedPlayerCardContract.View unextendedPlayerCard = (UnextendedPlayerCardContract.View) createView(UnextendedPlayerCardContract.View.class, controller);
        pushView(unextendedPlayerCard, true);
        return unextendedPlayerCard;
    }

    public void dismissCard(BaseCardView cardView) {
        dismissCard(cardView, true);
    }

    private void dismissCard(BaseCardView cardView, boolean executeClearStack) {
        Logger.d(LOG_TAG, "dismissCard() stack size = " + cardController.size());
        // Dismissing the last card closes the Remote Activity
        if (!executeClearStack || cardController.size() > 1) {
            Fragment topFragment = cardController.peek();
            // A match on the top goes through popFragment, which also makes the card below visible
            // again.
            if (null != topFragment && topFragment.equals(cardView)) {
                popView();
            } else {
                removeView(cardView);
            }
        } else {
            dismissAllCards();
        }
    }

    // Private methods - Card Transactions

    private BaseCardView createView(Class viewClass, BaseCardViewController controller) {
        // The factory looks the card up by the contract View interface's fully qualified name; the
        // controller is attached only when a view comes back.
        BaseCardView<BaseCardViewController> view = BelsarioUi.getLayoutsFactory().create(viewClass.getName());
        if (null != view) {
            view.setController(controller);
        }
        return view;
    }

    private void pushView(BaseCardView view) {
        pushView(view, false);
    }

    private void pushView(BaseCardView view, boolean resetStack) {
        pushView(view, 0, resetStack);
    }

    private void pushView(BaseCardView view, @AnimatorRes int enterAnimation, boolean resetStack) {
        // A null view from createView is ignored without queuing or logging.
        if (null == view) {
            return;
        }
        FragmentActivity remoteActivity = getRemoteActivity();
        if (null != remoteActivity) {
            Logger.d(LOG_TAG, "Pushing view: " + view.getClass().getSimpleName());
            // An enter animation of 0 lets the controller use its default slide-in-left.
            cardController.pushFragment(remoteActivity, (Fragment)view, enterAnimation, resetStack);
        } else {
            Activity hostActivity = getPresentingActivity();
            // With no running RemoteActivity and no presenting activity, the view is dropped
            // without being queued.
            if (null != hostActivity) {
                // Queued so that executePendingTransactions can replay it once the remote activity
                // is registered.
                queueViewTransaction(view, resetStack);
                Logger.d(LOG_TAG, "Remote Activity is not running. Sending start intent.");
                Context context = BelsarioContext.getInstance().getApplicationContext();
                // The intent is built from the application context but started from the presenting
                // activity; the extras name this class as the source and flag that a queued push
                // is waiting.
                hostActivity.startActivity(
                        new Intent(context, RemoteActivity.class)
                                .putExtra("tv.belsario.api.RemoteActivity.EXTRA_SOURCE", UiStackManager.class.getSimpleName())
                                .putExtra("tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION", true));
            }
        }
    }

    private void popView() {
        Logger.d(LOG_TAG, "Popping top view");
        cardController.popFragment();
    }

    private void removeView(BaseCardView view) {
        Logger.d(LOG_TAG, "Popping view: " + view.getClass().getSimpleName());
        // The cards around the removed one keep their current visibility.
        cardController.removeFragment((Fragment)view);
    }

    private void resetStack() {
        // Acts only while a remote activity is registered; otherwise the stack is left as it is.
        FragmentActivity remoteActivity = getRemoteActivity();
        if (null != remoteActivity) {
            Logger.d(LOG_TAG, "Resetting Stack");
            cardController.resetStack(remoteActivity);
        }
    }

    // Public methods - Memory

    public void clear() {
        // Drops all bookkeeping without any fragment transaction: tracked cards, queued pushes and
        // marked cards are forgotten, and every activity getter returns null afterwards.
        cardController.clear();
        queuedTransactions.clear();
        cardViewsPruneList.clear();
        if (null != remoteActivityWeakReference) {
            remoteActivityWeakReference.clear();
        }
        if (null != presentingActivityWeakReference) {
            presentingActivityWeakReference.clear();
        }
        if (null != hostActivityWeakReference) {
            hostActivityWeakReference.clear();
        }
    }

    // Public methods - Android

    public void onBackPressed() {
        Logger.d(LOG_TAG, "onBackPressed() stack size = " + cardController.size());
        // Example: with one card, popping empties the stack and the remote activity is finished;
        // with three, the top card goes and the second becomes visible. Popping an empty stack
        // does nothing and then also finishes the activity.
        popView();
        if (cardController.size() < 1) {
            dismissAllCards();
        }
    }

    // Accessors

    public Fragment getTopFragment() {
        return cardController.peek();
    }

    @NonNull
    public CardStatManager getCardStatManager() {
        return cardStatManager;
    }

    @Nullable
    public FragmentActivity getRemoteActivity() {
        if (null != remoteActivityWeakReference) {
            Activity activity = remoteActivityWeakReference.get();
            // The instanceof test also turns a reference whose activity was collected into null.
            if (activity instanceof FragmentActivity) {
                return (FragmentActivity)activity;
            }
        }
        return null;
    }

    /**
     * Accessor
     * @return Activity
     */
    public Activity getPresentingActivity() {
        return null != presentingActivityWeakReference ? presentingActivityWeakReference.get() : null;
    }

    public Activity getHostActivity() {
        return null != hostActivityWeakReference ? hostActivityWeakReference.get() : null;
    }

    public void setActivity(Activity activity) {
        presentingActivityWeakReference = new WeakReference<>(activity);

        // The remote reference is not cleared when a host activity arrives, so it lasts until the
        // activity is collected or clear() runs.
        if (activity instanceof RemoteActivity) {
            remoteActivityWeakReference = new WeakReference<FragmentActivity>((FragmentActivity) activity);
        } else {
            hostActivityWeakReference = new WeakReference<Activity>(activity);
        }

        logState("Setting activity");
    }

    // Public methods - Dismissal
    public void markCardForDismissal(BaseCardView cardView) {
        // No duplicate check: a card added twice is dismissed twice.
        cardViewsPruneList.add(cardView);
    }

    public void pruneCardsMarkedForDismissal() {
        // Each card goes through dismissCard with executeClearStack false, so pruning may empty
        // the stack but never finishes the activity; the log line is written once per card.
        for (BaseCardView card: cardViewsPruneList) {
            Logger.d(LOG_TAG, "Pruning cards marked for dismissal");
            dismissCard(card, false);
        }
        // Cleared after the loop so each marked card is handled in one prune only.
        cardViewsPruneList.clear();
    }

    public void dismissAllCards() {
        Activity remoteActivity = getRemoteActivity();
        if (null != remoteActivity) {
            Logger.d(LOG_TAG, "Dismissing all cards");
            // Finishing only ends the activity; the controller's stack and any queued pushes are
            // left as they are.
            remoteActivity.finish();
        }
    }

    // Utility methods

    private void logState(String message) {
        Logger.d(LOG_TAG, "\n-----------------------------\n" + message + toString());
    }

    @Override
    public String toString() {
        return "\n-----------------------------"
                // Add presenting activity if it is still available
                + "\nPresentedActivity Activity = " + (null != presentingActivityWeakReference && null != presentingActivityWeakReference.get()
                ? presentingActivityWeakReference.get() : "NULL")
                + "\n-----------------------------";
    }

    public void executePendingTransactions() {
        Logger.d(LOG_TAG, "Executing pending transactions: " + queuedTransactions.size());
        // Replays queued pushes in arrival order, each sliding in from the bottom with its own
        // reset flag; pushView only reaches the controller when getRemoteActivity returns an
        // activity, so the RemoteActivity must be registered through setActivity first.
        Iterator<Pair<BaseCardView, Boolean>> iterator = queuedTransactions.iterator();
        while (iterator.hasNext()) {
            Pair<BaseCardView, Boolean> pair = iterator.next();
            pushView(pair.first, R.animator.vzb_slide_in_bottom, pair.second);
            // Each entry is removed after its push, so the queue is empty once the loop ends.
            iterator.remove();
        }
    }

    /**
     * Helper if Remote Activity is not currently running
     * @param view BaseCardView
     * @param resetStack boolean
     */
    private void queueViewTransaction(BaseCardView view, boolean resetStack) {
        Logger.d(LOG_TAG, "Queuing view transaction");
        // LinkedList keeps insertion order, which gives first-in, first-out replay.
        queuedTransactions.add(new Pair<>(view, resetStack));
    }

}
