/*
 * Workflow step that tries to pick a playback device automatically before the device selection
 * card is shown. start runs the policy in the shared AutomaticDeviceSelectionState. Depending on
 * the result it finishes at once, waits for discovery with an AutomaticDeviceSelectionWaiter while
 * the finding-device card shows, or opens the device selection card. Waiter results come back
 * through didFinishWithDevice. fragmentCreated holds the move to the selection card until the
 * finding card's fragment exists.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class AutomaticDeviceSelectionManager extends ParentStateManager implements
    IAutomaticDeviceSelectionWaiter, FindingDeviceCardContract.Controller {

  /**
   * Set by fragmentCreated. It tells invokeOnFinish whether it can move on now or must defer.
   */
  private boolean isFragmentCreated = false;
  /**
   * Pending flag for a waiter result that arrived before the fragment was created. fragmentCreated
   * consumes it.
   */
  private boolean invokeOnFinish = false;
  /**
   * Only assigned on the waiting path, so it can be null in the cleanup hooks.
   */
  AutomaticDeviceSelectionWaiter automaticDeviceSelectionWaiter;

  public AutomaticDeviceSelectionManager(TreeStateManager parent) {
    super(parent);
  }

  @Override
  protected boolean show() {
    if (!super.show())
      return false;

    // The view is kept so invokeOnFinish can mark this card for dismissal later.
    view = BelsarioUi.getStackManager().showFindingDeviceCard(this);
    return true;
  }

  @Override
  public boolean start(TreeStateManager previousState) {
    if (!super.start(previousState))
      return false;

    // Read through the root entry point manager, so the waiter sees the same state object.
    AutomaticDeviceSelectionState model =
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState();

    model.doAutomaticDeviceSelection();

    if (model.getAutomaticallySelectedDeviceInstance() != null) {
      Logger.v(LOG_TAG,
          "invoking OnFinish as getAutomaticallySelectedDeviceInstance is not null");
      onFinish();
      return true;
    }

    // Under the None policy nothing is picked, but if any allowed device is already known there is
    // no reason to wait.
    if (model.policy() == AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None &&
        DeviceCache.getInstance().getAllowedDeviceCount() > 0) {
      Logger.v(LOG_TAG,
          "invoking OnFinish as AutomaticDeviceSelectionPolicy is none and there are available devices");
      onFinish();
      return true;
    }

    if (model.shouldWaitMinDiscoveryTimeForPolicy()) {
      // Check if we need to wait for the device to be discovered
      int minTimeSinceDiscoveryStarted =
          UiConfigManager.getInstance()
              .getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();

      Long timeSinceDiscoveryStarted =
          DiscoveryManager.getInstance().timeSinceScannersStartedInSeconds();
      // Example: a 5 s minimum with discovery started 2 s ago leaves 3 s to wait. If discovery
      // started 7 s ago the result is -2, and the code goes straight to the selection card.
      long timeRemainingForDiscovery =
          minTimeSinceDiscoveryStarted - timeSinceDiscoveryStarted;
      if (timeRemainingForDiscovery > 0) {
        Logger.v(LOG_TAG, "Wait for devices to be discovered remainingTime=" + timeRemainingForDiscovery);
        automaticDeviceSelectionWaiter = new AutomaticDeviceSelectionWaiter(this);
        automaticDeviceSelectionWaiter.startWaitingWithTime(timeRemainingForDiscovery);
        // The waiter runs either way. The finding card is only shown while the app is in the
        // foreground.
        if (AppStateMonitor.getInstance().isAppInForeground()) {
          Logger.v(LOG_TAG, "Show finding device card");
          show();
        }
        return true;
      }
    }

    Logger.d(LOG_TAG,
        "Invoking onFinish as we don't have to wait for the devices to be discovered");
    // Reached when no wait is required or the minimum discovery time has already passed.
    openDeviceSelectionCard();
    return true;
  }

  @Override
  protected boolean beforeOnFailure() {
    // Stops the timer and unregisters the receiver so a late callback cannot move a step that has
    // already failed.
    if (null != automaticDeviceSelectionWaiter) {
      automaticDeviceSelectionWaiter.stopWaiting();
    }
    return super.beforeOnFailure();
  }

  @Override
  protected boolean beforeOnFinish() {
    if (null != automaticDeviceSelectionWaiter) {
      automaticDeviceSelectionWaiter.stopWaiting();
    }
    return super.beforeOnFinish();
  }

  // IAutomaticDeviceSelectionWaiter implementation
  @Override
  public AutomaticDeviceSelectionState getAutomaticDeviceSelectionState() {
    return BelsarioUi.getWorkflowManager().getWorkflowState(this)
        .getAutomaticDeviceSelectionState();
  }

  @Override
  public void didFinishWithDevice(DeviceInstance deviceInstance) {
    this.invokeOnFinish();
  }

  @Override
  public void userDidPlayOnPhone() {
    // Picking the local device skips the selection card and goes straight to the post-selection
    // step.
    CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
    // Move to the next state.
    onFinish(new PostDeviceSelectionManager(this));
  }

  @Override
  public void fragmentCreated(boolean created) {
    isFragmentCreated = created;
    // Completes a transition that invokeOnFinish deferred because the fragment did not exist yet.
    if (invokeOnFinish) {
      invokeOnFinish = false;
      openDeviceSelectionCard();
    }
  }

  private void invokeOnFinish() {
    Logger.d(LOG_TAG, "invokeOnFinish");
    // Mark will Hide to not pop the card as it'll be done via receiving the didhide protocol
    shouldPopCardOnHide = false;
    if(view != null) {
      BelsarioUi.getStackManager().markCardForDismissal(view);
    }
    // Moves on only once the fragment exists, otherwise it defers to fragmentCreated. The flag is
    // reset so a later call defers again.
    if (isFragmentCreated) {
      isFragmentCreated = false;
      openDeviceSelectionCard();
    } else {
      invokeOnFinish = true;
    }
  }

  private void openDeviceSelectionCard() {
    onFinish(new DeviceSelectionCardManager(this));
  }
}
