package tv.belsario.model.controllers.services.webos;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.CheckPairingCommand;
import tv.belsario.model.controllers.services.webos.commands.ConfirmPairingCommand;
import tv.belsario.model.controllers.services.webos.commands.GetAppAvailabilityCommand;
import tv.belsario.model.controllers.services.webos.commands.GetDeviceInfoCommand;
import tv.belsario.model.controllers.services.webos.commands.GetForegroundAppCommand;
import tv.belsario.model.controllers.services.webos.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.webos.commands.LaunchWebAppCommand;
import tv.belsario.model.controllers.services.webos.commands.MouseSocketCommand;
import tv.belsario.model.controllers.services.webos.commands.nonws.CheckAppStoreInForegroundCommand;
import tv.belsario.model.controllers.services.webos.commands.nonws.LaunchAppStoreCommand;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ExponentialRetriesCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WebOSController implements IPollAppInstallDelegator {

	//================================================================================
	// Internal Constants
	//================================================================================

	public static final String LOG_TAG = WebOSController.class.getSimpleName();

	/**
	 * Port appended to the device IP by getWSConnectURI.
	 */
	public static final String WEBOS_SERVICE_PORT = "3000";
	public static final String WEBOS_SSL_SERVICE_PORT = "3001";

	//================================================================================
	// Member variables
	//================================================================================

	private ScreenDeviceConfig mScreenDeviceConfig;
	// AppStore ID will be read from screen device config
	public String mWebOSAppID;

	// Underlying Web socket service
	private WSProcessor mWSProcessor;

	/**
	 * Supplies mInternalIP for the connect URI and mBelsarioUniqueID for the pairing commands.
	 */
	private SSDPServiceInstance mWebOSServiceInstance;

	private PollAppInstallDelegate mDelegate;

	//================================================================================
	// Constructor
	//================================================================================
	public WebOSController(ScreenDeviceConfig screenDeviceConfig, SSDPServiceInstance webOsServiceInstance) {
		// A null config throws NullPointerException on the next line, because mAppStoreId is read
		// from it directly.
		mScreenDeviceConfig = screenDeviceConfig;
		mWebOSAppID = mScreenDeviceConfig.mAppStoreId;
		// Must be assigned before the next line, because getWSConnectURI reads mInternalIP from
		// this field.
		mWebOSServiceInstance = webOsServiceInstance;
		mWSProcessor = new WSProcessor(getWSConnectURI());
		// Created after mWebOSAppID and mWSProcessor are set, so getAppID and cmdIsAppAvailable
		// already work when the delegate receives this controller.
		mDelegate = new PollAppInstallDelegate(this);
		Logger.v(LOG_TAG, "WebOsServiceInstance = "+mWebOSServiceInstance.toLongString());
	}

	//================================================================================
	// Public APIs
	//================================================================================

	public void getDeviceInfo(final ICommandCallback<JSONObject> callback) {
		GetDeviceInfoCommand cmd = new GetDeviceInfoCommand(callback);
		mWSProcessor.addCommand(cmd);
	}

	public void cmdCheckPairingKey(final ICommandCallback<Boolean> callback) {
		CheckPairingCommand command = new CheckPairingCommand(callback);
		// Pairing commands are tagged with the discovered service's unique ID; the plain queued
		// commands are not.
		command.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
		mWSProcessor.addCommand(command);
	}

	public void cmdConfirmPairingKey(String pairingKey, final ICommandCallback<Boolean> callback) {
		ConfirmPairingCommand command = new ConfirmPairingCommand(pairingKey, callback);
		command.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
		mWSProcessor.addCommand(command);
	}

	/**
	 * Success is reported only after three stages: launch, foreground poll, then a delay. A
	 * failure at launch or at polling goes straight to the caller with no delay.
	 */
	public void cmdLaunchAppStoreAndWaitForRunning(final ICommandCallback<Boolean> callback) {
		cmdLaunchAppStore(new ICommandCallback<Boolean>() {
			@Override
			public void onSuccess(final Boolean status) {
				// Do not say we succeeded yet. Poll for the app store to show up in foreground
				cmdPollAppStoreRunning(new ICommandCallback<Boolean>() {
					@Override
					public void onSuccess(final Boolean aBoolean) {
						// Give app store a little bit of time to load after it shows up in
						// foreground
						long delayInMsecs =  JSONReader.getInteger(mScreenDeviceConfig.mJson, "controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds", 4000);

						Logger.v(LOG_TAG, "Delaying success for time (msecs) = " + delayInMsecs);

						// Give app store a little bit of time to load after it shows up in
						// the foreground
						AsyncManager.runOnUIDelayed(new Runnable() {
							@Override
							public void run() {
								Logger.v(LOG_TAG, "Calling launch app store success");
								// Forwards the poll's result, not the launch status received by
								// the outer callback.
								callback.onSuccess(aBoolean);
							}
						}, delayInMsecs);
					}

					@Override
					public void onFailure(final BelsarioError error) {
						callback.onFailure(error);
					}
				});
			}

			@Override
			public void onFailure(final BelsarioError error) {
				callback.onFailure(error);
			}
		});
	}

	/**
	 * The command is given the processor and queues its own work, so this method does not call
	 * addCommand.
	 */
	public void cmdLaunchAppStore(final ICommandCallback<Boolean> callback) {
		Logger.v(LOG_TAG, "Launching app store");
		// Launch the app store
		LaunchAppStoreCommand command = new LaunchAppStoreCommand(mWSProcessor, mWebOSAppID);

		// Allow a few retries. Specify a large timeout to give some extra time
		// to launch.
		command.setRetries(3).setTimeout(30000L);
		command.execute(callback);
	}

	private void cmdPollAppStoreRunning(final ICommandCallback<Boolean> callback) {
		Logger.v(LOG_TAG, "Polling for app store in foreground");
		// Keep retrying until the app store is in the foreground
		CheckAppStoreInForegroundCommand checkCommand = new CheckAppStoreInForegroundCommand(
				mWSProcessor);

		// The foreground check is wrapped so that it is repeated until it succeeds or the retry
		// limit is reached.
		ExponentialRetriesCommand<Boolean> retriesCommand = new ExponentialRetriesCommand<>(checkCommand);
		// Up to 45 retries, each with a 30 sec timeout
		retriesCommand.setRetryDelayMultiplier(1);
		retriesCommand.setTimeout(30000L);
		// Allows up to 45 retries in all; the callback receives whatever the retries command
		// finally reports.
		retriesCommand.setRetries(45);
		retriesCommand.execute(callback);
	}

	public void cmdConfirmAppInstall(final ICommandCallback<Boolean> callback) {

		// Wakes with message "0" and then always sends ENTER, through the private overload.
		Logger.v(LOG_TAG, "Confirming app install");
		// Confirming app install is done by waking up webOS and sending ENTER
		cmdWakeUp(true, callback);
	}

	@Override
	public String getAppID() {
		return mWebOSAppID;
	}

	/**
	 * Queries availability of mWebOSAppID, the store ID taken from the config.
	 */
	@Override
	public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {

		GetAppAvailabilityCommand command = new GetAppAvailabilityCommand(mWebOSAppID, callback);
		mWSProcessor.addCommand(command);
	}

	public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback) {

		Logger.v(LOG_TAG, "Polling for app install success");
		// The delegate runs the polling loop; this controller only supplies the app ID and the
		// availability check.
		mDelegate.cmdPollAppInstalled(commandCallback);
	}

	public void cmdLaunchApp(final HashMap<String, String> params,
	                         final ICommandCallback<Boolean> callback) {

		Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");
		// Launches mWebOSAppID with the caller's parameters passed through unchanged.
		LaunchAppCommand command = new LaunchAppCommand(mWebOSAppID, params, callback);
		mWSProcessor.addCommand(command);
	}

	public void cmdLaunchWebApp(final HashMap<String, String> params,
	                            final ICommandCallback<Boolean> callback) {

		Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");
		LaunchWebAppCommand command = new LaunchWebAppCommand(mWebOSAppID, params, callback);
		mWSProcessor.addCommand(command);
	}

	public void cmdIsWebAppRunning(final ICommandCallback<Boolean> callback) {
		// Checks a fixed app ID rather than mWebOSAppID, so it reports whether that ID is the
		// foreground app.
		String auxAppID = "com.lgsmartplatform.redirect.clasptvlg";
		cmdIsAppRunning(auxAppID, callback);
	}

	public void cmdIsThisAppRunning(final ICommandCallback<Boolean> callback) {
		cmdIsAppRunning(mWebOSAppID, callback);
	}

	/**
	 * Not being in the foreground is a success with false; onFailure is used only when the
	 * foreground query itself fails.
	 */
	public void cmdIsAppRunning(final String appID, final ICommandCallback<Boolean> callback) {
		GetForegroundAppCommand command = new GetForegroundAppCommand(new ICommandCallback<String>() {
			@Override
			public void onSuccess(String runningAppID) {
				// Comparison ignores case, and null or "NONE" means nothing is running. For
				// example, if the foreground ID is "NONE" and appID is "none", the result is still
				// false, because the "NONE" test comes first.
				if (null == runningAppID || runningAppID.equalsIgnoreCase("NONE") ||
						!runningAppID.equalsIgnoreCase(appID)) {
					Logger.d(LOG_TAG, "App is not running with id = " + appID);
					callback.onSuccess(false);
					return;
				}
				Logger.d(LOG_TAG, "App is running with id = " + appID);
				callback.onSuccess(true);
			}

			@Override
			public void onFailure(BelsarioError error) {
				// Guards against a null error so that logging cannot throw before the failure is
				// forwarded.
				String errorMessage = null != error ? error.getLocalizedMessage() : "Unknown error";
				Logger.e(LOG_TAG, "Failed to verify running state of the app = " + appID + " error = " + errorMessage);
				callback.onFailure(error);
			}
		});
		mWSProcessor.addCommand(command);
	}

	private void cmdWakeUp(final boolean shouldSendEnter, final ICommandCallback<Boolean> callback) {
		// Uses "0" as the wake message when the caller does not give one.
		cmdWakeUp("0", shouldSendEnter, callback);
	}

	public void cmdWakeUp(String msg, final boolean shouldSendEnter,
	                       final ICommandCallback<Boolean> callback) {
		Logger.v(LOG_TAG, "Invoking WAKEUP ...");
		// The wake message is sent as a key through the same mouse-socket path as ENTER.
		cmdSendKeyWithMouseController(msg, new ICommandCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean status) {
				// Only when shouldSendEnter is set is ENTER chained after the wake key. Otherwise
				// the wake result goes straight to the callback.
				if (shouldSendEnter) {
					Logger.v(LOG_TAG, "WAKEUP onSuccess()");
					Logger.v(LOG_TAG, "Invoking ENTER ...");
					cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean status) {
							Logger.v(LOG_TAG, "ENTER onSuccess()");
							// The callback may be null, so every branch checks it before use.
							if (null != callback) {
								callback.onSuccess(status);
							}
						}

						@Override
						public void onFailure(BelsarioError error) {
							Logger.v(LOG_TAG, "ENTER onFailure()");
							if (null != callback) {
								callback.onFailure(error);
							}
						}
					});
				} else {
					if (null != callback) {
						callback.onSuccess(status);
					}
				}
			}

			@Override
			public void onFailure(BelsarioError error) {
				// Even if the wake key fails, ENTER is still sent, and ENTER's outcome alone
				// decides the result. The wake error is then discarded.
				if (shouldSendEnter) {
					Logger.v(LOG_TAG, "WAKEUP onFailure()");
					Logger.v(LOG_TAG, "Invoking ENTER ...");
					cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean status) {
							Logger.v(LOG_TAG, "ENTER onSuccess()");
							if (null != callback) {
								callback.onSuccess(status);
							}
						}

						@Override
						public void onFailure(BelsarioError error) {
							Logger.v(LOG_TAG, "ENTER onFailure()");
							if (null != callback) {
								callback.onFailure(error);
							}
						}
					});
				} else {
					if (null != callback) {
						callback.onFailure(error);
					}
				}
			}
		});
	}

	/**
	 * Each key queues a fresh mouse socket lookup and builds a new WebOSMouseController, so
	 * sending wake plus ENTER makes two lookups.
	 */
	private void cmdSendKeyWithMouseController(final String key, final ICommandCallback<Boolean> callback) {
		cmdGetMouseSocket(new ICommandCallback<String>() {
			@Override
			public void onSuccess(final String socketPath) {
				// A lookup that succeeds but yields no path is turned into a GENERIC_ERROR failure
				// instead of building a controller.
				if (null != socketPath) {
					Logger.v(LOG_TAG, "Successfully got mouse socket path " + socketPath);
					WebOSMouseController mouseController = new WebOSMouseController(socketPath);
					Logger.v(LOG_TAG, "Sending key=" + key);
					mouseController.cmdSendKey(key, new ICommandCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean aBoolean) {
							Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:sendKey onSuccess() " + aBoolean);
							if (null != callback) {
								callback.onSuccess(aBoolean);
							}
						}

						@Override
						public void onFailure(BelsarioError error) {
							Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:sendKey onFailure()");
							if (null != callback) {
								callback.onFailure(error);
							}
						}
					});
				} else {
					Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:cmdGetMouseSocket null socket");
					if (null != callback) {
						callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Null mouse socket"));
					}
				}
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.v(LOG_TAG, "cmdSendKeyWithMouseController:cmdGetMouseSocket onFailure()");
				if (null != callback) {
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * Public, so callers can also get the socket path directly. The result string is that path.
	 */
	public void cmdGetMouseSocket(final ICommandCallback<String> callback) {
		MouseSocketCommand command =  new MouseSocketCommand(callback);
		mWSProcessor.addCommand(command);
	}

	//================================================================================
	// Private Methods
	//================================================================================

	private URI getWSConnectURI() {
		String serviceURI =  "ws://"+ mWebOSServiceInstance.mInternalIP
				+":"+
				WEBOS_SERVICE_PORT;
		return URI.create(serviceURI);
	}
}
