/*
 * Drives a webOS TV over one WebSocket on port 3000 of the service's internal IP. Most requests
 * wrap a result callback in a command object and queue it on the shared WSProcessor, while the
 * app-store launch and foreground check are handed that processor and run through their own
 * execute call. Multi-step flows chain callbacks: launch the store, poll until it is in front,
 * then wait a configured delay; or send a wake-up key followed by ENTER. Each key press first asks
 * the TV for a mouse socket path, then opens a new WebOSMouseController for that key. App-install
 * polling is delegated to a PollAppInstallDelegate that is given this controller.
 */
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
    /**
     * Also read by WebOSMouseController, which rewrites mouse socket URLs onto this plain port.
     */
    public final static String WEBOS_SERVICE_PORT = "3000";
    /**
     * Ports are strings because the mouse controller matches and replaces them inside URL text.
     */
    public final static String WEBOS_SSL_SERVICE_PORT = "3001";

    public final static String LOG_TAG = WebOSController.class
            .getSimpleName();

    /**
     * Built once from getWSConnectURI; every queued command and both nonws commands share it.
     */
    private WSProcessor mWSProcessor;
    /**
     * Taken from the config's mAppStoreId and used for the store launch, availability check, app
     * launches and the foreground check.
     */
    private String mWebOSAppID;
    private SSDPServiceInstance mWebOSServiceInstance;
    /**
     * Kept for its mJson, which supplies the delay after the app store comes to the foreground.
     */
    private ScreenDeviceConfig mScreenDeviceConfig;

    public WebOSController(ScreenDeviceConfig screenDeviceConfig, SSDPServiceInstance serviceInstance) {
        // store important items locally
        mScreenDeviceConfig = screenDeviceConfig;
        mWebOSAppID = screenDeviceConfig.mAppStoreId;
        // Must be assigned before the next line, because getWSConnectURI reads mInternalIP from
        // this instance.
        mWebOSServiceInstance = serviceInstance;
        mWSProcessor = new WSProcessor(getWSConnectURI());
        // Passing this gives the delegate access to cmdIsAppAvailable and getAppID, the interface
        // methods marked @Override below.
        mDelegate = new PollAppInstallDelegate(this);
        Logger.v(LOG_TAG, "WebOsServiceInstance = " + mWebOSServiceInstance.toLongString());
    }

    // ------------------------------------------------
    // WEBOS specific API
    // ------------------------------------------------    

    /**
     * This API gets invoked to retrieve basic device information like model id, serial number etc.
     * @param callback
     */
    public void getDeviceInfo(ICommandCallback<JSONObject> callback) {
        // Nothing is returned here; the device-info JSON reaches the callback once the processor
        // runs the command.
        GetDeviceInfoCommand cmd = new GetDeviceInfoCommand(callback);
        mWSProcessor.addCommand(cmd);
    }

    /**
     * Checks the pairing with the TV for this service instance.
     * @param callback
     */
    public void cmdCheckPairingKey(ICommandCallback<Boolean> callback) {
        CheckPairingCommand command = new CheckPairingCommand(callback);
        // The pairing check is tied to this service instance's mBelsarioUniqueID.
        command.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
        mWSProcessor.addCommand(command);
    }

    /**
     * Confirms the pairing with the given pairing key.
     * @param key
     * @param callback
     */
    public void cmdConfirmPairingKey(String key, ICommandCallback<Boolean> callback) {
        ConfirmPairingCommand command = new ConfirmPairingCommand(key, callback);
        // Uses the same ID as the check, so the confirmation applies to the same instance.
        command.setServiceID(mWebOSServiceInstance.mBelsarioUniqueID);
        mWSProcessor.addCommand(command);
    }

    /**
     * Launches the App Store on the WebOS TV, polls until it is in the
     * foreground and then waits for the configured delay before reporting success.
     * @param callback
     */
    public void cmdLaunchAppStoreAndWaitForRunning(ICommandCallback<Boolean> callback) {
        // Each step starts only after the previous one succeeds; any failure goes straight to the
        // caller's callback and skips the later steps.
        cmdLaunchAppStore(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {
                cmdPollAppStoreRunning(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(final Boolean aBoolean) {
                        // call success after the app store launch delay from config
                        long delay = JSONReader.getInteger(mScreenDeviceConfig.mJson, "controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds", 4000);
                        Logger.v(LOG_TAG, "Delaying success for time (msecs) = " + delay);
                        // The delay is read from
                        // controllerInfo.postAppStoreLaunchWaitTimeInMilliseconds, with 4000
                        // passed as the fallback; with no such key, success fires about 4000 ms
                        // after the store is seen in the foreground.
                        AsyncManager.runOnUIDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v(LOG_TAG, "Calling launch app store success");
                                // Reports the poll's result, not the launch status.
                                callback.onSuccess(aBoolean);
                            }
                        }, delay);

                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Launches the App Store on the TV
     * @param callback
     */
    public void cmdLaunchAppStore(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store");
        // Unlike queued commands, this one receives the processor and runs through execute with
        // the caller's callback.
        LaunchAppStoreCommand command = new LaunchAppStoreCommand(mWSProcessor, mWebOSAppID);
        // 30 * 1000L gives a 30000 ms timeout as a long, alongside 3 retries.
        command.setRetries(3).setTimeout(30 * 1000L);
        command.execute(callback);
    }


    /**
     * Polls until the App Store is in the foreground
     * @param callback
     */
    private void cmdPollAppStoreRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app store in foreground");
        CheckAppStoreInForegroundCommand checkCommand = new CheckAppStoreInForegroundCommand(mWSProcessor);
        // Wraps the single foreground check so the wrapper can repeat it.
        ExponentialRetriesCommand<Boolean> retriesCommand = new ExponentialRetriesCommand<Boolean>(checkCommand);
        // A multiplier of 1, 45 retries and a 30000 ms timeout configure the poll; its outcome
        // goes to the callback as-is.
        retriesCommand.setRetryDelayMultiplier(1);
        retriesCommand.setTimeout(30 * 1000L);
        retriesCommand.setRetries(45);
        retriesCommand.execute(callback);
    }

    /**
     * Sends WAKEUP followed by ENTER to bring the TV into a known state
     * after the app install.
     * @param callback Called if ready for next step
     */
    public void cmdConfirmAppInstall(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Confirming app install");
        // The private overload fixes the wake-up key to "0" and always sends ENTER, so the
        // reported result is ENTER's.
        cmdWakeUp(true, callback);
    }

    /**
     * Determine if the load app is available on this device
     * @param callback Called when done
     */
    @Override
    public void cmdIsAppAvailable(ICommandCallback<Boolean> callback) {
        // Answers through the callback with whether mWebOSAppID is available on the TV.
        GetAppAvailabilityCommand command = new GetAppAvailabilityCommand(mWebOSAppID, callback);
        mWSProcessor.addCommand(command);
    }

    @Override
    public String getAppID() {
        // The ID the polling delegate can read through the interface.
        return mWebOSAppID;
    }

    /**
     * Poll for App install using App Availability
     *
     * @param commandCallback
     */
    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        // The polling itself lives in the delegate, which was given this controller in the
        // constructor.
        Logger.v(LOG_TAG, "Polling for app install success");

        // delegate polling to generic controller
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    /**
     * Launch app with the given launch parameters
     */
    public void cmdLaunchApp(HashMap<String, String> launchParams, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");
        // The launch parameters map is passed to the command as given; the outcome arrives in the
        // callback.
        LaunchAppCommand command = new LaunchAppCommand(mWebOSAppID, launchParams, callback);
        mWSProcessor.addCommand(command);
    }

    /**
     * launch WebApp
     */
    public void cmdLaunchWebApp(HashMap<String, String> launchParams, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");
        LaunchWebAppCommand command = new LaunchWebAppCommand(mWebOSAppID, launchParams, callback);
        mWSProcessor.addCommand(command);
    }

    /**
     * Determine if the webapp is running on TV
     */
    public void cmdIsWebAppRunning(ICommandCallback<Boolean> callback) {
        // Checks a fixed app ID instead of mWebOSAppID.
        cmdIsAppRunning("com.lgsmartplatform.redirect.clasptvlg", callback);
    }

    /**
     * Determine if this app is running on TV
     */
    public void cmdIsThisAppRunning(ICommandCallback<Boolean> callback) {
        cmdIsAppRunning(mWebOSAppID, callback);
    }

    /**
     * Determine if the provided app is running on the TV
     * @param appID is the appID
     * @param callback is called with success/failure
     */
    public void cmdIsAppRunning(final String appID, final ICommandCallback<Boolean> callback) {
        GetForegroundAppCommand command = new GetForegroundAppCommand(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String id) {
                // A foreground of "NONE" or null gives false, and a case-insensitive match gives
                // true, e.g. "AppX" against "appx"; either way onSuccess is used, and only a
                // failed query reaches onFailure.
                if (null != id && !id.equalsIgnoreCase("NONE") && id.equalsIgnoreCase(appID)) {
                    Logger.d(LOG_TAG, "App is running with id = " + appID);
                    callback.onSuccess(true);
                } else {
                    Logger.d(LOG_TAG, "App is not running with id = " + appID);
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // The null check only protects the log line; the error, possibly null, is still
                // forwarded.
                String errorMessage = (null != error ? error.getLocalizedMessage() : "Unknown error");
                Logger.e(LOG_TAG, "Failed to verify running state of the app = " + appID + " error = " + errorMessage);
                callback.onFailure(error);
            }
        });
        mWSProcessor.addCommand(command);
    }

    // ------------------------------------------------
    // Private Misc
    // ------------------------------------------------

    private void cmdWakeUp(boolean shouldSendEnter, ICommandCallback<Boolean> callback) {
        // "0" is the wake-up key used by the private path.
        cmdWakeUp("0", shouldSendEnter, callback);
    }

    /**
     * Sends the wake-up key and, if requested, ENTER afterwards regardless of
     * the wake-up result.
     */
    public void cmdWakeUp(String wakeUpKey, final boolean shouldSendEnter, final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Invoking WAKEUP ...");
        cmdSendKeyWithMouseController(wakeUpKey, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {
                // On success with ENTER requested, the final outcome is ENTER's; without it the
                // wake-up status passes through.
                if (shouldSendEnter) {
                    Logger.v(LOG_TAG, "WAKEUP onSuccess()");
                    Logger.v(LOG_TAG, "Invoking ENTER ...");
                    cmdSendKeyWithMouseController("ENTER", new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean status) {
                            Logger.v(LOG_TAG, "ENTER onSuccess()");
                            // The callback may be null, so every branch checks before calling it.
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
                // ENTER is still sent after a failed wake-up, so when ENTER is requested a wake-up
                // failure is not reported on its own; only ENTER's result reaches the caller.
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
                        // Without ENTER the wake-up error is forwarded unchanged.
                        callback.onFailure(error);
                    }
                }

            }
        });
    }

    private void cmdSendKeyWithMouseController(final String key, final ICommandCallback<Boolean> callback) {
        // Each key press requests a fresh socket path before anything is sent.
        cmdGetMouseSocket(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String socketPath) {
                if (null != socketPath) {
                    Logger.v(LOG_TAG, "Successfully got mouse socket path " + socketPath);
                    // A new controller for each key, so no connection state carries over between
                    // keys.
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
                        // A null path becomes a GENERIC_ERROR failure, since there is no socket to
                        // open.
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

    public void cmdGetMouseSocket(ICommandCallback<String> callback) {
        // Queued like the other commands; the result is the socket path string.
        MouseSocketCommand command = new MouseSocketCommand(callback);
        mWSProcessor.addCommand(command);
    }

    private URI getWSConnectURI() {
        return URI.create("ws://" + mWebOSServiceInstance.mInternalIP + ":" + WEBOS_SERVICE_PORT);
    }

    /**
     * Assigned in the constructor.
     */
    private PollAppInstallDelegate mDelegate;
}
