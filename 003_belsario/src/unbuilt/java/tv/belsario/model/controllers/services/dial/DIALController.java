package tv.belsario.model.controllers.services.dial;

import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Dial protocol client facade
 */
public class DIALController {

    /**
     * Answers app state questions from the DIAL control URL. It caches the last fetched state for
     * 2000 ms to limit requests to the device.
     */
    public static final String LOG_TAG = DIALController.class.getSimpleName();

    // This is the app name that will be present in the registry
    private String mDIALAppName;
    // Stores the DIAL app state from the last status request
    private volatile AppState mAppState;
    // Stores dial service instance
    private SSDPServiceInstance mDIALServiceInstance;
    // Store url from which the app can be installed
    private String mDIALInstallURL;

    // App state cache constants
    private final long APP_STATE_CACHE_TIMEOUT = 2000;
    /**
     * Starting at -1 makes the first elapsed time far above the timeout, so the first call always
     * queries the device.
     */
    private long mAppStateUpdateTimeMS = -1;

    /**
     * Passed to setRetries for the status fetch and the app store launch.
     */
    private final int COMMAND_RETRIES = 3;

    public DIALController(String appName, SSDPServiceInstance dialServiceInstance) {
        mDIALAppName = appName;
        mDIALServiceInstance = dialServiceInstance;
        mAppState = AppState.INVALID;
        mDIALInstallURL = null;
    }

    private boolean shouldRespondFromCache() {
        // The bound is inclusive. For example, an update at 10000 ms counts as cached up to 12000
        // ms and is fetched again at 12001 ms. Only fetches that set a state refresh the
        // timestamp.
        if (System.currentTimeMillis() - mAppStateUpdateTimeMS <= APP_STATE_CACHE_TIMEOUT) {
            return true;
        }
        return false;
    }

    private void setAppStateUpdateTime() {
        Logger.v(LOG_TAG, "AppState updated");
        mAppStateUpdateTimeMS = System.currentTimeMillis();
    }


    //////////////////////
    // Message Handlers
    //////////////////////

