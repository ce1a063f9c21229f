/*
 * Manages one named app on a DIAL receiver over HTTP: it checks whether the app is installed or
 * running, opens its install page, polls until it is installed, launches it and closes it. The
 * status, running and app-store commands follow one path: if the cached state is older than the
 * cache timeout (or the caller bypasses the cache), a GetAppStatus command GETs the app resource
 * and writes mAppState, mDIALInstallURL and the update time, and the matching FromCache method
 * then answers from those fields. Those three fields are the state shared by every status path, so
 * a FromCache method only reflects the device after a status query has run. Launching the app
 * store needs a prior query that saw the app as INSTALLABLE, because only that query sets the
 * install URL.
 */
package tv.belsario.model.controllers.services.dial;

import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.session.Constants;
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

public class DIALController {

    public static final String LOG_TAG = DIALController.class.getSimpleName();

    //////////////////////////////////////////////////////////////
    // Member variables
    //////////////////////////////////////////////////////////////

    // Currently DIAL app being managed by this controller
    public String mDIALAppName;
    /**
     * Starts as INVALID and is rewritten only by GetAppStatus; RUNNING and STOPPED count as
     * installed, INSTALLABLE means an install URL was reported, and INVALID covers unknown or not
     * installed.
     */
    private AppState mAppState;
    /**
     * The value -1 means never updated; currentTimeMillis minus -1 is far above the cache timeout,
     * so the first call always goes to the network.
     */
    private long mAppStateUpdateTimeMS = -1;
    private SSDPServiceInstance mDIALServiceInstance;
    /**
     * Cleared at the start of every status query and set again only when the device reports
     * INSTALLABLE.
     */
    private String mDIALInstallURL;

    /**
     * In milliseconds; the check uses <=, so a state exactly 2000 ms old is still served from
     * cache.
     */
    private final long APP_STATE_CACHE_TIMEOUT = 2000;
    /**
     * Retry count for the status and app-store commands; cmdLaunchApp sets its own count of 20.
     */
    private final int COMMAND_RETRIES = 3;

    //////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////

    public DIALController(String dialAppName, SSDPServiceInstance dialServiceInstance) {
        mDIALAppName = dialAppName;
        mDIALServiceInstance = dialServiceInstance;
        mAppState = AppState.INVALID;
        mDIALInstallURL = null;
    }

    // Figures out if we can respond to app status commands from cache
    // OR have to go over the network to query DIAL
    private boolean shouldRespondFromCache() {

        // Example: an update at 10000 and now at 11500 gives 1500 ≤ 2000, so the cache is used;
        // now at 12001 gives 2001, so DIAL is queried.
        long now = System.currentTimeMillis();
        long timeSinceUpdate = now - mAppStateUpdateTimeMS;

        // If app state was updated just now
        // Don't query DIAL and serve up from cache instead
        if (timeSinceUpdate <= APP_STATE_CACHE_TIMEOUT) {
            return true;
        }
        return false;
    }

    private void setAppStateUpdateTime() {

        Logger.v(LOG_TAG, "AppState updated");
        mAppStateUpdateTimeMS = System.currentTimeMillis();
    }

    //////////////////////////////////////////////////////////////
    // Get App Status commands
    //////////////////////////////////////////////////////////////

