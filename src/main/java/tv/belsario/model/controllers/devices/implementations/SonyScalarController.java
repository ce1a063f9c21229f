/*
 * Connects a Sony device to the app through a scalar web API controller built from the device's
 * service map. A launch that is not a reconnect first registers an RSVP and then asks whether any
 * web app is running. If one is, a timer polls the sync client once per second for a connection.
 * If none is, or if polling runs out, it launches the requested app, and when that launch reports
 * false it terminates the running app and relaunches. The pending connection callback is kept in a
 * field, and each outcome nulls it after reporting, so a later outcome of the same launch finds it
 * empty and reports nothing.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.rendezvous.RSVP;
import tv.belsario.model.controllers.services.sonyscalarweb.SonyScalarWebController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Controller for Sony
 */
public class SonyScalarController extends DeviceController {

	private static final String LOG_TAG = SonyScalarController.class.getSimpleName();
	/**
	 * Handles every device command. The two-argument isAppInstalled overwrites its mSonyBIVAppURI,
	 * and that value stays set on this object afterwards.
	 */
	private SonyScalarWebController mScalarWebController;


	/**
	 * Polling interval in milliseconds, passed as the period to Timer.scheduleAtFixedRate.
	 */
	private final long SONY_SCALAR_SYNC_POLLING_RATE = 1000;
	/**
	 * Number of extra waits allowed. The first run comes at delay 0, and each run without a
	 * connection bumps mTries while it is below 4. So with 4, checks happen at about 0, 1, 2, 3
	 * and 4 seconds, and the fifth check gives up.
	 */
	private final int SONY_SCALAR_SYNC_POLLING_MAX_TRIES = 4;

	/**
	 * Connection callback
	 */
	private IAppConnectionController.IAppConnectionCallback mConnectionCallback;

	/**
	 * Instantiates a new Sony scalar controller.
	 *
	 * @param deviceInstance the instance
	 */
	public SonyScalarController(DeviceInstance deviceInstance) {
		super(deviceInstance);

		// The app store ID from the device config becomes the scalar controller's app identifier.
		// The service stored under SONY_SCALAR_WEB_API is cast to SSDPServiceInstance, so a
		// different service type there throws ClassCastException.
		String appStoreId = deviceInstance.getDeviceType().getDeviceConfig().mAppStoreId;
		mScalarWebController = new SonyScalarWebController(appStoreId,
				(SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.SONY_SCALAR_WEB_API));
	}

	@Override
	public int getResponsivenessCheckLevel() {
		// Declares that this device can tell whether some app is running; isAnyAppRunning answers
		// that through the scalar API.
		return CAN_CHECK_IF_SOME_APP_IS_RUNNING;
	}

	@Override
	public void isAnyAppRunning(final ICommandCallback<Boolean> callback) {
		mScalarWebController.cmdIsAnyWebAppRunning(callback);
	}

	@Override
	public void checkPairing(final ICommandCallback<Boolean> callback) {
		mScalarWebController.cmdCheckPairing(callback);
	}

	@Override
	public void confirmPairing(final String passcode, final ICommandCallback<Boolean> callback) {
		mScalarWebController.cmdConfirmPairing(passcode, callback);
	}

	@Override
	public void isAppInstalled(final ICommandCallback<Boolean> callback) {
		mScalarWebController.cmdIsAppAvailable(callback);
	}

	@Override
	public void isAppInstalled(String appID, String dialName, final ICommandCallback<Boolean> callback) {
		// Replaces the scalar controller's app URI with appID before the check; dialName is not
		// used.
		mScalarWebController.mSonyBIVAppURI = appID;
		mScalarWebController.cmdIsAppAvailable(callback);
	}

	@Override
	public SyncChannelConfig getDefaultSyncChannelConfig() {
		return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
	}