    //-----------------------------------------------------------------------------
    // checks if DIAL App is available, based on a cache timeout,
    // thereby controlling the number of requests to the connected device
    //-----------------------------------------------------------------------------
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");
        cmdIsAppAvailable(false, commandCallback);
    }

    //-----------------------------------------------------------------------------
    // checks if DIAL App is available
    // based on the byPassCache flag, this method decides whether to respond from
    // cache or perform a http request to check status
    //-----------------------------------------------------------------------------
    public void cmdIsAppAvailable(boolean byPassCache, final ICommandCallback<Boolean> commandCallback) {
        // byPassCache forces a device query. Install polling uses it so each tick sees fresh
        // state.
        if (byPassCache || !shouldRespondFromCache()) {
            // If the previous update time is more than the timeout, let's make a HTTP request
            // to get the app status and respond back via the command callback
            GetAppStatus command = new GetAppStatus();
            command.setRetries(COMMAND_RETRIES).execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // The fetch result itself is not used. The answer is read from mAppState,
                    // which GetAppStatus has just set. After a 404 this reports false.
                    cmdIsAppAvailableFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    commandCallback.onFailure(error);
                }
            });
        } else {
            // If the previous update time is less than the timeout, lets respond from the cache
            cmdIsAppAvailableFromCache(commandCallback);
        }
    }

    @VisibleForTesting
    void cmdIsAppAvailableFromCache(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable FROM CACHE invoked");
        // Only RUNNING or STOPPED counts as available. INSTALLABLE and INVALID report false
        // through onSuccess, not onFailure.
        if (mAppState == AppState.RUNNING || mAppState == AppState.STOPPED) {
            commandCallback.onSuccess(Boolean.TRUE);
        } else {
            commandCallback.onSuccess(Boolean.FALSE);
        }
    }

    //-----------------------------------------------------------------------------
    // launches the app store for the DIAL app on the remote device
    // retries if it fails to get the DIAL app status in the meanwhile
    //-----------------------------------------------------------------------------
    public void cmdLaunchAppStore(final ICommandCallback<Boolean> commandCallback) {
        if (!shouldRespondFromCache()) {
            // Time elapsed from last update is > timeout, so fetch the current DIAL app status via a HTTP request
            // and once the success/failure of that request is received, lets launch the Appstore
            GetAppStatus command = new GetAppStatus();
            command.setRetries(COMMAND_RETRIES).execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    cmdLaunchAppStoreFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    commandCallback.onFailure(error);
                }
            });
        } else {
            // DIAL app status is updated => lets proceed with launching the appstore from cache
            Logger.v(LOG_TAG, "cmdLaunchAppStore - responding from cache");
            cmdLaunchAppStoreFromCache(commandCallback);
        }
    }

    @VisibleForTesting
    void cmdLaunchAppStoreFromCache(ICommandCallback<Boolean> commandCallback) {
        // Let's launch the App store only if the DIAL app state is INSTALLABLE
        if ((mAppState == AppState.INSTALLABLE) && (null != mDIALInstallURL)) {
            LaunchAppStoreCommand command = new LaunchAppStoreCommand();
            command.setRetries(COMMAND_RETRIES).execute(commandCallback);
        } else {
            // The DIAL app is not installable => let's notify the graceful failure back to the caller
            Logger.v(LOG_TAG, "Launch app store called when app is in invalid state = " + mAppState.toString());
            commandCallback.onFailure(
                    BelsarioError.newError("GENERIC_ERROR", "Invalid DIAL state"));
        }
    }

    /**
     * Runs on the Timer thread every second until the app reports available or the tries run out.
     * The result is posted to the UI thread.
     */
    private final class PollAppInstallTask extends TimerTask {
        /**
         * Failure fires when mTries reaches 181. That is the 181st failed check, about 180 s after
         * the first one at delay 0.
         */
        private int MAX_TRIES = 180;
        private int mTries = 0;
        private boolean mFinished = false;
        ICommandCallback<Boolean> mCallback;
        Timer mTimer;

        public PollAppInstallTask(Timer timer, ICommandCallback<Boolean> callback) {
            mTries = 0;
            mCallback = callback;
            mTimer = timer;
        }

//------------------------------------------------
// Task Message Handlers
//------------------------------------------------

        @Override
        public void run() {
            cmdIsAppAvailable(true, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isInstalled) {
                    if (isInstalled) {
                        if (!finish()) {
                            return;
                        }
                        // Cancelling the timer stops further ticks, and finish() keeps in-flight
                        // responses from firing the callback again.
                        mTimer.cancel();
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onSuccess(Boolean.TRUE);
                            }
                        });
                    } else {
                        // A reachable device that reports the app as not yet available counts as a
                        // failed try, the same as a request error.
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onIsAppAvailableFailure();
                }
            });
        }

        private synchronized boolean finish() {
            if (mFinished) {
                return false;
            }
            mFinished = true;
            return true;
        }

        private synchronized void onIsAppAvailableFailure() {
            if (mFinished) {
                return;
            }
            mTries++;
            if (mTries > MAX_TRIES) {
                mFinished = true;
                mTimer.cancel();
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT",
                                "Timed out polling for DIAL installed app availability"));
                    }
                });
            } else {
                Logger.d(LOG_TAG, "Polling for app with id = " + mDIALAppName + "; retry = " + mTries + " prev call failed");
            }
        }
    }

    public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked");
        Timer timer = new Timer();
        long milliseconds = 1000;
        // A new Timer, and so a new thread, per call. The first check runs immediately, and the
        // timer stops only on success or after the tries run out.
        timer.scheduleAtFixedRate(new PollAppInstallTask(timer, commandCallback), 0, milliseconds);
    }

    public void cmdIsAppRunning(final ICommandCallback<Boolean> commandCallback) {
        if (!shouldRespondFromCache()) {
            // If the previous update time is more than the timeout, let's make a HTTP request
            // to get the app status and respond back via the command callback
            GetAppStatus command = new GetAppStatus();
            command.setRetries(COMMAND_RETRIES).execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    cmdIsAppRunningFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    commandCallback.onFailure(error);
                }
            });
        } else {
            // If the previous update time is less than the timeout, lets respond from the cache
            cmdIsAppRunningFromCache(commandCallback);
        }
    }

    @VisibleForTesting
    void cmdIsAppRunningFromCache(ICommandCallback<Boolean> callback) {
        // Only RUNNING counts. STOPPED, INSTALLABLE and INVALID report false.
        if (mAppState == AppState.RUNNING) {
            callback.onSuccess(Boolean.TRUE);
        } else {
            callback.onSuccess(Boolean.FALSE);
        }
    }

    public void cmdLaunchApp(Map<String, String> launchParameters, final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdLaunchApp invoked");
        DialLaunchAppCommand cmd = new DialLaunchAppCommand(mDIALAppName, mDIALServiceInstance.mControlURL, launchParameters);
        // Launch gets a longer timeout and more retries than the status and app store commands.
        cmd.setTimeout(60000).setRetries(20);
        cmd.execute(commandCallback);
    }

    public void cmdCloseApp(final ICommandCallback<Boolean> commandCallback) {

        // DELETE on "<control URL>/<app name>/run".
        String appDialUrl = getControlURLWithSlashAtEnd() + mDIALAppName + "/run";
        AsyncHttp.getInstance().delete(appDialUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] _bytes) {
                // A non-200 success status is reported as onSuccess(false), not as a failure.
                if (statusCode == 200) {
                    Logger.d(LOG_TAG, "DIAL launch succeeded");
                    commandCallback.onSuccess(Boolean.TRUE);
                } else {
                    commandCallback.onSuccess(Boolean.FALSE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Logger.d(LOG_TAG, "DIAL launch failed");
                String errorString = e != null ? e.getLocalizedMessage() : "unknown";
                commandCallback.onFailure(
                        BelsarioError.newError("GENERIC_ERROR", "Dial command close app error: " + errorString));
            }
        });
    }

    // Append '/' at the end of DIAL control URL if it does not exist
    private String getControlURLWithSlashAtEnd() {
        // mControlURL is dereferenced here, so it must be non-null.
        String controlURL = mDIALServiceInstance.mControlURL;
        if (controlURL.endsWith("/")) {
            return controlURL;
        }
        return controlURL + "/";
    }

    /////////////////////////////
    // Belsario command wrappers
    /////////////////////////////

    /**
     * Sends a HTTP GET to get the status of the DIAL app from device
     * Also updates mAppState
     */
    private class GetAppStatus extends Command<Boolean> {

        protected void action(final ICommandCallback<Boolean> commandCallback) {

            // create response parser for http Get call
            final DIALGetResponseParser dialGetResponseParser = new DIALGetResponseParser(mDIALAppName);
            String appDialUrl = getControlURLWithSlashAtEnd() + mDIALAppName;

            // Make a http Get for getting response; state is reset only when the fetch fails

            Logger.v(LOG_TAG, "Checking for availability of app with name " + mDIALAppName);
            Logger.v(LOG_TAG, "DIAL URL = " + appDialUrl);

            AsyncHttp.getInstance().get(appDialUrl,
                    new AsyncXMLHttpResponseHandler<DIALGetResponseParser>(dialGetResponseParser) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers) {
                            // A 200 response that does not contain the app name is reported as a
                            // failure, the same as any other success code.
                            if ((200 == statusCode) && dialGetResponseParser.mFound) {
                                Logger.v(LOG_TAG, "App with DIAL name " + mDIALAppName + " found in state " + dialGetResponseParser.mDialAppState.toString());
                                // App with DIAL name found, and there a state in which this app is in
                                // Let's check if the state of the remote app
                                if (dialGetResponseParser.mDialAppState == AppState.INVALID) {
                                    mAppState = AppState.INVALID;
                                    setAppStateUpdateTime();
                                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid state"));
                                } else if ((dialGetResponseParser.mDialAppState == AppState.RUNNING)
                                        || (dialGetResponseParser.mDialAppState == AppState.STOPPED)) {
                                    // App is either RUNNING/STOPPED => App is available
                                    // Update app state
                                    mAppState = dialGetResponseParser.mDialAppState;
                                    setAppStateUpdateTime();
                                    commandCallback.onSuccess(Boolean.TRUE);
                                } else if (dialGetResponseParser.mDialAppState == AppState.INSTALLABLE) {
                                    // Update the mAppState and mDIALInstallURL only when it reaches the final state
                                    mAppState = dialGetResponseParser.mDialAppState;
                                    // Can be null when the state text is just "installable" with
                                    // no "=" part.
                                    mDIALInstallURL = dialGetResponseParser.mDialInstallURI;
                                    setAppStateUpdateTime();
                                    commandCallback.onSuccess(Boolean.TRUE);
                                }
                            } else {
                                mAppState = AppState.INVALID;
                                mDIALInstallURL = null;
                                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown HTTP success code: " + statusCode));
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e) {
                            // 404 is treated as a completed fetch. The state is set to INVALID and
                            // the timestamp refreshed, and success lets callers read "not
                            // available" from the cache.
                            if (404 == statusCode) {
                                // 404 Not found is treated as the app not being installed
                                Logger.v(LOG_TAG, "cmdIsAppRunning returned 404 app not installed");
                                mAppState = AppState.INVALID;
                                setAppStateUpdateTime();
                                commandCallback.onSuccess(Boolean.TRUE);
                            } else {
                                mAppState = AppState.INVALID;
                                mDIALInstallURL = null;
                                // For example, a 500 with no throwable gives "500 enull".
                                String errorString = "" + statusCode + " e" + ((null == e) ? "null" : e.toString());
                                Logger.v(LOG_TAG, "cmdIsAppAvailable failed with statuscode=" + errorString);

                                // Invoke commandCallback with failure
                                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                            }

                        }
                    });

        }
    }

    /**
     * Depends on the DIAL app status i.e mDIALInstallURL should be set before this command is used
     * Sends a http GET to launch the store page for this DIAL app on the remote device
     * returns success if store page could be launched on remote device, else return failure
     */
    private class LaunchAppStoreCommand extends Command<Boolean> {

        protected void action(final ICommandCallback<Boolean> commandCallback) {

            Logger.v(LOG_TAG, "Launch app store page for app " + mDIALAppName);
            Logger.v(LOG_TAG, "App store URL = " + mDIALInstallURL);
            // A non-null URL is checked only in cmdLaunchAppStoreFromCache, the sole caller shown.
            AsyncHttp.getInstance().get(mDIALInstallURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    if (statusCode == 200) {
                        commandCallback.onSuccess(Boolean.TRUE);
                    } else {
                        commandCallback.onSuccess(Boolean.FALSE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    String errorString = (null != e) ? e.getLocalizedMessage() : "Unknown DIAL Launch app error";
                    commandCallback.onFailure(
                            BelsarioError.newError("GENERIC_ERROR", errorString));
                }
            });
        }
    }
}
