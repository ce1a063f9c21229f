/*
 * Controls one app on a TV service reached both over HTTP and over a WebSocket channel, with every
 * address built from the service instance's base URL. Status queries send a GET to an application
 * or web-application path, and getAppState maps the JSON reply to an AppState that the three
 * status methods reduce to a Boolean. Launching the app store is a PUT wrapped in a Command, while
 * app and web-app launches are queued on a WSProcessor created once in the constructor. Install
 * polling is handed to a PollAppInstallDelegate that holds this controller as its delegator.
 */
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
     * Identifies the app in every applications/<id>/ URL and is passed to each launch command.
     */
    private String mMSFAppID;

    private MSFServiceInstance mMSFServiceInstance;

    private WSProcessor mWSProcessor;

    /**
     * Receives this controller as its IPollAppInstallDelegator; cmdIsAppAvailable and getAppID are
     * the methods marked as overrides of that interface.
     */
    private PollAppInstallDelegate mDelegate;

    public MSFController(String appID, MSFServiceInstance ssap) {
        mMSFAppID = appID;
        mMSFServiceInstance = ssap;
        // Must come after mMSFServiceInstance is assigned, because getWSConnectURI reads its
        // service URL; the channel URI is computed only once, here.
        mWSProcessor = new WSProcessor(getWSConnectURI());

        mDelegate = new PollAppInstallDelegate(this);
    }

    public void cmdLaunchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "In cmdLaunchAppStore. URL = "+getApplicationStatusURL(mMSFAppID));

        // The PUT goes to the same applications/<id>/ path that the status GETs read;
        // setRetries(3) is applied before execute, so the count is already in place when the
        // command runs.
        LaunchAppStoreCommand cmd = new LaunchAppStoreCommand(getApplicationStatusURL(mMSFAppID));
        cmd.setRetries(3).execute(callback);
    }

    private class LaunchAppStoreCommand extends Command<Boolean> {

        String mLaunchAppStoreURL;

        LaunchAppStoreCommand(String launchAppStoreURL) {
            mLaunchAppStoreURL = launchAppStoreURL;
        }

        @Override
        protected void action(final ICommandCallback<Boolean> callback) {
            AsyncHttp.getInstance().put(mLaunchAppStoreURL, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String rsp = new String(response);

                    Logger.v(LOG_TAG, "Got response for PUT on URL = "+mLaunchAppStoreURL +" response = "+rsp);
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(rsp);
                    } catch (JSONException e) {
                        Logger.v(LOG_TAG, "Unable to coerce response to JSONObject");
                    }

                    // Examples: a plain body "TRUE" is not JSON, lowercases to contain "true" and
                    // reports true; {"ok":"false"} reports false; {"id":"x"} has no ok key and
                    // falls through to false.
                    try {
                        // Response is not JSON: treat it as launched if it contains the string true
                        if (null == jsonResponse) {
                            Boolean status = rsp.toLowerCase().contains("true");
                            Logger.v(LOG_TAG, "App Store launched: "+status);
                            callback.onSuccess(status);
                            return;
                        }

                        // Evaluate the "ok" key: if it is "true", we launched, else we didn't.
                        if (jsonResponse.has("ok")) {
                            Logger.v(LOG_TAG, "Found key=ok in response");
                            if (jsonResponse.getString("ok").equalsIgnoreCase("true")) {
                                Logger.v(LOG_TAG, "App Store launched: ok=true in response");
                                callback.onSuccess(Boolean.TRUE);
                                return;
                            }
                            else {
                                Logger.v(LOG_TAG, "App Store launched: ok=false in response");
                                callback.onSuccess(Boolean.FALSE);
                                return;
                            }
                        }

                        // A JSON reply without an ok key counts as not launched and is reported
                        // through onSuccess, not onFailure.
                        callback.onSuccess(Boolean.FALSE);
                    }
                    catch (Exception e) {
                        Logger.v(LOG_TAG, "Got JSON error in parsing response="+rsp);
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF launch app store JSON response"));
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                    Logger.v(LOG_TAG, "Got failure on LaunchAppStore command");
                    // Transport or HTTP failures carry the throwable's message when there is one,
                    // else a fixed text.
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != e ? e.getLocalizedMessage() : "Unknown MSF error launching app store"));
                }
            });
        }
    }

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {
        // STOPPED and RUNNING both count as available; only NOT_AVAILABLE, which getAppState also
        // returns for a 404, gives false.
        getAppState(getApplicationStatusURL(mMSFAppID), new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState appState) {
                if (AppState.NOT_AVAILABLE == appState){
                    callback.onSuccess(Boolean.FALSE);
                }
                else {
                    callback.onSuccess(Boolean.TRUE);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public String getAppID() {
        return mMSFAppID;
    }

    public void cmdPollAppInstalled(final ICommandCallback<Boolean> commandCallback) {
        mDelegate.cmdPollAppInstalled(commandCallback);
    }

    public void cmdLaunchApp(HashMap<String, String> params, final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "Invoking CommandLaunchApp ...");

        LaunchAppCommand command = new LaunchAppCommand(mMSFAppID, params, callback);
        // The result is not produced here: the callback travels inside the queued command and is
        // answered when the WSProcessor runs it.
        mWSProcessor.addCommand(command);
    }

    public void cmdLaunchWebApp(HashMap<String, String> params, final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "Invoking CommandLaunchWebApp ...");

        LaunchWebAppCommand command = new LaunchWebAppCommand(mMSFAppID, params, callback);
        mWSProcessor.addCommand(command);
    }

    public void cmdIsWebAppRunning(final ICommandCallback<Boolean> callback) {
        // Reads the web-application path rather than the app's own path, so it does not depend on
        // mMSFAppID.
        getAppState(getWebApplicationStatusURL(), new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState appState) {
                if (AppState.RUNNING == appState) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    callback.onSuccess(Boolean.FALSE);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    public void cmdIsInstalledAppRunning(final ICommandCallback<Boolean> callback) {
        // Only RUNNING gives true; STOPPED and NOT_AVAILABLE both give false, so this cannot tell
        // a stopped app from a missing one.
        getAppState(getApplicationStatusURL(mMSFAppID), new ICommandCallback<AppState>() {
            @Override
            public void onSuccess(AppState appState) {
                if (AppState.RUNNING == appState) {
                    callback.onSuccess(Boolean.TRUE);
                }
                else {
                    callback.onSuccess(Boolean.FALSE);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Resolves a status URL to one of three states: JSON with a running key gives RUNNING or
     * STOPPED, JSON without it or a 404 gives NOT_AVAILABLE, and an unparsable body or any other
     * HTTP failure is reported as an error.
     */
    private void getAppState(final String URL, final ICommandCallback<AppState> callback) {

        AsyncHttp.getInstance().get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String rsp = new String(response);

                Logger.v(LOG_TAG, "Got response for GET on URL ="+URL+" resp="+rsp);
                try {
                    JSONObject jo = new JSONObject(rsp);
                    // The app counts as running only if both "running" and "visible" are true
                    if (jo.has("running")) {
                        Logger.v(LOG_TAG, "Found key=running in response");
                        // optBoolean yields false for a missing key, so {"running":true} alone
                        // gives STOPPED and only {"running":true,"visible":true} gives RUNNING.
                        boolean isRunning = jo.optBoolean("running");

                        boolean isVisible = jo.optBoolean("visible"); // False if key doesnt exist
                        if (isRunning && isVisible) {
                            Logger.v(LOG_TAG, "Found running=true in response");
                            callback.onSuccess(AppState.RUNNING);
                        }
                        else {
                            Logger.v(LOG_TAG, "Found running=false in response");
                            callback.onSuccess(AppState.STOPPED);
                        }
                    }
                    else {
                        // A JSON object without a running key is logged as an error but still
                        // answered through onSuccess as NOT_AVAILABLE.
                        Logger.e(LOG_TAG, "Got unexpected app state response from mVideoURL="+URL+" json= "+jo.toString());
                        callback.onSuccess(AppState.NOT_AVAILABLE);
                    }
                }
                catch (Exception e) {
                    // A body that is not a JSON object, such as plain text, ends here as a
                    // GENERIC_ERROR failure.
                    Logger.v(LOG_TAG, "Got JSON error in parsing response="+rsp);
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Error parsing MSF app state JSON response"));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Logger.v(LOG_TAG, "Got onFailure from async http");

                // A 404 means the service does not know the app, so it is answered as
                // NOT_AVAILABLE rather than as an error.
                if (404 == statusCode) {
                    Logger.v(LOG_TAG, "Returning app not available");
                    callback.onSuccess(AppState.NOT_AVAILABLE);
                }
                else {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != e ? e.getLocalizedMessage() : "Unknown MSF error getting app install state"));
                }
            }
        });
    }

    ////////////////////////////////////////
    // UTILITY
    private String getServiceURL() {
        String s = mMSFServiceInstance.mServiceURL;
        if (s.endsWith("/")) {
            return s;
        }
        else {
            return s+"/";
        }
    }

    private String getWSServiceURL() {
        String s = mMSFServiceInstance.mServiceURL;
        s = s.replaceFirst("http://", "ws://");

        if (s.endsWith("/")) {
            return s;
        }
        else {
            return s+"/";
        }
    }

    private URI getWSConnectURI() {
        return URI.create(getWSServiceURL()+"channels/tv.belsario.control");
    }

    private String getWebApplicationStatusURL() {
        return getServiceURL() + "webapplication/";
    }

    private String getApplicationStatusURL(String appID) {
        return getServiceURL() + "applications/"+appID+"/";
    }
}