	@Override
	public boolean launchApp(final HashMap<String, String> params, boolean reconnect, IAppConnectionController.IAppConnectionCallback connectionCallback) {

		// A reconnect is never attempted here. It fails at once with APP_NOT_RUNNING and still
		// returns true, as every path of this method does.
		if (reconnect) {
			connectionCallback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING",
					"App is not running"));
			return true;
		}

		// Stored before any asynchronous call, so the RSVP, launch, termination and polling
		// callbacks can all report through it. A second launch before the first finishes replaces
		// it.
		mConnectionCallback = connectionCallback;

		// Fetch app ID from params
		String appletID = null;
		if (null != params) {
			// params may be null. Then appletID stays null, it is passed to the RSVP as null, and
			// the null map also reaches the later launch calls.
			appletID = params.get("appid");
		}
		Logger.v(LOG_TAG, "Setting RSVP");
		// The app is launched only after the RSVP succeeds; a failed RSVP ends the launch with the
		// RSVP's error.
		RSVP rsvp = new RSVP();
		rsvp.cmdSetRSVP(getAppID(),
				appletID,
				mDeviceInstance.getDeviceType().mConfigName,
				mDeviceInstance.mBelsarioUniqueDeviceID,
				new ICommandCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean setRSVPSuccess) {
						Logger.v(LOG_TAG, "RSVP onSuccess()");
						launchAppWithScalar(params);
					}

					@Override
					public void onFailure(BelsarioError error) {
						Logger.e(LOG_TAG, "SetRSVP failed!");
						if (null != mConnectionCallback) {
							mConnectionCallback.onConnectionFailure(error);
							mConnectionCallback = null;
						}
					}
				});

		return true;
	}


	private void launchAppWithScalar(final HashMap<String, String> params) {
		Logger.v(LOG_TAG, "Calling isAnyWebAppRunning...");
		mScalarWebController.cmdIsAnyWebAppRunning(new ICommandCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean isRunning) {
				Logger.v(LOG_TAG, "cmdIsAnyWebAppRunning onSuccess() isRunning: " + isRunning);
				// A running web app is not relaunched at once. Instead the code waits for a sync
				// connection to decide. With no app running, it launches directly and allows one
				// terminate-and-retry.
				if (isRunning) {
					checkSyncForCurrentAppRunning(params);
				} else {
					launchThisApp(params, true);
				}
			}
			@Override
			public void onFailure(BelsarioError error) {
				Logger.e(LOG_TAG, "Failed to check if any web app is running");
				if (null != mConnectionCallback) {
					mConnectionCallback.onConnectionFailure(error);
					mConnectionCallback = null;
				}
			}
		});
	}

	/**
	 * Reached when a launch returns false or the sync poll expires. shouldRetry is passed
	 * unchanged to launchThisApp, so the caller decides whether one more retry is allowed. A
	 * termination failure ends the launch with that error.
	 */
	private void terminateCurrentAppAndLaunchNewApp(final HashMap<String, String> params, final boolean shouldRetry) {
		Logger.v(LOG_TAG, "Terminating current app ...");
		mScalarWebController.cmdTerminateApp(new ICommandCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				launchThisApp(params, shouldRetry);
			}

			@Override
			public void onFailure(BelsarioError error) {
				if (null != mConnectionCallback) {
					mConnectionCallback.onConnectionFailure(error);
					mConnectionCallback = null;
				}
			}
		});
	}

	/**
	 * Success is reported as soon as the launch call returns true, before any sync hello arrives.
	 * A false result with shouldRetry true leads to terminate, then relaunch with shouldRetry
	 * false. A false result without retry fails with COMMAND_FAILED.
	 */
	private void launchThisApp(final HashMap<String, String> params, final boolean shouldRetry) {
		Logger.v(LOG_TAG, "Launching new app");
		mScalarWebController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean didLaunch) {
				if (didLaunch) {
					Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
					if (null != mConnectionCallback) {
						mConnectionCallback.onConnectionSuccess();
						mConnectionCallback = null;
					}
				} else {
					// Terminate current app and launch requested app again (once only)
					if (shouldRetry) {
						Logger.v(LOG_TAG, "Terminating and retrying again ...");
						terminateCurrentAppAndLaunchNewApp(params, false);
					} else {
						Logger.w(LOG_TAG, "Could not launch app!");
						if (null != mConnectionCallback) {
							mConnectionCallback.onConnectionFailure(BelsarioError.newError("COMMAND_FAILED",
									"Could not launch app"));
							mConnectionCallback = null;
						}
					}
				}
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.w(LOG_TAG, "Could not launch app!");
				if (null != mConnectionCallback) {
					mConnectionCallback.onConnectionFailure(error);
					mConnectionCallback = null;
				}
			}
		});
	}

	private void checkSyncForCurrentAppRunning(final HashMap<String, String> params) {

		Logger.v(LOG_TAG, "Launching timer to check sync");
		// Each check creates its own Timer, which runs the task on that timer's background thread.
		// The task cancels the timer when it finishes, which stops later runs.
		Timer runningAppCheckTimer = new Timer();
		PollSyncConnectedTask pollSyncConnectedTask =
				new PollSyncConnectedTask(runningAppCheckTimer, params);
		// Delay 0 runs the first check immediately; after that it runs once per
		// SONY_SCALAR_SYNC_POLLING_RATE milliseconds.
		runningAppCheckTimer.scheduleAtFixedRate(pollSyncConnectedTask, 0, SONY_SCALAR_SYNC_POLLING_RATE);
	}

	/**
	 * Polls mSyncVideoClient from the timer thread until it is CONNECTED or the tries run out.
	 * Either ending sets mShouldStop and cancels the timer.
	 */
	private final class PollSyncConnectedTask extends TimerTask {

		private final int MAX_TRIES = SONY_SCALAR_SYNC_POLLING_MAX_TRIES;
		private int mTries = 0;
		private boolean mShouldStop = false;
		Timer mTimer;
		private HashMap<String, String> mParams;

		public PollSyncConnectedTask(Timer timer, final HashMap<String, String> params) {
			mTries = 0;
			mTimer = timer;
			mShouldStop = false;
			mParams = params;
		}

		@Override
		public void run() {
			// Once stopped, any further run does nothing.
			if (mShouldStop) {
				return;
			}

			// Success is declared only when the sync client is CONNECTED. The callback then runs
			// on the timer thread, not the thread that called launchApp.
			if (mSyncVideoClient.getConnectionStatus() == BaseSyncClient.SyncConnectionStatus.CONNECTED) {
				Logger.v(LOG_TAG, "Declaring app launch success because we got sync hello");
				mShouldStop = true;
				mTimer.cancel();
				if (null != mConnectionCallback) {
					mConnectionCallback.onConnectionSuccess();
					mConnectionCallback = null;
				}
			} else {
				if (mTries < MAX_TRIES) {
					mTries++;
					Logger.v(LOG_TAG, "No sync hello yet, starting wait round = " +
							mTries + "(" + MAX_TRIES +")");
				} else {
					Logger.v(LOG_TAG, "Timer expired. Terminating current app ...");
					mShouldStop = true;
					mTimer.cancel();
					// Expiry passes shouldRetry true. If the relaunch after termination returns
					// false, it gets one more terminate and relaunch.
					terminateCurrentAppAndLaunchNewApp(mParams, true);
				}

			}
		}
	}


}
