/*
 * Runs the pairing step of device selection. On start it finishes at once when the selected
 * device's controller says no pairing is needed; otherwise it asks the controller whether the
 * device is already paired. Depending on that answer and on whether the card is already on screen,
 * it finishes, shows the pairing card, or resets the PIN entry on the existing card. A PIN the
 * user types goes to the controller's confirmPairing; a rejected PIN schedules a delayed recheck
 * through retryTask, which onDismissed cancels. A broadcast receiver fails the workflow when the
 * selected device becomes disconnected.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import tv.belsario.model.controllers.devices.base.IPairingCheckController;
import tv.belsario.model.controllers.devices.base.IPairingController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PairingCardManager extends ThreadSafeStateManager implements PairingCardContract.Controller {


	/**
	 * Holds the recheck most recently scheduled by recheckPairingAfterShortTimeGap so that
	 * onDismissed can cancel it; only the latest scheduled task is referenced here.
	 */
	private Runnable retryTask;

	public PairingCardManager(TreeStateManager parent) {
		super(parent);
	}

	// --------------------------------------------------------------------------
	//
	// Methods to override in Workflow state managers
	//
	// --------------------------------------------------------------------------

	@Override
	protected boolean show() {
		// If the base state manager refuses to show, no card is pushed and false is passed back to
		// the caller.
		if (!super.show())
			return false;

		/**
		 * Show Card
		 */
		this.view = BelsarioUi.getStackManager().showPairingCard(this);

		/**
		 * Indicate that this workflow state is active
		 */
		UIWorkflowState ws = BelsarioUi.getWorkflowManager().getWorkflowState(this);
		ws.addCard(Card.PAIRING);

		return true;
	}

	// --------------------------------------------------------------------------
	//
	// ThreadSafeStateManager methods
	//
	// --------------------------------------------------------------------------

	@Override
	public boolean start(TreeStateManager context) {
		if (! super.start(context))
			return false;

		/**
		 * If selected device does not require pairing, then pairing
		 * is not required and pairing was not started.
		 *
		 * Immediately move to pairing completed successfully. The pairing
		 * card will never be shown.
		 */
		DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		if (null != selectedDevice &&
				null != selectedDevice.mDeviceController &&
				selectedDevice.mDeviceController.requiresPairing() == false) {
			CurrentDeviceModelFactory.getInstance().setSelectedDeviceState(CurrentDeviceModel.DeviceState.SCREEN_PAIRING_STARTED);
			onFinish();
		} else {
			// A null device or a null controller also lands here, and checkPairing then fails the
			// workflow. Passing false tells checkPairing that no card is on screen yet, so a "not
			// paired" answer shows the card rather than resetting a PIN.
			checkPairing(false);
		}

		return true;
	}


	@Override
	protected void onDismissed() {
		// Cancelling the pending recheck stops a delayed checkPairing(true) from acting on a card
		// that has already been dismissed. The field is cleared before the base class finishes its
		// own dismissal.
		if (retryTask != null) {
			AsyncManager.cancelUIRunnable(retryTask);
			retryTask = null;
		}
		super.onDismissed();
	}

	// --------------------------------------------------------------------------
	//
	// SharedModelListeners
	//
	// --------------------------------------------------------------------------

	@Override
	protected void addModelListeners() {

		/**
		 * Device state notifications
		 */
		registerBroadcastReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						onDeviceStateChanged();
					}
				},
				new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

	}

	/**
	 * Only DISCONNECTED triggers a failure; every other selected-device state is ignored here.
	 */
	private void onDeviceStateChanged() {
		CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
		if (deviceState.equals(CurrentDeviceModel.DeviceState.DISCONNECTED)) {
			onFailure();
		}
	}

	// --------------------------------------------------------------------------
	//
	// Pairing completed successfully
	//
	// --------------------------------------------------------------------------

	/**
	 * Checks with the selected device whether it is paired. If it is, the workflow
	 * finishes; otherwise the pairing card is shown or reset.
	 *
	 * If pairing is already in progress, a toast is shown to the user.
	 */
	private void checkPairing(final boolean isFragmentShowing) {
		DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		if (null != selectedDevice && null != selectedDevice.mDeviceController) {
			IPairingCheckController controller = selectedDevice.mDeviceController;
			// The result and isFragmentShowing combine in four ways. Paired with the card showing:
			// on the UI thread, confirm the PIN as accepted, then finish. Paired with no card:
			// finish directly on the callback thread. Not paired with no card: show the card on
			// the UI thread. Not paired with the card showing: reset the PIN with a re-enter
			// message.
			controller.checkPairing(new ICommandCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					if (result) {
						if (isFragmentShowing) {
							AsyncManager.runOnUI(new Runnable() {
								@Override
								public void run() {
									if (null != view)
										((PairingCardContract.View) view).confirmPINAccepted();
									onFinish();
								}
							});
						} else {
							Logger.d(LOG_TAG, "Device is already paired");
							onFinish();
						}
					} else {
						if (!isFragmentShowing) {
							Logger.d(LOG_TAG, "Device requires pairing: starting new Pairing Fragment");
							AsyncManager.runOnUI(new Runnable() {
								@Override
								public void run() {
									show();
								}
							});
						} else {
							Logger.d(LOG_TAG, "Device requires pairing: updating existing Pairing Fragment");
							AsyncManager.runOnUI(new Runnable() {
								@Override
								public void run() {
									if (null != view)
										((PairingCardContract.View) view).resetPINWithReenterMessage();
								}
							});
						}
					}
				}

				@Override
				public void onFailure(BelsarioError error) {
					// The toast appears only for the pairing-in-progress error code, and only when
					// a presenting activity exists. Execution then falls through to the general
					// failure handling below, so the workflow still fails in this case.
					if (null != error && "COMMAND_FAILED_PAIRING_IN_PROGRESS".equals(error.getError())) {
						Logger.w(LOG_TAG, "Start pairing failed because pairing is already in progress");

						Activity presentingActivity = BelsarioUi.getStackManager().getPresentingActivity();

						if (null != presentingActivity) {
							final String errorMsg = "Pairing is already in progress. Try again later.";
							final Activity activity = presentingActivity;
							AsyncManager.runOnUI(new Runnable() {
								@Override
								public void run() {
									Logger.v(LOG_TAG, "Showing pairing already in progress toast");
									Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

					String errorMessage = (null != error) ? error.getMessage() : null;
					// With no card on screen, onFailure runs directly on the callback thread. With
					// the card showing, it is posted to the UI thread, where the card gets closed.
					if (!isFragmentShowing) {
						Logger.d(LOG_TAG, "Cannot check pairing. No ClassicPairingCardFragment created. Error=" + errorMessage);
						PairingCardManager.this.onFailure();
					} else {
						Logger.d(LOG_TAG, "Cannot check pairing. Closing ClassicPairingCardFragment. Error=" + errorMessage);
						AsyncManager.runOnUI(new Runnable() {
							@Override
							public void run() {
								PairingCardManager.this.onFailure();
							}
						});
					}
				}
			});
		} else {
			// With no device or controller there is nothing to ask, so the workflow fails and the
			// card is never shown.
			Logger.d(LOG_TAG, "Cannot check pairing. No selected device or device controller.");
			onFailure();
		}
	};


	/**
	 * Schedules checkPairing(true) on the UI thread after the given delay and keeps the Runnable
	 * so it can be cancelled. userEnteredPIN calls this with 500 after a rejected PIN.
	 */
	private void recheckPairingAfterShortTimeGap(long delay) {
		retryTask = new Runnable() {
			@Override
			public void run() {
				checkPairing(true);
			}
		};
		AsyncManager.runOnUIDelayed(retryTask, delay);
	}

	// --------------------------------------------------------------------------
	//
	// Event handlers: User events notified through callbacks
	//
	// --------------------------------------------------------------------------


	//----------------------------------------------------------------------
	// userEnteredPIN()
	//----------------------------------------------------------------------

	@Override
	public void userEnteredPIN(final String pin) {
		DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		// With no selected device or no controller, the PIN is dropped: no message is shown and no
		// failure is reported.
		if (null != selectedDevice &&
				null != selectedDevice.mDeviceController) {

			// "Checking..." is shown before the asynchronous confirm call, so the user sees
			// feedback while waiting for the callback.
			if (null != view)
				((PairingCardContract.View) view).setMessage("Checking...");

			IPairingController controller = selectedDevice.mDeviceController;
			// When the PIN is rejected, no message is set directly. The delayed checkPairing(true)
			// then either finishes, if the device turns out to be paired, or resets the PIN with a
			// re-enter message.
			controller.confirmPairing(pin, new ICommandCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {

					if (result) {
						AsyncManager.runOnUI(new Runnable() {
							@Override
							public void run() {
								Logger.d(LOG_TAG, "Finished (success) - pin=" + pin + " was accepted.");

								// Keep the card on hide; it is marked for dismissal instead
								shouldPopCardOnHide = false;
								// Because shouldPopCardOnHide was just cleared, the card stays on
								// the stack until the stack manager dismisses it through this
								// mark.
								if (null != view) {
									Logger.v(LOG_TAG, "Mark card for dismissal");
									BelsarioUi.getStackManager().markCardForDismissal(view);
								}
								if (null != view)
									((PairingCardContract.View) view).confirmPINAccepted();

								onFinish();
							}
						});
					} else {
						Logger.d(LOG_TAG, "Entered incorrect PIN, try again");
						recheckPairingAfterShortTimeGap(500);
					}
				}

				@Override
				public void onFailure(BelsarioError error) {
					Logger.d(LOG_TAG, "Confirm pairing failed with error=" + error.getMessage());
					// Any confirm error ends the workflow; onFailure is posted to the UI thread
					// because the callback thread is not known here.
					AsyncManager.runOnUI(new Runnable() {
						@Override
						public void run() {
							PairingCardManager.this.onFailure();
						}
					});
				}
			});
		}

	}

	//----------------------------------------------------------------------
	// userRequestedRefresh()
	//----------------------------------------------------------------------

	@Override
	public void userRequestedRefresh() {
		// Refresh rechecks with isFragmentShowing set to true, so the card is either confirmed and
		// finished or reset for a new PIN; it is never shown a second time.
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				checkPairing(true);
			}
		});
	}

}
