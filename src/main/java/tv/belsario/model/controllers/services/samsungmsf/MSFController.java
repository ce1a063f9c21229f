package tv.belsario.model.controllers.services.samsungmsf;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.common.pollappinstall.PollAppInstallDelegate;
import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchAppCommand;
import tv.belsario.model.controllers.services.samsungmsf.commands.LaunchWebAppCommand;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class MSFController implements IPollAppInstallDelegator {
    public static final String LOG_TAG = MSFController.class.getSimpleName();

    /**
     * App id placed in every "applications/<id>/" URL and given to both launch commands.
     */
    public String mMSFAppID;
    private MSFServiceInstance mMSFServiceInstance;

    /**
     * Queue that LaunchAppCommand and LaunchWebAppCommand are added to; it is bound to the channel
     * URI fixed at construction.
     */
    private WSProcessor mWSProcessor;

    private PollAppInstallDelegate mDelegate;

    public MSFController(String msfAppId, MSFServiceInstance msfIns) {
        mMSFAppID = msfAppId;
        mMSFServiceInstance = msfIns;

        // Must run after mMSFServiceInstance is assigned, because getWSConnectURI reads its
        // service URL; the reverse order would throw a NullPointerException.
        mWSProcessor = new WSProcessor(getWSConnectURI());

        mDelegate = new PollAppInstallDelegate(this);
    }

    // Used for launching
    public void cmdLaunchAppStore(ICommandCallback<Boolean> commandCallback) {
        Logger.v(LOG_TAG,"In cmdLaunchAppStore. URL = " + getApplicationStatusURL(mMSFAppID) );
        // The store launch is a PUT to this app's own status URL, the same URL that getAppState
        // reads with GET.
        LaunchAppStoreCommand cmd = new LaunchAppStoreCommand(getApplicationStatusURL(mMSFAppID));
        // Three retries; the retry loop itself belongs to Command, not to this class.
        cmd.setRetries(3).execute(commandCallback);
    }

    private class LaunchAppStoreCommand extends Command<Boolean> {
        String mLaunchAppStoreURL;

        LaunchAppStoreCommand(String launchAppStoreURL) {
            mLaunchAppStoreURL = launchAppStoreURL;
        }

        @Override
        protected void action(final ICommandCallback<Boolean> callback) {
            // PUT with no body; the whole result is decided from the response text below.
            AsyncHttp.getInstance().put(mLaunchAppStoreURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String rsp = new String(response);
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got response for PUT on URL = " + mLaunchAppStoreURL + " response = " + rsp);

                    JSONObject jsonResponse = null;
                    try  {
                        jsonResponse = new JSONObject(rsp);
                    } catch (JSONException e) {
                        // Ignore, some MSF implementations may just return true as response, we'll handle below
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Unable to coerce response to JSONObject");
                    }

                    try  {
                        // A non-JSON reply is judged by a case-insensitive substring test, so
                        // "True" gives TRUE and "false" gives FALSE, while any other text
                        // containing "true" also counts as launched.
                        if (null == jsonResponse) {
                            // Response was not JSON, lets see if response has true
                            Boolean status = rsp.toLowerCase().contains("true");
                            Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: " + status);
                            callback.onSuccess(status);
                            return;
                        }

                        // With JSON, the decision is: "ok" equal to "true" in any case gives TRUE,
                        // any other "ok" value gives FALSE, and a missing "ok" key also gives
                        // FALSE; an exception anywhere in this block skips the returns and lands
                        // on the onFailure call below.
                        if (jsonResponse.has("ok")) {
                            Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Found key=ok in response");
                            if (jsonResponse.getString("ok").equalsIgnoreCase("true")) {
                                Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=true in response");
                                callback.onSuccess(Boolean.TRUE);
                                return;
                            } else {
                                Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "App Store launched: ok=false in response");
                                callback.onSuccess(Boolean.FALSE);
                                return; // app launch failed, callback handler and exit
                            }
                        }
                        // Response does not have "ok" key in it
                        callback.onSuccess(Boolean.FALSE);
                        return;
                    } catch (Exception e) {
                        Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got JSON error in parsing response=" + rsp);
                    }

                    // Reached only after the catch above, since every other branch in the try
                    // block returns.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF launch app store JSON response"));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseArray, Throwable throwable) {
                    Logger.v(LaunchAppStoreCommand.this.LOG_TAG, "Got failure on LaunchAppStore command");
                    // HTTP or connection failure, as opposed to a reply that could not be
                    // understood.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != throwable ? throwable.getLocalizedMessage() : "Unknown MSF error launching app store"));
                }
            });
        }
    }

    /////////////////////////////
    //
    //  Common for Web/Native app
    //
    /////////////////////////////
    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> commandCallback) {
        // Any state except NOT_AVAILABLE means installed, so a STOPPED app still reports TRUE; an
        // HTTP 404 reaches here as NOT_AVAILABLE and gives FALSE rather than an error.
        getAppState(getApplicationStatusURL(mMSFAppID), new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState appState) {
                if (AppState.NOT_AVAILABLE == appState) {
                    commandCallback.onSuccess(Boolean.FALSE);
                } else {
                    commandCallback.onSuccess(Boolean.TRUE);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }

    @Override
    public String getAppID() {
        return mMSFAppID;
    }

    public void cmdPollAppInstalled(ICommandCallback<Boolean> commandCallback) {
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    /////////////////////////////
    //
    //  Native App commands
    //
    /////////////////////////////
    public void cmdLaunchApp(HashMap<String, String> params, final ICommandCallback<Boolean> aCommandCallback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");
        // The callback goes into the command itself, so the result comes back through the
        // WebSocket processor; there is no retry setting on this path.
        LaunchAppCommand command = new LaunchAppCommand(mMSFAppID, params, aCommandCallback);
        mWSProcessor.addCommand(command);
    }

    /////////////////////////////
    //
    //  Web App commands
    //
    /////////////////////////////
    public void cmdLaunchWebApp(HashMap<String, String> params, final ICommandCallback<Boolean> aCommandCallback) {
        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");
        LaunchWebAppCommand command = new LaunchWebAppCommand(mMSFAppID, params, aCommandCallback);
        mWSProcessor.addCommand(command);
    }

    public void cmdIsWebAppRunning(final ICommandCallback<Boolean> commandCallback) {
        // Reads the shared "webapplication/" status URL, which does not include the app id.
        getAppState(getWebApplicationStatusURL(), new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState appStateEnum) {
                // STOPPED and NOT_AVAILABLE both report FALSE, so a web app that is absent looks
                // the same as one that is stopped.
                if (AppState.RUNNING == appStateEnum) {
                    commandCallback.onSuccess(Boolean.TRUE);
                } else {
                    commandCallback.onSuccess(Boolean.FALSE);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }

    /////////////////////////////
    //
    //  Helper functions
    //
    /////////////////////////////
    public void cmdIsInstalledAppRunning(final ICommandCallback<Boolean> commandCallback) {
        // Same RUNNING test as cmdIsWebAppRunning, but against this app's own status URL.
        getAppState(getApplicationStatusURL(mMSFAppID), new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState appStateEnum) {
                if (AppState.RUNNING == appStateEnum) {
                    commandCallback.onSuccess(Boolean.TRUE);
                } else {
                    commandCallback.onSuccess(Boolean.FALSE);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }

    /**
     * Maps a status reply to an AppState: "running" and "visible" both true give RUNNING; a
     * "running" key in any other combination gives STOPPED; JSON without "running" gives
     * NOT_AVAILABLE; text that is not JSON gives a failure; HTTP 404 gives NOT_AVAILABLE; any
     * other HTTP failure gives an error.
     */
    private void getAppState(final String URL, final ICommandCallback<AppState> callback) {
        AsyncHttp.getInstance().get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String rsp = new String(response);
                Logger.v(MSFController.LOG_TAG, "Got response for GET on URL =" + URL + " resp=" + rsp);

                try {
                    JSONObject jo = new JSONObject(rsp);
                    if (jo.has("running")) {
                        Logger.v(MSFController.LOG_TAG, "Found key=running in response");
                        boolean isRunning = jo.optBoolean("running");
                        // optBoolean returns false when the key is absent or not boolean-like, so
                        // {"running": true} with no "visible" key comes out as STOPPED.
                        boolean isVisible = jo.optBoolean("visible");
                        if (isRunning && isVisible) {
                            Logger.v(MSFController.LOG_TAG, "Found running=true in response");
                            callback.onSuccess(AppState.RUNNING);
                        } else {
                            Logger.v(MSFController.LOG_TAG, "Found running=false in response");
                            callback.onSuccess(AppState.STOPPED);
                        }
                        return;
                    }
                    Logger.e(MSFController.LOG_TAG, "Got unexpected app state response from mVideoURL=" + URL + " json= " + jo.toString());
                    callback.onSuccess(AppState.NOT_AVAILABLE);

                } catch (Exception e) {
                    Logger.v(MSFController.LOG_TAG, "Got JSON error in parsing response=" + rsp);
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF app state JSON response"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                Logger.v(MSFController.LOG_TAG, "Got onFailure from async http");
                // app not installed
                if (statusCode == 404) {
                    Logger.v(MSFController.LOG_TAG, "Returning app not available");
                    callback.onSuccess(AppState.NOT_AVAILABLE);
                } else {
                    // Any failure status other than 404 is passed on as GENERIC_ERROR, using the
                    // throwable's message when there is one.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != throwable ? throwable.getLocalizedMessage() : "Unknown MSF error getting app install state"));
                }
            }
        });
    }

    /**
     * Guarantees a trailing slash so that relative paths can be appended directly: a service URL
     * ending in "v2" gets "/" added, while one already ending in "/" is returned unchanged.
     */
    private String getServiceURL() {
        String s = mMSFServiceInstance.mServiceURL;
        if (s.endsWith("/"))
            return s;

        return s+"/";
    }

    private String getWSServiceURL() {
        String s = mMSFServiceInstance.mServiceURL;
        s = s.replaceFirst("http://", "ws://");
        if (s.endsWith("/"))
            return s;
        return s+"/";
    }

    private URI getWSConnectURI() {
        // Appends the channel path to the slash-terminated WebSocket URL; URI.create throws
        // IllegalArgumentException on a malformed result, and that exception would come out of the
        // constructor.
        return URI.create(getWSServiceURL()+"channels/tv.belsario.control");
    }

    private String getWebApplicationStatusURL() {
        return getServiceURL() + "webapplication/";
    }

    private String getApplicationStatusURL(String appID) {
        // For app id "abc" this gives the service URL plus "applications/abc/"; getAppState sends
        // a GET here and the store launch sends a PUT.
        return getServiceURL() + "applications/" + appID + "/";
    }
}