    /**
     * Asynchronously determines if the specified app is installed.
     * Result is retrieved using the {@link ICommandCallback#onSuccess(Object)} method of
     * {@code commandCallback}. Will be set to {@code true} if an app with the same id is found on
     * the receiver device, and {@code false} otherwise.
     *
     * @param commandCallback Called upon completion of the isAppAvailable command.
     */
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG, "cmdIsAppAvailable invoked");
        // The one-argument form always bypasses the cache, so each call makes a network query.
        cmdIsAppAvailable(true, commandCallback);
    }

    public void cmdIsAppAvailable(boolean byPassCache, final ICommandCallback<Boolean> commandCallback) {
        // Passing true forces a query even when the cached state is fresh.
        if (byPassCache || !shouldRespondFromCache()) {
            GetAppStatus getAppStatus = (GetAppStatus) new GetAppStatus().setRetries(COMMAND_RETRIES);
            getAppStatus.execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean object) {
                    // The Boolean from GetAppStatus is ignored; the answer comes from the
                    // mAppState it just wrote, so a 404 yields false instead of an error.
                    cmdIsAppAvailableFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    commandCallback.onFailure(error);
                }
            });
        } else {
            cmdIsAppAvailableFromCache(commandCallback);
        }
    }


    /**
     * Figures out if app is available / installed on DIAL receiver based on state
     * from a cached state variable.
     */
    @VisibleForTesting
    void cmdIsAppAvailableFromCache(final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "cmdIsAppAvailable FROM CACHE invoked");
        // INSTALLABLE and INVALID both report false, so an app that can be installed but is not
        // installed is not available.
        if (mAppState == AppState.RUNNING || mAppState == AppState.STOPPED) {
            callback.onSuccess(true);
        } else {
            callback.onSuccess(false);
        }
    }

    /**
     * Determines if the app is running, querying DIAL unless the cached state is fresh.
     */
    public void cmdIsAppRunning(final ICommandCallback<Boolean> commandCallback) {

        // There is no bypass option here; within the cache window a state left by an earlier query
        // is returned as is.
        if (!shouldRespondFromCache()) {
            GetAppStatus getAppStatus = (GetAppStatus) new GetAppStatus().setRetries(COMMAND_RETRIES);
            getAppStatus.execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean object) {
                    cmdIsAppRunningFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    commandCallback.onFailure(error);
                }
            });
        } else {
            cmdIsAppRunningFromCache(commandCallback);
        }
    }

    @VisibleForTesting
    void cmdIsAppRunningFromCache(final ICommandCallback<Boolean> callback) {
        // STOPPED counts as installed but not running, so it gives false.
        if (mAppState == AppState.RUNNING) {
            callback.onSuccess(true);
        } else {
            callback.onSuccess(false);
        }
    }

    /** class for getting App status **/
    private class GetAppStatus extends Command<Boolean> {

        @Override
        protected void action(ICommandCallback<Boolean> commandCallback) {

            // Query the DIAL app resource for its current state
            final DIALGetResponseParser dialGetResponseParser = new DIALGetResponseParser(mDIALAppName);
            String appDialUrl = getControlURLWithSlashAtEnd() + mDIALAppName;
            // State and install URL are cleared before the request without touching the update
            // time; if the request then fails with anything but 404, they stay INVALID and null.
            mAppState = AppState.INVALID;
            mDIALInstallURL = null;

            Logger.v(LOG_TAG, "Checking for availability of app with name " + mDIALAppName);
            Logger.v(LOG_TAG, "DIAL URL = " + appDialUrl);

            AsyncHttp.getInstance().get(appDialUrl, new AsyncXMLHttpResponseHandler<DIALGetResponseParser>(dialGetResponseParser) {

                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    // A 200 response whose XML did not contain the app is treated as a failure,
                    // just like any other status.
                    if (200 == statusCode && dialGetResponseParser.mFound) {
                        Logger.v(LOG_TAG, "App with DIAL name " + mDIALAppName + " found in state " + dialGetResponseParser.mDialAppState.toString());
                        if (dialGetResponseParser.mDialAppState == AppState.INVALID) {
                            mAppState = AppState.INVALID;
                            // The update time is stamped even here, so the INVALID state is served
                            // from cache for the next 2000 ms while the caller gets an error.
                            setAppStateUpdateTime();
                            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid state"));
                        } else if (dialGetResponseParser.mDialAppState == AppState.RUNNING || dialGetResponseParser.mDialAppState == AppState.STOPPED) {
                            mAppState = dialGetResponseParser.mDialAppState;
                            setAppStateUpdateTime();
                            commandCallback.onSuccess(true);
                        } else if (dialGetResponseParser.mDialAppState == AppState.INSTALLABLE) {
                            mAppState = dialGetResponseParser.mDialAppState;
                            // This is the only place the install URL is captured, which is why
                            // cmdLaunchAppStoreFromCache depends on a preceding query.
                            mDIALInstallURL = dialGetResponseParser.mDialInstallURI;
                            setAppStateUpdateTime();
                            commandCallback.onSuccess(true);
                        }
                    } else {
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unknown HTTP success code: " + statusCode));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error) {

                    // A 404 counts as a completed query: the state becomes INVALID and success is
                    // reported, so callers learn the app is absent instead of seeing an error.
                    if (404 == statusCode) {
                        Logger.v(LOG_TAG, "cmdIsAppRunning returned 404 app not installed");
                        mAppState = AppState.INVALID;
                        setAppStateUpdateTime();
                        commandCallback.onSuccess(true);
                    } else {
                        // Example: status 500 with a null throwable gives the string "500 enull".
                        String errorString = statusCode + " e" + (null == error ? "null" : error.toString());
                        Logger.v(LOG_TAG, "cmdIsAppAvailable failed with statuscode=" + errorString);
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                    }
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////
    // Dial helper commands
    //////////////////////////////////////////////////////////////

    /**
     * Launch App Store Page for app
     */
    public void cmdLaunchAppStore(final ICommandCallback<Boolean> commandCallback) {

        // A stale cache is refreshed first, because the install URL and INSTALLABLE state come
        // only from a status query.
        if (!shouldRespondFromCache()) {
            GetAppStatus getAppStatus = (GetAppStatus) new GetAppStatus().setRetries(COMMAND_RETRIES);
            getAppStatus.execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean object) {
                    cmdLaunchAppStoreFromCache(commandCallback);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    commandCallback.onFailure(error);
                }
            });
        } else {
            Logger.v(LOG_TAG, "cmdLaunchAppStore - responding from cache");
            cmdLaunchAppStoreFromCache(commandCallback);
        }
    }

    @VisibleForTesting
    void cmdLaunchAppStoreFromCache(final ICommandCallback<Boolean> commandCallback) {
        // Both conditions must hold; a RUNNING, STOPPED or INVALID app, or an INSTALLABLE reply
        // that carried no URL, fails without any network request.
        if (mAppState != AppState.INSTALLABLE || mDIALInstallURL == null) {
            Logger.v(LOG_TAG, "Launch app store called when app is in invalid state = " + mAppState.toString());
            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid DIAL state"));
            return;
        } else {
            LaunchAppStoreCommand launchAppStoreCommand = (LaunchAppStoreCommand) new LaunchAppStoreCommand().setRetries(COMMAND_RETRIES);
            launchAppStoreCommand.execute(commandCallback);
        }
    }

    private class LaunchAppStoreCommand extends Command<Boolean> {

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {
            Logger.v(LOG_TAG, "Launch app store page for app " + mDIALAppName);
            Logger.v(LOG_TAG, "App store URL = " + mDIALInstallURL);

            // A plain GET on the install URL reported by the device; a non-200 success status
            // gives false, not an error.
            AsyncHttp.getInstance().get(mDIALInstallURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (statusCode == 200) {
                        commandCallback.onSuccess(true);
                    } else {
                        commandCallback.onSuccess(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                    String errorString = (null != throwable) ? throwable.getLocalizedMessage() : "Unknown DIAL Launch app error";
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                }
            });
        }
    }


    /**
     * Returns the control URL we'll use for DIAL with a slash at the end.
     *
     * @return the control URL ending in "/"
     */
    private String getControlURLWithSlashAtEnd() {

        String controlURL = mDIALServiceInstance.mControlURL;
        // Already ends with a slash, so it is returned unchanged to avoid a double slash when the
        // app name is appended.
        if (controlURL.endsWith("/")) {
            return controlURL;
        }

        return controlURL + "/";
    }


    //////////////////////////////////////////////////////////////
    // Poll for App Installation
    //////////////////////////////////////////////////////////////

    // Poll the DIAL device to check if a given app is installed, once a second,
    // until it is found or more than MAX_TRIES polls have failed.
    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {

        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked");

        // Schedule the polling of the app to happen every second
        Timer pollAppInstallTimer = new Timer();
        long rate = Constants.APP_INSTALL_POLLING_RATE;
        // A delay of 0 runs the first poll at once; later polls follow at APP_INSTALL_POLLING_RATE
        // in fixed-rate mode.
        pollAppInstallTimer.scheduleAtFixedRate(new PollAppInstallTask(pollAppInstallTimer, commandCallback), 0, rate);
    }

    private final class PollAppInstallTask extends TimerTask {

        ICommandCallback<Boolean> mCallback;
        Timer mTimer;
        private int MAX_TRIES = Constants.APP_INSTALL_POLLING_MAX_TRIES;
        private int mTries = 0;
        /**
         * Ensures the caller gets exactly one result: responses from polls already in flight can
         * arrive after a result was delivered, and compareAndSet lets only the first one through.
         */
        private final AtomicBoolean mFinished = new AtomicBoolean(false);

        public PollAppInstallTask(Timer timer, ICommandCallback<Boolean> callback) {
            mTries = 0;
            mCallback = callback;
            mTimer = timer;
        }

        @Override
        public void run() {

            // Every tick sends a fresh network query that bypasses the cache; ticks do not wait
            // for the previous response, so several queries can overlap.
            cmdIsAppAvailable(true, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isInstalled) {
                    // This is true only for RUNNING or STOPPED, so an INSTALLABLE or absent app
                    // counts as a failed try, just like a network error.
                    if (isInstalled) {
                        if (!mFinished.compareAndSet(false, true)) {
                            return;
                        }
                        // Cancelling stops future ticks; replies to queries already sent are
                        // dropped by the mFinished check above.
                        mTimer.cancel();
                        // The result is posted to the UI thread rather than the timer or HTTP
                        // callback thread.
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onSuccess(true);
                            }
                        });
                    } else {
                        onIsAppAvailableFailure();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onIsAppAvailableFailure();
                }
            });
        }

        private void onIsAppAvailableFailure() {
            // Example with MAX_TRIES of 3: failures 1 to 3 are only logged, and the fourth makes
            // mTries 4 > 3, which ends polling with EXCEEDED_TIMEOUT.
            mTries++;

            if (mTries > MAX_TRIES) {
                if (!mFinished.compareAndSet(false, true)) {
                    return;
                }
                mTimer.cancel();
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for DIAL installed app availability"));
                    }
                });
            } else {
                Logger.d(LOG_TAG, "Polling for app with id = " + mDIALAppName + "; retry = " + mTries + " prev call failed");
            }
        }
    }


    //////////////////////////////////////////////////////////////
    // Launch App
    //////////////////////////////////////////////////////////////

    public void cmdLaunchApp(Map<String, String> launchParams, ICommandCallback<Boolean> commandCallback) {

        Logger.v(LOG_TAG, "cmdLaunchApp invoked");

        // Takes the raw control URL, not the slash-normalised form used by the status and close
        // requests.
        DialLaunchAppCommand cmd = new DialLaunchAppCommand(mDIALAppName, mDIALServiceInstance.mControlURL, launchParams);
        // A timeout of 60 * 1000, i.e. 60000, with 20 retries, far more than the 3 retries of the
        // status commands.
        cmd.setTimeout(60 * 1000).setRetries(20);
        cmd.execute(commandCallback);
    }

    //////////////////////////////////////////////////////////////
    // Close App
    //////////////////////////////////////////////////////////////

    public void cmdCloseApp(final ICommandCallback<Boolean> commandCallback) {

        // Send an HTTP DELETE to the app's run resource to close the remote app
        String appDialUrl = getControlURLWithSlashAtEnd() + mDIALAppName + "/run";

        // Sent without retries and without touching the cached state, so the status methods may
        // keep reporting RUNNING until the cache expires or a query runs.
        AsyncHttp.getInstance().delete(appDialUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // We expect a response code of 200
                if (statusCode == 200) {
                    Logger.d(LOG_TAG, "DIAL launch succeeded");
                    commandCallback.onSuccess(true);
                } else {
                    // A success response with any status other than 200 reports false rather than
                    // an error.
                    commandCallback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                Logger.d(LOG_TAG, "DIAL launch failed");
                // A null throwable yields "unknown", so the message reads "Dial command close app
                // error: unknown".
                String errorString = (null != error) ? error.getLocalizedMessage() : "unknown";
                commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial command close app error: " + errorString));
            }
        });
    }
}
